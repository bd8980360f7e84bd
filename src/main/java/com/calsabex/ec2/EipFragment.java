/*
 * Runs the Elastic IP pane of the EC2 screen. It lists addresses in a checkbox table and lets the
 * user allocate, release, associate and disassociate them. UpdateModel fills the table from
 * describeAddresses, and looks up each bound instance for its public DNS name and Name tag.
 * UpdateUI attaches the checkbox listener that enables the action buttons. Allocate, release and
 * disassociate are stored in the activity's unconfirmed field with a description and run through
 * the shared confirm dialog; associate uses its own dialog, whose instance list onPrepareDialog
 * refreshes before each showing.
 */
package com.calsabex.ec2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.Address;
import com.amazonaws.services.ec2.model.AllocateAddressRequest;
import com.amazonaws.services.ec2.model.AssociateAddressRequest;
import com.amazonaws.services.ec2.model.DescribeAddressesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DisassociateAddressRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.ReleaseAddressRequest;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.ArrayList;
import java.util.List;

final class EipFragment extends EC2Activity.EC2Fragment {
	private final EC2Activity act;
	private Table eipsTable;
	
	EipFragment(EC2Activity activity) {
		// The qualified super call is required because EC2Fragment is an inner class of
		// EC2Activity; it passes this pane's id to the base.
		activity.super(R.id.ec2_eip_pane);
		act = activity;
		ToggleButton eipButton = (ToggleButton) act.findViewById(R.id.ec2_eip_button);
		eipButton.setOnClickListener(activity.new OnPaneSelectListener(eipButton, R.id.ec2_eip_pane));
		eipsTable = new Table(act, R.id.eipsTableLayout);
	}
	
	public void UpdateModel()
	{
		DescribeAddressesResult describeResult = client.describeAddresses();
		List<Address> addresses = describeResult.getAddresses();

		// Adds one row per address; this method itself removes no earlier rows.
		for (Address a: addresses) {
			String ins = a.getInstanceId();
			String domain = "";
			// A bound address costs one extra describeInstances call. The instance text gains each
			// Name tag in brackets, so i-1234 tagged Name=web shows as "i-1234 (web)". The domain
			// takes the public DNS name of the last instance returned.
			if (ins.length() > 0) {
				DescribeInstancesResult res = client.describeInstances(
							new DescribeInstancesRequest().withInstanceIds(ins));
				List<Reservation> reservations = res.getReservations();
				for (Reservation r: reservations) {
					for (Instance i: r.getInstances()) {
						domain = i.getPublicDnsName();
						if (i.getTags() != null)
							for(Tag t: i.getTags())
								if (t.getKey().equals("Name"))
									ins += " (" + t.getValue() + ")";
					}
				}
			}
			// Columns are public IP, instance text, address domain and DNS name; the handlers
			// below read column 1 as the IP and column 2 as the instance.
			eipsTable.AddRow(a.getPublicIp(), ins, a.getDomain(), domain);
		}
	}
	
