/*
 * Shows the EC2 instances registered with one Elastic Load Balancing load balancer, and lets the
 * user register another instance or deregister the checked ones. onResume reads the balancer name
 * from the intent extra "id", wires the buttons, builds a fresh Table and calls
 * updateDataInstances. updateData asks the load balancer for instance health, then asks EC2 about
 * each instance for its Name tag and availability zone. Deregistering goes through a confirm
 * dialog: the click handler stores a description and an action in the inherited unconfirmedDescr
 * and unconfirmed fields, and the dialog's Ok button runs that action. Registering uses a spinner
 * dialog whose choices leave out the ids held in instances.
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
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.elasticloadbalancing.model.DeregisterInstancesFromLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeInstanceHealthRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeInstanceHealthResult;
import com.amazonaws.services.elasticloadbalancing.model.Instance;
import com.amazonaws.services.elasticloadbalancing.model.InstanceState;
import com.amazonaws.services.elasticloadbalancing.model.RegisterInstancesWithLoadBalancerRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LBalanceInstancesActivity extends AbstractActivity {
	private Table instancesTable;
	/**
	 * Load balancer name, reset on every onResume from the intent; every load-balancing request
	 * here passes it as the load balancer name.
	 */
	String id=null;
	Tag toedit=null;
	
	/**
	 * Ids of the instances currently registered, refilled by updateData. onPrepareDialog uses it
	 * to leave them out of the add spinner, so it must be filled before the add dialog is shown.
	 */
	private final List<String> instances=new ArrayList<String>();

	@Override
	public void onResume() {
		super.onResume();
		TextView caption=(TextView)findViewById(R.id.SgroupEditCaption);
		// With no "id" extra this is null, and the caption reads "Instances of null Load
		// Balancer".
		id=getIntent().getStringExtra("id");
		caption.setText("Instances of "+id+" Load Balancer");
		wireButtons();
		// A new Table is made on each resume, so the refresh below fills a table object that no
		// earlier resume has used.
		instancesTable = new Table(this, R.id.instancesTableLayout);
		updateDataInstances();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.ec2_lbalance_instances);
    }
	/**
	 * Runs on every onResume, so each button's click listener is replaced rather than added to.
	 */
	protected void wireButtons() {
        Button ec2_tag_create_button=(Button)findViewById(R.id.ec2_tag_create_button);
    	// The add button opens the dialog keyed by R.layout.ec2_volume_attach, which
    	// onCreateDialog builds and onPrepareDialog refills.
    	ec2_tag_create_button.setOnClickListener(new Util.OnClickDialogAction(this,R.layout.ec2_volume_attach));
    	Button ec2_tag_delete_button=(Button)findViewById(R.id.ec2_tag_delete_button);
    	ec2_tag_delete_button.setOnClickListener(
        	new View.OnClickListener() {
				public void onClick(View v) {
					// Both fields must be set before showDialog: the confirm dialog's title reads
					// unconfirmedDescr, and its Ok button runs unconfirmed.
					unconfirmedDescr="remove instance from load balancer";
					unconfirmed=new Util.onOkAction(){
						public void Action() {
							try{
								DeregisterInstancesFromLoadBalancerRequest req=new DeregisterInstancesFromLoadBalancerRequest();
				    			req.setLoadBalancerName(id);
				    			req.setInstances(new ArrayList<Instance>());
				    			TableLayout tab=(TableLayout)findViewById(R.id.instancesTableLayout);
				    			// Starts at child 1, so the layout's first row is never read as an
				    			// instance. Each checked row adds one Instance built from the text
				    			// in its column 1.
				    			for(int i=1;i<tab.getChildCount();i++){
					    			TableRow tr=(TableRow)tab.getChildAt(i);
									if(instancesTable.isChecked(tr)){
										req.getInstances().add(new Instance(instancesTable.getChecked(tr, 1)));
									}
								}
				    			// With no row checked, the request goes out with an empty list.
				    			// Any service error lands in the first catch and shows its
				    			// message.
				    			AWSAndroidDemo.clientManager.lb().deregisterInstancesFromLoadBalancer(req);
				    			updateDataInstances();
							}catch(AmazonServiceException e){
								Toast.makeText(LBalanceInstancesActivity.this, "Error removing instance: "+e.getMessage(), Toast.LENGTH_LONG).show();
				    		}catch(Exception e){
				    			Toast.makeText(LBalanceInstancesActivity.this, "Error removing instance", Toast.LENGTH_LONG).show();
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
		DescribeInstanceHealthRequest req=new DescribeInstanceHealthRequest(id);
		req.setLoadBalancerName(id);
		DescribeInstanceHealthResult res=AWSAndroidDemo.clientManager.lb().describeInstanceHealth(req);
		List<InstanceState> lst=res.getInstanceStates();
        // One describeInstances call per registered instance, so three registered instances cost
        // one health call plus three EC2 calls.
        for(InstanceState i:lst){
        	instances.add(i.getInstanceId());
        	DescribeInstancesRequest dreq=new DescribeInstancesRequest();
    		dreq.setInstanceIds(new ArrayList<String>());
    		dreq.getInstanceIds().add(i.getInstanceId());
    		DescribeInstancesResult dres=AWSAndroidDemo.clientManager.ec2().describeInstances(dreq);
    		// Both stay empty if EC2 returns no matching instance. If there are several "Name"
    		// tags the last one wins, and az comes from the last instance seen.
    		String az="";
    		String name="";
    		for(Reservation r:dres.getReservations()){
    			for(com.amazonaws.services.ec2.model.Instance ii:r.getInstances()){
    				for(Tag t:ii.getTags()){
    					if(t.getKey().equals("Name"))
    						name=t.getValue();
    				}
    				az=ii.getPlacement().getAvailabilityZone();
    			}
    		}
        	// The last column joins state and description; for example, state "InService" with
        	// description "N/A" gives "InService (N/A)".
        	instancesTable.AddRow(i.getInstanceId(),name,
        			az,i.getState()+" ("+i.getDescription()+")");
        }
	}
	@Override
	protected void onPrepareDialog(int id,Dialog dialog){
		// Android calls onCreateDialog once per id but calls this method before every showing.
		// Retitling here is what makes later confirmations show the current description.
		if(id==R.layout.confirm){
			if(unconfirmedDescr!=null)
				((AlertDialog)dialog).setTitle("Are you sure you want to "+unconfirmedDescr+"?");
		}else if(id==R.layout.ec2_volume_attach){
			((AlertDialog)dialog).findViewById(R.id.tableRow1).setVisibility(View.GONE);
    		// Rebuilt on every showing from an unfiltered describeInstances call, dropping ids
    		// already in instances. For example, EC2 instances a, b and c with b registered leave
    		// a and c in the spinner.
    		List<String> instanceIds=new ArrayList<String>();
    		List<Reservation> lsr=AWSAndroidDemo.clientManager.ec2().describeInstances().getReservations();
    		for (Reservation r : lsr) {
    			for(com.amazonaws.services.ec2.model.Instance i: r.getInstances()){
					if(!instances.contains(i.getInstanceId()))
						instanceIds.add(i.getInstanceId());
				}
			}
    		Spinner s = (Spinner) ((AlertDialog)dialog).findViewById(R.id.spinnerInstance);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, instanceIds);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapter); 
			s.setClickable(true);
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
			// On the first showing the title comes from here. The description is then nulled so
			// that onPrepareDialog skips the retitle for this same showing.
			builder.setTitle("Are you sure you want to "+unconfirmedDescr+"?");
			unconfirmedDescr=null;
			builder.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Runs the action stored by the delete click, then clears it so the action is
					// not kept after use.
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
		case R.layout.ec2_volume_attach:
	     	inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	     	layout = inflater.inflate(id,null);
	 		builder = new AlertDialog.Builder(this);
	 		builder.setView(layout);
	 		builder.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
		    			//add instance
		    			RegisterInstancesWithLoadBalancerRequest req=new RegisterInstancesWithLoadBalancerRequest();
		    			req.setLoadBalancerName(LBalanceInstancesActivity.this.id);
		    			req.setInstances(new LinkedList<Instance>());
		    			// If the spinner is empty, getSelectedItem returns null and toString
		    			// throws. The generic catch then shows "Error adding instance".
		    			Spinner s = (Spinner) ((AlertDialog)dialog).findViewById(R.id.spinnerInstance);
		    			req.getInstances().add(new Instance(s.getSelectedItem().toString()));
		    			AWSAndroidDemo.clientManager.lb().registerInstancesWithLoadBalancer(req);
		    			updateDataInstances();
		    			// Reached only when registration and the refresh both succeed.
		    			dialog.dismiss(); 
		        	}catch(AmazonServiceException e){
		        		Toast.makeText(LBalanceInstancesActivity.this, "Error adding instance: "+e.getMessage(), Toast.LENGTH_LONG).show();
		        	}catch(Exception e){
		        		Toast.makeText(LBalanceInstancesActivity.this, "Error adding instance", Toast.LENGTH_LONG).show();
		        	}
				}
			});
	 		builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					toedit=null;
					dialog.dismiss();
				}
			});
	 		dialog = builder.create();
	 		break;
		}
		return dialog;
	}
	/**
	 * Builds a new Table.CheckBoxListener on each call, puts the delete button in its
	 * enableOnCheck list, initialises it, attaches it to the table as tcheck, then has the table
	 * update its UI.
	 */
	protected void updateUI(){
		Table.CheckBoxListener tc=new Table.CheckBoxListener();
		tc.enableOnCheck.add(findViewById(R.id.ec2_tag_delete_button));
		tc.initState();
		instancesTable.tcheck=tc;
		instancesTable.UpdateUI();
	}

}
