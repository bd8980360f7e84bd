/*
 * Builds the EC2 instances pane: it lists every instance in a table and wires its buttons to
 * lifecycle calls, detail screens and outside connection apps. UpdateModel fills both
 * act.instances (keyed by Name tag) and act.instancesbyid (keyed by id) from one describeInstances
 * call and adds one table row per instance. The connection dialog and the selection callback later
 * look instances up in act.instancesbyid, so UpdateModel must run before a row can be acted on.
 * Start, restart, stop and terminate store an onOkTableAction in act.unconfirmed and open the
 * shared confirm dialog. UpdateUI attaches a checkbox listener that enables buttons by selection
 * count and by the checked instance's state.
 */
package com.calsabex.ec2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.RebootInstancesRequest;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;
import com.calsabex.cwatch.CloudWatchActivity;

import java.util.LinkedList;
import java.util.List;

/**
 * Pane for the instances view, built inside an EC2Activity and sharing its client, instance maps
 * and confirm-dialog state.
 */
final class InstanceFragment extends EC2Activity.EC2Fragment {
private final EC2Activity act;
/**
 * Row values follow the AddRow order in UpdateModel, and getChecked counts columns from 1: column
 * 2 is the instance id and column 5 the state.
 */
public Table instancesTable;
InstanceFragment(EC2Activity activity) {
	activity.super(R.id.ec2_instances_pane);
	act=activity;
	ToggleButton instanceButton = (ToggleButton) act.findViewById(R.id.ec2_instances_button);
	instanceButton.setOnClickListener(act.new OnPaneSelectListener(instanceButton,R.id.ec2_instances_pane));
	act.lastButton = instanceButton;
	act.hideNext.add(act.findViewById(R.id.ec2_instances_pane));
	instancesTable=new Table(act, R.id.instanceTableLayout);
}

/**
 * Rebuilds both instance maps from a full describeInstances call, walking every reservation and
 * every instance in it.
 */
public void UpdateModel(){
	act.instances.clear(); //clear instances
	act.instancesbyid.clear();
	DescribeInstancesResult res = client.describeInstances(); //get all instances
	List<Reservation>lsr = res.getReservations();
	for(Reservation r : lsr){
		List<Instance> lsi = r.getInstances();
		for(Instance i : lsi){
			String name="";
			// When several tags are keyed Name the last one wins. Without a Name tag the name
			// stays empty, so unnamed instances, or ones sharing a name, overwrite each other in
			// act.instances while act.instancesbyid keeps each one.
			for(Tag t : i.getTags()) if(t.getKey().equals("Name")) name=t.getValue();
			act.instances.put(name,i); //update instance hash
			act.instancesbyid.put(i.getInstanceId(),i);
			String instance=i.getInstanceId();
			String roottype=i.getRootDeviceType();
			String type=i.getInstanceType();

			String status=i.getState().getName();
			// The argument order here fixes the column numbers used by getChecked elsewhere, for
			// example 2 for the id and 5 for the state.
			instancesTable.AddRow(name,instance,roottype,type,status);
		}
	}
}
/**
 * Wires every instance button once. Each handler reads the checked row or rows when clicked, not
 * when wired.
 */
public void InitUI(){
	//initialize instance buttons
	act.findViewById(R.id.ec2_instance_start_button).setOnClickListener(
			act.new OnClickConfirmAction("start instance",
					act.new onOkTableAction(R.id.instanceTableLayout){
						// The action runs once for each checked row. Each call sends a single-id
						// request, so three checked rows give three startInstances calls.
						void elAction(TableRow tr) {
							errorDescription="Error starting instance";			
							List<String>ids = new LinkedList<String>();
							ids.add(instancesTable.getChecked(tr,2)); //add the string (2nd column) to the list
							client.startInstances(new StartInstancesRequest().withInstanceIds(ids)); }}));
	
	// Does by hand what OnClickConfirmAction does for start: it sets the description and pending
	// action on act, then opens the confirm dialog, which must find act.unconfirmed already set.
	act.findViewById(R.id.ec2_instance_restart_button).setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			act.unconfirmedDescr="restart instance";
			act.unconfirmed = act.new onOkTableAction(R.id.instanceTableLayout){
				void elAction(TableRow tr) {
					errorDescription="Error restarting instance";
					String id = instancesTable.getChecked(tr,2);
					RebootInstancesRequest req = new RebootInstancesRequest();
					List<String>ids = new LinkedList<String>();
					ids.add(id); //add the string to the list
					req.setInstanceIds(ids);
					client.rebootInstances(req); }};
					act.showDialog(R.layout.confirm);
				}
	});
	act.findViewById(R.id.ec2_instance_stop_button).setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			act.unconfirmedDescr="stop instance";
			act.unconfirmed = act.new onOkTableAction(R.id.instanceTableLayout){
				void elAction(TableRow tr) {		
					errorDescription="Error stopping instance";
					String id = instancesTable.getChecked(tr,2);					
					StopInstancesRequest req = new StopInstancesRequest();
					List<String>ids = new LinkedList<String>();
					ids.add(id); //add the string to the list
					req.setInstanceIds(ids);
					client.stopInstances(req); }};
					act.showDialog(R.layout.confirm);
	}
	});
    // Terminate is the only lifecycle button in enableOnCheck in UpdateUI, so several rows can be
    // checked and each gets its own terminate request.
    View terminateinstance = act.findViewById(R.id.ec2_instance_delete_button);
    terminateinstance.setOnClickListener( new Button.OnClickListener() { 
    	public void onClick(View v) { 
    		act.unconfirmedDescr="terminate instance";
			act.unconfirmed = act.new onOkTableAction(R.id.instanceTableLayout){
				void elAction(TableRow tr) {		
					errorDescription="Error terminating instance";
					String id = instancesTable.getChecked(tr,2);					
					TerminateInstancesRequest req = new TerminateInstancesRequest();
					List<String>ids = new LinkedList<String>();
					ids.add(id); //add the string to the list
					req.setInstanceIds(ids);
					client.terminateInstances(req); }};
					act.showDialog(R.layout.confirm);    	} 
    		});
    // getChecked without a row argument reads column 2 of the single checked row. UpdateUI enables
    // this button through enableOnOne.
    View edittags = act.findViewById(R.id.ec2_instance_tags_button);
    edittags.setOnClickListener( new Button.OnClickListener() { 
    	public void onClick(View v) { 
    		Intent intent = new Intent(act,TagsActivity.class);
    		intent.putExtra("id", instancesTable.getChecked(2));
    		act.startActivity(intent);    	} 
    		});
    View editinstance = act.findViewById(R.id.ec2_instance_edit_button);
    editinstance.setOnClickListener( new Button.OnClickListener() { 
    	public void onClick(View v) { 
    		Intent intent = new Intent(act,EditInstanceActivity.class);
    		intent.putExtra("id", instancesTable.getChecked(2));
    		act.startActivity(intent);    	} 
    		});
    // Connects using the text of the connect edit box as the ssh target. UpdateUI fills that box
    // with ec2-user@<public DNS>#<instance id> when a running instance is checked.
    View connectinstance = act.findViewById(R.id.ec2_instance_connect_button);
    connectinstance.setOnClickListener( new Button.OnClickListener() { 
    	public void onClick(View v) { 
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		String connection = "ssh://"+((EditText) act.findViewById(R.id.ec2_instance_connect_edit)).getText().toString();
    		try{
    			i.setData(Uri.parse(connection));  
    			act.startActivity(i); 
           		}
        	catch(Exception e){
        		Toast.makeText(act,"Failed to connect to instance using ConnectBot",Toast.LENGTH_LONG).show();}
    		}
    	});
    // Both buttons open dialogs by layout id. onCreateDialog builds the connection dialog for
    // R.layout.ec2_connect and returns null for the AMI layout.
    act.findViewById(R.id.ec2_instance_connections_button).setOnClickListener(new Util.OnClickDialogAction(act,R.layout.ec2_connect));
    act.findViewById(R.id.ec2_instance_toami_button).setOnClickListener(new Util.OnClickDialogAction(act,R.layout.ec2_ami_create));
    Button cwwatch = (Button) act.findViewById(R.id.ec2_instance_cw_button);
    cwwatch.setOnClickListener( new Button.OnClickListener() { 
    	public void onClick(View v) { 
    		Intent intent = new Intent(act,CloudWatchActivity.class);
    		intent.putExtra("id", instancesTable.getChecked(2));
    		act.startActivity(intent);    	} 
    		});

}
/**
 * Builds the connection dialog only for R.layout.ec2_connect and returns null for any other id.
 * The protocol radios preset the port and the positive button builds a URI for the checked
 * instance.
 */
public Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	if(id == R.layout.ec2_connect) {
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View layout = inflater.inflate(id, null); 
	    final EditText port = (EditText) layout.findViewById(R.id.ec2_connect_port);
	    final EditText user = (EditText) layout.findViewById(R.id.ec2_connect_user);
	    final EditText suffix = (EditText) layout.findViewById(R.id.ec2_connect_suffix);
	    AlertDialog.Builder builder = new AlertDialog.Builder(act);
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	  		   public void onClick(DialogInterface dialog, int whichButton) {
			        dialog.dismiss();
			   }
	    });

	    builder.setView(layout);
	    // Each radio listener acts only on becoming checked. It sets the default port (22 ssh and
	    // scp, 80 http, 443 https, 21 ftp), shows tableRow2 only for ssh and tableRow3 only for
	    // http and https.
	    RadioButton sshr = (RadioButton) layout.findViewById(R.id.ec2_connect_protocol_ssh);
	    RadioButton scpr = (RadioButton) layout.findViewById(R.id.ec2_connect_protocol_scp);
	    RadioButton httpr = (RadioButton) layout.findViewById(R.id.ec2_connect_protocol_http);
	    RadioButton httpsr = (RadioButton) layout.findViewById(R.id.ec2_connect_protocol_https);
	    RadioButton ftpr = (RadioButton) layout.findViewById(R.id.ec2_connect_protocol_ftp);
	    sshr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
	    	public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
	    		if(isChecked){
	    			port.setText("22");
	    			layout.findViewById(R.id.tableRow2).setVisibility(View.VISIBLE);
	    			layout.findViewById(R.id.tableRow3).setVisibility(View.GONE);
	    			}
	    		}
	    	});
	    scpr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
	    	public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
	    		if(isChecked){
	    			port.setText("22");
	    			layout.findViewById(R.id.tableRow2).setVisibility(View.GONE);
	    			layout.findViewById(R.id.tableRow3).setVisibility(View.GONE);
	    			}
	    		}
	    	});
	    httpr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
	    	public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
	    		if(isChecked){
	    			port.setText("80");
	    			layout.findViewById(R.id.tableRow2).setVisibility(View.GONE);
	    			layout.findViewById(R.id.tableRow3).setVisibility(View.VISIBLE);
	    			}
	    		}
	    	});
	    httpsr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
	    	public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
	    		if(isChecked){
	    			port.setText("443");
	    			layout.findViewById(R.id.tableRow2).setVisibility(View.GONE);
	    			layout.findViewById(R.id.tableRow3).setVisibility(View.VISIBLE);
	    			}
	    		}
	    	});
	    ftpr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
	    	public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
	    		if(isChecked){
	    			port.setText("21");
	    			layout.findViewById(R.id.tableRow2).setVisibility(View.GONE);
	    			layout.findViewById(R.id.tableRow3).setVisibility(View.GONE);
	    			}
	    		}
	    	});
	    
	    // Reads the radios again at click time. Each protocol branch is tested in turn, and only
	    // the checked one builds and opens its URI.
	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	  		   public void onClick(DialogInterface dialog, int whichButton) {
	  			 RadioButton ssh = (RadioButton) layout.findViewById(R.id.ec2_connect_protocol_ssh);
				 // Looks the checked id up in act.instancesbyid, which UpdateModel filled.
				 String instanceid = instancesTable.getChecked(2);
				 Instance ins = act.instancesbyid.get(instanceid);
		    	 if(ssh.isChecked()){
			  		   Intent i = new Intent(Intent.ACTION_VIEW);
			    		String connection = "ssh://"+user.getEditableText().toString()+"@"+ins.getPublicDnsName()+":"+port.getEditableText().toString()+"#"+ins.getInstanceId();
			    		try{
			    			i.setData(Uri.parse(connection));  
			    			act.startActivity(i); 
			           		}
			        	catch(ActivityNotFoundException e){ //phone doesn't have ConnectBot
			        		// When no app handles the ssh URI, it opens the market page for
			        		// ConnectBot instead. A toast appears only if that also fails.
			        		try {
			                    Intent ii = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.connectbot"));
			                    act.startActivity(ii);
			        		}
			        		catch(Exception ex) {
			        		Toast.makeText(act,"Failed to connect to instance using ConnectBot",Toast.LENGTH_LONG).show();}}
			        	catch(Exception e){ //if there is some other error
			        		Toast.makeText(act,"Failed to connect to instance using ConnectBot",Toast.LENGTH_LONG).show();}
		    		}
		    	RadioButton http = (RadioButton) layout.findViewById(R.id.ec2_connect_protocol_http);
		    	if(http.isChecked()){
		    		String connection = "http://"+ins.getPublicDnsName()+":"+port.getEditableText().toString()+suffix.getEditableText().toString();
	  				act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(connection))); }
		    	RadioButton https = (RadioButton) layout.findViewById(R.id.ec2_connect_protocol_https);
		    	if(https.isChecked()){
		    		String connection = "https://"+ins.getPublicDnsName()+":"+port.getEditableText().toString()+suffix.getEditableText().toString();
		    		act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(connection))); }
		    	// scp and ftp share the same fallback to the AndFTP market page when no app
		    	// handles the URI.
		    	RadioButton scp = (RadioButton) layout.findViewById(R.id.ec2_connect_protocol_scp);
		    	if(scp.isChecked()){
		    		String connection = "scp://"+ins.getPublicDnsName()+":"+port.getEditableText().toString();
		    		try{
		    			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(connection))); }
			    	catch(ActivityNotFoundException e){ //phone doesn't have AndFTP
		        		try {
		                    Intent ii = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=lysesoft.andftp"));
		                    act.startActivity(ii);
		        		}
		        		catch(Exception ex) {
		        		Toast.makeText(act,"Failed to connect to instance using AndFTP",Toast.LENGTH_LONG).show();}}
		        	catch(Exception e){ //if there is some other error
		        		Toast.makeText(act,"Failed to connect to instance using AndFTP",Toast.LENGTH_LONG).show();}
		    		}
		    	RadioButton ftp = (RadioButton) layout.findViewById(R.id.ec2_connect_protocol_ftp);
		    	if(ftp.isChecked()){
		    		String connection = "ftp://"+ins.getPublicDnsName()+":"+port.getEditableText().toString();
		    		try{
		    			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(connection))); }
			    	catch(ActivityNotFoundException e){ //phone doesn't have AndFTP
		        		try {
		                    Intent ii = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=lysesoft.andftp"));
		                    act.startActivity(ii);
		        		}
		        		catch(Exception ex) {
		        		Toast.makeText(act,"Failed to connect to instance using AndFTP",Toast.LENGTH_LONG).show();}}
		        	catch(Exception e){ //if there is some other error
		        		Toast.makeText(act,"Failed to connect to instance using AndFTP",Toast.LENGTH_LONG).show();}
		    		}

		    	}});
	    // The dialog is built only in the ec2_connect branch, so dialog stays null for other ids.
	    dialog = builder.create();
	}
