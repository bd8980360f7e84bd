/*
 * Shows details of one EC2 instance whose id is read from the launching intent's extras on each
 * resume. updateData describes that instance, takes the first instance of the first reservation,
 * and builds two strings. message is a labelled field list that mixes instance and reservation
 * values, and tags has one key: value line per tag. updateUI then puts both strings into their
 * text views.
 */
package com.calsabex.ec2;

import android.os.Bundle;
import android.widget.TextView;

import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Util;

public class EditInstanceActivity extends AbstractActivity {
	
	String id=null;
	String message, tags;
	
    @Override
    public void onResume() {
    	super.onResume();
		TextView caption = (TextView)findViewById(R.id.InstanceEditCaption);
		// The intent must carry an extras bundle with an id string; it is read on every resume,
		// before the data load.
		id=getIntent().getExtras().getString("id");
		caption.setText("Instance "+id+" details");
		updateDataInstances();
	}	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState, R.layout.ec2_instance_edit);
	}

    @Override
    protected void updateData(){
    	AmazonEC2Client client = AWSAndroidDemo.clientManager.ec2();
	    DescribeInstancesResult res=client.describeInstances(new DescribeInstancesRequest().withInstanceIds(id));
	    // Describing a single instance id is taken to give one reservation holding it, so the
	    // first of each is used; owner and reservation id come from the reservation, not the
	    // instance.
	    Reservation reservation=res.getReservations().get(0);
	    Instance instance=reservation.getInstances().get(0);
	    message="";
	    message+="Zone: " +instance.getPlacement().getAvailabilityZone()+"\n";
	    message+="Type: "+instance.getInstanceType()+"\n";
	    message+="State: "+instance.getState().getName()+"\n";
	    message+="Owner: "+reservation.getOwnerId()+"\n";
	    message+="Virtualization: " +instance.getVirtualizationType()+"\n";
	    message+="Reservation: " +reservation.getReservationId()+"\n";
	    message+="Key Pair Name: " +instance.getKeyName()+"\n";
	    message+="Kernel ID: "+instance.getKernelId()+"\n";
	    message+="Advanced Monitoring: "+instance.getMonitoring().getState()+"\n";
	    message+="AMI Launch Index: "+instance.getAmiLaunchIndex()+"\n";
	    message+="Root Device: "+instance.getRootDeviceName()+"\n";
	    message+="Root Device Type: "+instance.getRootDeviceType()+"\n";
	    message+="Hypervisor: "+instance.getHypervisor()+"\n";
	    message+="Tenancy: "+instance.getPlacement().getTenancy()+"\n";
	    // Only lifecycle and the two IP addresses go through NullWrapper here; other absent values
	    // print as the word null.
	    message+="Lifecycle: "+Util.NullWrapper(instance.getInstanceLifecycle())+"\n";
	    message+="Block Devices: ";
	    // first stops a comma from leading the list, e.g. devices /dev/sda1 and /dev/sdb give
	    // /dev/sda1,/dev/sdb; with no mappings nothing follows the label.
	    boolean first=true;
	    for (InstanceBlockDeviceMapping bdm: instance.getBlockDeviceMappings()) {
	    	if (!first) message+=',';
	    	message+=bdm.getDeviceName();
	    	first=false;
	    }
	    message+="\n";
	    message+="Public DNS: "+instance.getPublicDnsName()+"\n";
	    message+="Public IP Address: "+Util.NullWrapper(instance.getPublicIpAddress())+"\n";
	    message+="Private DNS: "+instance.getPrivateDnsName()+"\n";
	    message+="Private IP Address: "+Util.NullWrapper(instance.getPrivateIpAddress())+"\n";
	    // toGMTString formats the launch time in GMT rather than the device's time zone.
	    message+="Launch Time: "+instance.getLaunchTime().toGMTString()+"\n";
	    message+="State Transition Reason: "+instance.getStateTransitionReason();
	    tags="";
	    // tags is rebuilt from empty on each load, so tags removed since the last load disappear
	    // from the view.
	    for(Tag t: instance.getTags())
	    	tags+=t.getKey()+": "+t.getValue()+"\n";
	}

	@Override
	protected void wireButtons() {}

	@Override
	protected void updateUI() {
		TextView details = (TextView)findViewById(R.id.InstanceEditDetails);
		TextView tdetails = (TextView)findViewById(R.id.InstanceEditTagsDetails);
		// Both views are replaced wholesale with the strings from the most recent updateData.
		details.setText(message);
		tdetails.setText(tags);
	}
}
