/*
 * Shows the listeners of one Elastic Load Balancing load balancer, and lets the user add a
 * listener or delete the checked ones. onResume reads the balancer name from the intent extra
 * "id", wires the buttons, makes a new Table and calls updateDataInstances. updateData fills one
 * row per listener: protocol, load balancer port, instance protocol and instance port. Deleting
 * sends the ports of the checked rows through a confirm dialog: the click stores unconfirmedDescr
 * and unconfirmed, and the dialog's Ok button runs the stored action. Adding builds one Listener
 * from two protocol spinners and two port fields in a dialog that is created once.
 */
package com.calsabex.ec2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.elasticloadbalancing.model.CreateLoadBalancerListenersRequest;
import com.amazonaws.services.elasticloadbalancing.model.DeleteLoadBalancerListenersRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersResult;
import com.amazonaws.services.elasticloadbalancing.model.Listener;
import com.amazonaws.services.elasticloadbalancing.model.ListenerDescription;
import com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.ArrayList;
import java.util.List;

public class LBalanceListenersActivity extends AbstractActivity {
	private Table listenersTable;
	/**
	 * Load balancer name, reset on every onResume from the intent and used as the name in every
	 * request.
	 */
	String id=null;
	private final List<String> instances=new ArrayList<String>();

	@Override
	public void onResume() {
		super.onResume();
		TextView caption=(TextView)findViewById(R.id.SgroupEditCaption);
		// A missing extra leaves this null, and the caption then reads "Listeners of null Load
		// Balancer".
		id=getIntent().getStringExtra("id");
		caption.setText("Listeners of "+id+" Load Balancer");
		wireButtons();
		listenersTable = new Table(this, R.id.listenersTableLayout);
		updateDataInstances();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.ec2_lbalance_listeners);
    }
	protected void wireButtons() {
        Button ec2_tag_create_button=(Button)findViewById(R.id.ec2_tag_create_button);
    	// The add button opens the listener dialog keyed by R.layout.ec2_lbalance_listener, built
    	// in onCreateDialog.
    	ec2_tag_create_button.setOnClickListener(new Util.OnClickDialogAction(this,R.layout.ec2_lbalance_listener));
    	Button ec2_tag_delete_button=(Button)findViewById(R.id.ec2_tag_delete_button);
    	ec2_tag_delete_button.setOnClickListener(
        	new View.OnClickListener() {
				public void onClick(View v) {
					// Must be set before showDialog, because the confirm dialog reads this for its
					// title and runs unconfirmed on Ok.
					unconfirmedDescr="remove listeners from load balancer";
					unconfirmed=new Util.onOkAction(){
						public void Action() {
							try{
								DeleteLoadBalancerListenersRequest req=new DeleteLoadBalancerListenersRequest();
				    			req.setLoadBalancerName(id);
				    			req.setLoadBalancerPorts(new ArrayList<Integer>());
				    			TableLayout tab=(TableLayout)findViewById(R.id.listenersTableLayout);
				    			// Child 0 is skipped; every later checked row contributes the port
				    			// text in its column 2.
				    			for(int i=1;i<tab.getChildCount();i++){
					    			TableRow tr=(TableRow)tab.getChildAt(i);
									if(listenersTable.isChecked(tr)){
										// Integer.decode reads "80" as 80, but reads "0x50" as hex
										// and "010" as octal 8. Text that is not a number throws
										// and ends in the generic "Error removing listeners"
										// toast.
										req.getLoadBalancerPorts().add(Integer.decode(listenersTable.getChecked(tr, 2)));
									}
								}
				    			// Listeners are removed by load balancer port only. With no row
				    			// checked, the list sent is empty.
				    			AWSAndroidDemo.clientManager.lb().deleteLoadBalancerListeners(req);
				    			updateDataInstances();
							}catch(AmazonServiceException e){
								Toast.makeText(LBalanceListenersActivity.this, "Error removing listeners: "+e.getMessage(), Toast.LENGTH_LONG).show();
				    		}catch(Exception e){
				    			Toast.makeText(LBalanceListenersActivity.this, "Error removing listeners", Toast.LENGTH_LONG).show();
				    		}
						}
					};
					showDialog(R.layout.confirm);
				}
        	}
        );
	}
	protected void updateData() {
		instances.clear();
		DescribeLoadBalancersRequest req=new DescribeLoadBalancersRequest();
		req.setLoadBalancerNames(new ArrayList<String>());
		// Asks for this one balancer by name. An unknown name is reported as a service error by
		// the SDK call rather than as an empty list.
		req.getLoadBalancerNames().add(id);
		DescribeLoadBalancersResult res=AWSAndroidDemo.clientManager.lb().describeLoadBalancers(req);
		List<LoadBalancerDescription> lst=res.getLoadBalancerDescriptions();
		for(LoadBalancerDescription d:lst){
			for(ListenerDescription ld:d.getListenerDescriptions()){
				// Example row: "HTTP", "80", "HTTP", "8080". Ports are turned into strings because
				// AddRow takes text.
				listenersTable.AddRow(ld.getListener().getProtocol(),ld.getListener().getLoadBalancerPort().toString(),
						ld.getListener().getInstanceProtocol(),ld.getListener().getInstancePort().toString());
			}
			// Stops after the first description, so only one balancer's listeners are ever shown.
			break;
		}
	}
	@Override
	protected void onPrepareDialog(int id,Dialog dialog){
		// Runs before every showing, while onCreateDialog runs once per id; this keeps the confirm
		// title in step with the latest delete request.
		if(id==R.layout.confirm){
			if(unconfirmedDescr!=null)
				((AlertDialog)dialog).setTitle("Are you sure you want to "+unconfirmedDescr+"?");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch(id) {
		case R.layout.confirm:
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(id,null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setTitle("Are you sure you want to "+unconfirmedDescr+"?");
			// Nulled after the first title is set, so onPrepareDialog leaves that title as it is
			// on the same showing.
			unconfirmedDescr=null;
			builder.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Runs the stored delete action, then drops it.
					unconfirmed.Action();
					unconfirmed=null;
				}
			});
			builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					unconfirmed=null;
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		case R.layout.ec2_lbalance_listener:
	     	inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	     	// Declared final so the Ok handler can read the spinners and port fields from this
	     	// view. Because the dialog is built once, typed ports stay in the fields between
	     	// showings.
	     	final View listenerLayout = inflater.inflate(id,null);
	     	List<String> protocols=new ArrayList<String>();
	     	// The load balancer side offers HTTP and TCP; the instance side below offers HTTP,
	     	// HTTPS, TCP and SSL.
	     	protocols.add("HTTP");
	     	protocols.add("TCP");
	     	Spinner s = (Spinner) listenerLayout.findViewById(R.id.spinnerLBProt);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, protocols);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapter); 
			s.setClickable(true);
			List<String> instanceProtocols=new ArrayList<String>();
	     	instanceProtocols.add("HTTP");
	     	instanceProtocols.add("HTTPS");
	     	instanceProtocols.add("TCP");
	     	instanceProtocols.add("SSL");
	     	s = (Spinner) listenerLayout.findViewById(R.id.spinnerILBProt);
			adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, instanceProtocols);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapter); 
			s.setClickable(true);
	 		builder = new AlertDialog.Builder(this);
	 		builder.setView(listenerLayout);
	 		builder.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
		    			//add listener
		    			Listener l=new Listener();
		    			l.setProtocol(((Spinner) listenerLayout.findViewById(R.id.spinnerLBProt)).getSelectedItem().toString());
		    			l.setInstanceProtocol(((Spinner) listenerLayout.findViewById(R.id.spinnerILBProt)).getSelectedItem().toString());
		    			// Integer.decode on an empty or non-numeric field throws. The dialog then
		    			// shows "Error adding listener" and skips the request.
		    			l.setLoadBalancerPort(Integer.decode(((EditText) listenerLayout.findViewById(R.id.editLBPort)).getEditableText().toString()));
		    			l.setInstancePort(Integer.decode(((EditText) listenerLayout.findViewById(R.id.editILBPort)).getEditableText().toString()));
		    			CreateLoadBalancerListenersRequest req=new CreateLoadBalancerListenersRequest();
		    			req.setLoadBalancerName(LBalanceListenersActivity.this.id);
		    			req.setListeners(new ArrayList<Listener>());
		    			req.getListeners().add(l);
		    			// One listener per request, built from the current spinner choices and
		    			// port texts.
		    			AWSAndroidDemo.clientManager.lb().createLoadBalancerListeners(req);
		    			updateDataInstances();
		    			// Reached only when the listener is created and the refresh succeeds.
		    			dialog.dismiss(); 
		        	}catch(AmazonServiceException e){
		        		Toast.makeText(LBalanceListenersActivity.this, "Error adding listener: "+e.getMessage(), Toast.LENGTH_LONG).show();
		        	}catch(Exception e){
		        		Toast.makeText(LBalanceListenersActivity.this, "Error adding listener", Toast.LENGTH_LONG).show();
		        	}
				}
			});
	 		builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	 		dialog = builder.create();
	 		break;
		}
		return dialog;
	}
	/**
	 * Each call builds a fresh Table.CheckBoxListener with the delete button in enableOnCheck,
	 * initialises it, sets it as the table's tcheck, then updates the table's UI.
	 */
	protected void updateUI(){
		Table.CheckBoxListener tc=new Table.CheckBoxListener();
		tc.enableOnCheck.add(findViewById(R.id.ec2_tag_delete_button));
		tc.initState();
		listenersTable.tcheck=tc;
		listenersTable.UpdateUI();
	}

}