return dialog;
}
/**
 * Sets up which buttons follow the table's checkboxes: delete goes in enableOnCheck and the rest
 * in enableOnOne. It then refines the one-selection case by the checked instance's state.
 */
public void UpdateUI(){
	Table.CheckBoxListener tc=new Table.CheckBoxListener();
	tc.enableOnCheck.add(act.findViewById(R.id.ec2_instance_delete_button));
	tc.enableOnOne.add(act.findViewById(R.id.ec2_instance_connect_edit));
	tc.enableOnOne.add(act.findViewById(R.id.ec2_instance_connect_button));
	tc.enableOnOne.add(act.findViewById(R.id.ec2_instance_connections_button));
	tc.enableOnOne.add(act.findViewById(R.id.ec2_instance_start_button));
	tc.enableOnOne.add(act.findViewById(R.id.ec2_instance_restart_button));
	tc.enableOnOne.add(act.findViewById(R.id.ec2_instance_stop_button));
	tc.enableOnOne.add(act.findViewById(R.id.ec2_instance_edit_button));
	tc.enableOnOne.add(act.findViewById(R.id.ec2_instance_tags_button));
	tc.enableOnOne.add(act.findViewById(R.id.ec2_instance_toami_button));
	tc.enableOnOne.add(act.findViewById(R.id.ec2_instance_cw_button));
	// Runs only when exactly one row is checked with a row given. Edit, tags, AMI and CloudWatch
	// stay under the count rule alone.
	tc.onOneChanged = new Table.CheckBoxListener.onOneSelectionChanged() { //enable buttons according to the selected instance's state
		public void Action(TableRow tr, int count) {
			if(tr!=null&&count==1){
				String state = instancesTable.getChecked(tr,5);
				boolean running = state.equals("running");
				// Any other state, such as pending or stopping, leaves both flags false and
				// disables start, restart, stop and every connect control.
				boolean stopped = state.equals("stopped");
				act.findViewById(R.id.ec2_instance_start_button).setEnabled(stopped);
				act.findViewById(R.id.ec2_instance_restart_button).setEnabled(running);
				act.findViewById(R.id.ec2_instance_connect_edit).setEnabled(running);
				act.findViewById(R.id.ec2_instance_connect_button).setEnabled(running);
				act.findViewById(R.id.ec2_instance_connections_button).setEnabled(running);
				act.findViewById(R.id.ec2_instance_stop_button).setEnabled(running);
				EditText ed = (EditText) act.findViewById(R.id.ec2_instance_connect_edit);
				// Only a running instance gets a prefilled ssh target, looked up by id in
				// act.instancesbyid. Otherwise the box is cleared so a stale target is not reused.
				if(running){
					Instance ins = act.instancesbyid.get(instancesTable.getChecked(tr,2));
					ed.setText("ec2-user@"+ins.getPublicDnsName()+"#"+ins.getInstanceId()); } //need proper username
				else ed.setText("");
			}
		}
	};
	tc.initState(); //make sure everything has correct enabled status
	instancesTable.tcheck = tc;
	instancesTable.UpdateUI();
}

}
