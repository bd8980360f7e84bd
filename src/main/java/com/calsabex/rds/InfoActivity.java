/*
 * Shows the details of a single RDS DB instance or DB snapshot as one block of text, reusing the
 * EC2 instance edit layout. The intent extras "id" and "type" choose the target, and a missing
 * "type" means a snapshot. onResume reads them, sets the caption and calls updateDataInstances.
 * updateData queries RDS through the shared client and builds message, and updateUI copies message
 * into the details view, so updateData has to run before updateUI.
 */
package com.calsabex.rds;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.rds.model.DBParameterGroupStatus;
import com.amazonaws.services.rds.model.DBSecurityGroupMembership;
import com.amazonaws.services.rds.model.DBSnapshot;
import com.amazonaws.services.rds.model.DescribeDBInstancesRequest;
import com.amazonaws.services.rds.model.DescribeDBInstancesResult;
import com.amazonaws.services.rds.model.DescribeDBSnapshotsRequest;
import com.amazonaws.services.rds.model.DescribeDBSnapshotsResult;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Util;

public class InfoActivity extends AbstractActivity {
	/**
	 * Written by updateData and read by updateUI. It is reset to an empty string on each query, so
	 * a lookup that matches nothing leaves the details view blank.
	 */
	String message;
	String id=null;
	String type=null;
	@Override
	public void onResume() {
		super.onResume();
		TextView caption = (TextView)findViewById(R.id.InstanceEditCaption);
		// The starting intent must carry extras, because getString is called straight on
		// getExtras().
		id = getIntent().getExtras().getString("id");
		type = getIntent().getExtras().getString("type");
		// Only a null type selects snapshot mode, and any other value, even an empty one, selects
		// instance mode. For example, id "db1" with no type gives the caption "Snapshot db1
		// details".
		if (type == null) caption.setText("Snapshot "+id+" details");
			else caption.setText("Instance "+id+" details");
		// Nothing on this screen fills in tags, so the shared layout's tags caption is hidden.
		findViewById(R.id.InstanceEditTagsCaption).setVisibility(View.GONE);
		updateDataInstances();		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.ec2_instance_edit);
	}
	@Override
	protected void updateData() {
		AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();
		message = "";
		if (type == null){
			DescribeDBSnapshotsResult res = client.describeDBSnapshots(new DescribeDBSnapshotsRequest().withDBSnapshotIdentifier(id));
			// Text is built only when exactly one snapshot comes back. Zero or several matches
			// leave message empty.
			if (res.getDBSnapshots().size() == 1){
				DBSnapshot s = res.getDBSnapshots().get(0);
				message += "DB Snapshot Name: "+s.getDBSnapshotIdentifier()+"\n";
				message += "DB Instance Name: "+s.getDBInstanceIdentifier()+"\n";
				message += "DB Engine: "+s.getEngine()+"\n";
				message += "DB Engine Version: "+s.getEngineVersion()+"\n";
				message += "License Model: "+s.getLicenseModel()+"\n";
				message += "Master Username: "+s.getMasterUsername()+"\n";
				message += "Status: "+s.getStatus()+"\n";
				message += "Zone: "+s.getAvailabilityZone()+"\n";
				// The allocated storage number is printed as is, with " GiB" after it.
				message += "DB Storage: "+s.getAllocatedStorage()+" GiB"+"\n";
				message += "Port: "+s.getPort()+"\n";
				// A null creation time prints "-" instead of a date.
				message += "Snapshot Created Time: "+((s.getSnapshotCreateTime() != null) ? s.getSnapshotCreateTime().toGMTString() : "-")+"\n";				
			}
		}
		else {
			DescribeDBInstancesResult res = client.describeDBInstances(new DescribeDBInstancesRequest().withDBInstanceIdentifier(id));
			// Like the snapshot branch, this one fills message only on a single match.
			if (res.getDBInstances().size() == 1){
				DBInstance i = res.getDBInstances().get(0);
				message += "DB Instance Name: "+i.getDBInstanceIdentifier()+"\n";
				message += "DB Engine: "+i.getEngine()+"\n";
				message += "DB Engine Version: "+i.getEngineVersion()+"\n";				
				message += "License Model: "+i.getLicenseModel()+"\n";
				message += "Auto Minor Ver. Upgrade: "+((i.getAutoMinorVersionUpgrade()) ? "Yes" : "No")+"\n";
				message += "DB Security Groups: ";
				for(DBSecurityGroupMembership m : i.getDBSecurityGroups()){
					// A comma goes before every element that is not the same object as the list's
					// first one. Groups a, b, c print as "a, b, c", and an empty list leaves the
					// label with nothing after it.
					if (m!=i.getDBSecurityGroups().get(0)) message += ", ";
					message += m.getDBSecurityGroupName();
				}
				message += "\n";
				message += "DB Status: "+i.getDBInstanceStatus()+"\n";
				message += "DB Instance Class: "+i.getDBInstanceClass()+"\n";
				// A null endpoint makes both Endpoint and Port print "-", which avoids
				// dereferencing it.
				message += "Endpoint: "+((i.getEndpoint() != null) ? i.getEndpoint().getAddress() : "-" )+"\n";
				message += "Port: "+((i.getEndpoint() != null) ? i.getEndpoint().getPort().toString() : "-" )+"\n";
				message += "Zone: "+i.getAvailabilityZone()+"\n";
				message += "Multi-AZ Deployment: "+((i.getMultiAZ()) ? "Yes" : "No")+"\n";
				message += "DB Storage: "+i.getAllocatedStorage()+" GiB"+"\n";				
				message += "Master Username: "+i.getMasterUsername()+"\n";
				message += "DB Name: "+i.getDBName()+"\n";
				message += "Created Time: "+((i.getInstanceCreateTime() != null ) ? i.getInstanceCreateTime().toGMTString() : "-" )+"\n";
				message += "Latest Restorable Time: "+((i.getLatestRestorableTime() != null ) ? i.getLatestRestorableTime().toGMTString() : "-" )+"\n";
				message += "Backup Retention Period: "+i.getBackupRetentionPeriod()+"\n";
				message += "DB Parameter Group: ";
				for(DBParameterGroupStatus m : i.getDBParameterGroups()){
					if (m!=i.getDBParameterGroups().get(0)) message += ", ";
					message += m.getDBParameterGroupName();
				}
				message += "\n";
				message += "Backup Window: "+i.getPreferredBackupWindow()+"\n";
				message += "Maintenance Window: "+i.getPreferredMaintenanceWindow()+"\n";
				// Pending modifications are printed through their object's string form.
				message += "Pending Modifications: "+i.getPendingModifiedValues()+"\n";
				message += "Read Replica Source: "+Util.NullWrapper(i.getReadReplicaSourceDBInstanceIdentifier())+"\n";
				message += "Read Replica(s): ";
				for(String m : i.getReadReplicaDBInstanceIdentifiers()){
					if (m!=i.getReadReplicaDBInstanceIdentifiers().get(0)) message += ", ";
					message += m;
				}
				message += "\n";
			}
		}
	}
	/**
	 * This screen has no buttons, so the hook is left empty.
	 */
	@Override
	protected void wireButtons() {
	}
	@Override
	protected void updateUI() {
		TextView det = (TextView) findViewById(R.id.InstanceEditDetails);
		det.setText(message);
	}
}