	public void InitUI() {
    	Button ec2_eip_create_button = (Button) act.findViewById(R.id.ec2_eip_create_button);
    	ec2_eip_create_button.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// The description and action are set before showDialog, so they are in place when
    	    	// the confirm dialog opens.
    	    	act.unconfirmedDescr = "allocate new IP address";
	    		act.unconfirmed = new Util.onOkAction() {
	    			public void Action() {
	    				AmazonEC2Client client = AWSAndroidDemo.clientManager.ec2();
	    				try {
	    					// Requests a new address in the standard domain; a failure only shows
	    					// a toast, and the data refresh runs either way.
	    					client.allocateAddress(new AllocateAddressRequest().withDomain("standard"));
	    				} catch (Exception e) {
	    					Toast.makeText(act, "Error allocating IP address", Toast.LENGTH_LONG).show();
	    				}
	    				act.updateDataInstances();
	    			}
	    		};
	    		act.showDialog(R.layout.confirm);
    	    }
    	});
    	Button ec2_eip_delete_button = (Button) act.findViewById(R.id.ec2_eip_delete_button);
    	ec2_eip_delete_button.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	act.unconfirmedDescr = "release IP address";
	    		act.unconfirmed = act.new onOkTableAction(R.id.eipsTableLayout) {
	    			void elAction(TableRow tr) {
	    				// errorDescription is assigned ahead of the EC2 call that may throw.
	    				errorDescription = "Error releasing IP address";
	    				String ip = eipsTable.getChecked(tr, 1);
	    				client.releaseAddress(new ReleaseAddressRequest().withPublicIp(ip));				
	    			}
	    		};
	    		act.showDialog(R.layout.confirm);
    	    }
    	});
    	Button ec2_eip_associate_button = (Button) act.findViewById(R.id.ec2_eip_associate_button);
    	ec2_eip_associate_button.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// Association needs an instance choice, so it opens its own dialog, built by
    	    	// onCreateDialog and filled by onPrepareDialog.
    	    	act.showDialog(R.layout.ec2_eip_associate);
    	    }
    	});
    	Button ec2_eip_disassociate_button = (Button) act.findViewById(R.id.ec2_eip_disassociate_button);
    	ec2_eip_disassociate_button.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	act.unconfirmedDescr = "disassociate IP address";
	    		act.unconfirmed = act.new onOkTableAction(R.id.eipsTableLayout) {
	    			void elAction(TableRow tr) {
	    				errorDescription = "Error disassociating IP address";
	    				String ip = eipsTable.getChecked(tr, 1);
	    				client.disassociateAddress(new DisassociateAddressRequest().withPublicIp(ip));				
	    			}
	    		};
	    		act.showDialog(R.layout.confirm);
    	    }
    	});
    }
    
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
    	// This runs on every showing, so the spinner offers only instances whose state is running
    	// at that moment.
    	if (id == R.layout.ec2_eip_associate) {
    		List<String> instanceIds = new ArrayList<String>();
    		List<Reservation> reservations = client.describeInstances().getReservations();
			for (Reservation r: reservations)
				for (Instance i: r.getInstances())
					if (i.getState().getName().equals("running"))
						instanceIds.add(i.getInstanceId());
			Spinner s = (Spinner) ((AlertDialog) dialog).findViewById(R.id.eipSpinnerInstance);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, R.layout.spinner_item, instanceIds);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapter);
			s.setClickable(true);
    	}
	}
	
	@Override
	public Dialog onCreateDialog(final int id) {
	    // Stays null for any id other than the associate layout.
	    Dialog result = null;
	    if (id == R.layout.ec2_eip_associate)
	    {
	    	LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	final View layout = inflater.inflate(id, null);
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(act);
	    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
			     public void onClick(DialogInterface dialog, int whichButton) {
			       dialog.dismiss();	    	  
			     }
	    	});
	    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
			     public void onClick(DialogInterface dialog, int whichButton) {
			    	final AssociateAddressRequest req = new AssociateAddressRequest();
			    	final Spinner s = (Spinner) layout.findViewById(R.id.eipSpinnerInstance);
			    	TableLayout tab = (TableLayout) act.findViewById(R.id.eipsTableLayout);
			 		// Starts at child 1, so the first row is skipped. If several rows are checked,
			 		// the last one's IP wins; if none is checked, no public IP is set.
			 		for (int i = 1; i < tab.getChildCount(); i++) {
			 			final TableRow tr = (TableRow) tab.getChildAt(i);
			 			if (eipsTable.isChecked(tr))
			 				req.setPublicIp(eipsTable.getChecked(tr, 1));
			 		}
			 		try {
			 			// With no running instance the spinner has no selection and
			 			// getSelectedItem returns null. The resulting exception is caught below,
			 			// which leaves the dialog open with a toast. On success the data is
			 			// refreshed before dismissing.
			 			req.setInstanceId(s.getSelectedItem().toString());
			 			client.associateAddress(req);			
			 			act.updateDataInstances();
			 			dialog.dismiss();
			 		} catch (Exception e) {
			 			Toast.makeText(act, "Error associating ip " + e.getMessage(), Toast.LENGTH_LONG).show();
			 		}
			     }
			});  
			builder.setView(layout);
			result = builder.create();
	    }
	    
	    return result;
	}
    
    public void UpdateUI()
    {
    	Table.CheckBoxListener tc = new Table.CheckBoxListener();
    	tc.enableOnOne.add(act.findViewById(R.id.ec2_eip_delete_button));
    	tc.enableOnOne.add(act.findViewById(R.id.ec2_eip_associate_button));
    	tc.enableOnOne.add(act.findViewById(R.id.ec2_eip_disassociate_button));
		// With exactly one row checked, an address that has instance text can be disassociated but
		// not released, and one without can only be released; for example, "i-1234 (web)" in
		// column 2 enables disassociate and disables delete.
		tc.onOneChanged = new Table.CheckBoxListener.onOneSelectionChanged() {
			public void Action(TableRow tr, int count) {
				
				if (tr != null && count == 1) {
					String ins = eipsTable.getChecked(tr, 2);
					boolean inuse = (ins.length() > 0);
					act.findViewById(R.id.ec2_eip_delete_button).setEnabled(!inuse);
					act.findViewById(R.id.ec2_eip_disassociate_button).setEnabled(inuse);
				}
			}
		};
		// The listener is initialised and attached before eipsTable.UpdateUI runs, so the table
		// holds it when it redraws.
		tc.initState();
    	eipsTable.tcheck = tc;
		eipsTable.UpdateUI(); 
	}

}
