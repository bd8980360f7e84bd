/*
 * Lists and edits the ingress rules of one RDS DB security group, named by the "id" intent extra.
 * onResume sets the caption, wires the buttons, builds a fresh table and refreshes through
 * updateDataInstances. updateData turns the group's CIDR ranges and EC2 security groups into rows
 * of type, source and status. Create opens a form that authorizes a new CIDR or EC2 source. Delete
 * stores a revoke action in the shared unconfirmed field and its wording in unconfirmedDescr, then
 * shows the confirm dialog, whose buttons run or drop that action.
 */
package com.calsabex.rds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.AuthorizeDBSecurityGroupIngressRequest;
import com.amazonaws.services.rds.model.DBSecurityGroup;
import com.amazonaws.services.rds.model.DescribeDBSecurityGroupsRequest;
import com.amazonaws.services.rds.model.EC2SecurityGroup;
import com.amazonaws.services.rds.model.IPRange;
import com.amazonaws.services.rds.model.RevokeDBSecurityGroupIngressRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.List;

public class EditSGroupActivity extends AbstractActivity {

	/**
	 * Parameters of the activity
	 */

	String id=null;

	/**
	 * Table of connections
	 */
	private Table consTable;

	/**
	 * Update handler and model for this Activity
	 */
	
	public void onResume() {
		super.onResume();
		TextView caption=(TextView) findViewById(R.id.SgroupEditCaption);		
		id=getIntent().getStringExtra("id"); 
		caption.setText("Connections of "+id+" security group");
		
		wireButtons();
				
		consTable=new Table(this,R.id.paramsTableLayout);

		updateDataInstances();
	}

	/**
	 * Overrides
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.rds_sgroup_edit);
		
	} 	

	@Override
	protected void wireButtons() {
		
		findViewById(R.id.rds_sgroup_create_button).setOnClickListener(new Util.OnClickDialogAction(this,R.layout.rds_connection_create));
		findViewById(R.id.rds_sgroup_delete_button).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The confirm branch of onCreateDialog reads both fields, so they must be set
				// before showDialog below.
				unconfirmedDescr="delete connection";
				unconfirmed = new Util.onOkAction(){
					public void Action(){
						try{
							AmazonRDSClient client=AWSAndroidDemo.clientManager.rds();
							// Here id is the activity field, the security group name.
							RevokeDBSecurityGroupIngressRequest req=new RevokeDBSecurityGroupIngressRequest(id);
							
							// Column 1 holds the row type written by updateData, and it decides
							// which kind of source is revoked.
							if ( consTable.getChecked(1).equals("CIDR/IP")){
								req.setCIDRIP(consTable.getChecked(2));
							}
							else
							{
								// EC2 groups are shown as "ownerId/groupName"
								String gid= consTable.getChecked(2);
								// The text is split at the first slash: "acct/web" gives owner
								// "acct" and name "web". Any later slash stays in the name.
								req.setEC2SecurityGroupOwnerId(gid.substring(0,gid.indexOf('/') ));	
								req.setEC2SecurityGroupName(gid.substring(gid.indexOf('/')+1));
							}
							
							client.revokeDBSecurityGroupIngress(req);
							
							// The table is refreshed only after a successful revoke; on an error a
							// toast is shown and the rows stay as they are.
							updateDataInstances();
						}catch (Exception e) {
							Toast.makeText(EditSGroupActivity.this,
									"Error deleting security group connection: "+e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				};
				showDialog(R.layout.confirm);
			}
				
		});
	}
	
	protected void updateData() {

		AmazonRDSClient client=AWSAndroidDemo.clientManager.rds();
		// The group is requested by name. The table is filled only when exactly one group comes
		// back; otherwise it stays empty.
		List<DBSecurityGroup> groups=client.describeDBSecurityGroups(new DescribeDBSecurityGroupsRequest().withDBSecurityGroupName(id)).getDBSecurityGroups();
		if(groups.size()==1){
			DBSecurityGroup sg=groups.get(0);
			List<IPRange> lst=sg.getIPRanges();
			for(IPRange t:lst)
			{			
				// The type text "CIDR/IP" must match the check in the delete action, which uses it
				// to choose a CIDR revoke.
				consTable.AddRow("CIDR/IP",t.getCIDRIP(),t.getStatus());
			}	
			List<EC2SecurityGroup>ec2Groups=sg.getEC2SecurityGroups();
			for(EC2SecurityGroup t:ec2Groups)
			{			
				// Owner and name are joined with "/" so that the delete action can split them back
				// apart.
				consTable.AddRow("EC2 Security Group",
						t.getEC2SecurityGroupOwnerId()+"/"+t.getEC2SecurityGroupName(),
						t.getStatus());
			}	

		}
		
	}

	
	/**
	 * Builds the connection form and the confirmation dialog; any other id returns null. The id
	 * parameter is a layout id and shadows the field holding the group name.
	 */
	public Dialog onCreateDialog(int id) 
	{
		AlertDialog alertDialog=null;
		AlertDialog.Builder builder= new AlertDialog.Builder(this);

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}			
		});
		if(id==R.layout.rds_connection_create)
		{				

			LayoutInflater inflater = (LayoutInflater) getSystemService(
	          Context.LAYOUT_INFLATER_SERVICE);
			final View layout=inflater.inflate(id, null);
			RadioButton btn=(RadioButton) layout.findViewById(R.id.sgroup_cidr);
			// Each radio button shows only its own input rows: CIDR shows tableRow1, and EC2 shows
			// tableRow2 and tableRow3.
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					layout.findViewById(R.id.tableRow1).setVisibility(isChecked?View.VISIBLE:View.GONE);					
				} 	        					

	        });
			 btn=(RadioButton) layout.findViewById(R.id.sgroup_ec2);
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					layout.findViewById(R.id.tableRow2).setVisibility(isChecked?View.VISIBLE:View.GONE);		
					layout.findViewById(R.id.tableRow3).setVisibility(isChecked?View.VISIBLE:View.GONE);								} 	        					

	        });

			builder.setView(layout);
						
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				try{
					AmazonRDSClient client=AWSAndroidDemo.clientManager.rds();
					// The qualified field is needed because the method's id parameter shadows the
					// group name.
					AuthorizeDBSecurityGroupIngressRequest req=new AuthorizeDBSecurityGroupIngressRequest(EditSGroupActivity.this.id);
					// The CIDR radio decides the source type; when it is not checked, the EC2
					// owner and name fields are used.
					if ( ((RadioButton) layout.findViewById(R.id.sgroup_cidr)).isChecked()) {
						req.setCIDRIP(((EditText)layout.findViewById(R.id.editName1)).getEditableText().toString());
					}
					else
					{
						req.setEC2SecurityGroupOwnerId(((EditText)layout.findViewById(R.id.editName2)).getEditableText().toString());
						req.setEC2SecurityGroupName(((EditText)layout.findViewById(R.id.editName3)).getEditableText().toString());
						
					}
					client.authorizeDBSecurityGroupIngress(req);

					updateDataInstances();
					dialog.dismiss();
				} 
				catch (Exception e) 
				{
					Toast.makeText(EditSGroupActivity.this, "Error granting authorisation "+e.getMessage(), Toast.LENGTH_LONG).show();
				}
				
			}
		}
			);
			alertDialog=builder.create();
		}
		if(id==R.layout.confirm)
		{				

			LayoutInflater inflater = (LayoutInflater) getSystemService(
	          Context.LAYOUT_INFLATER_SERVICE);
			final View layout=inflater.inflate(id, null);
			builder.setView(layout);
			// The title is built from the wording stored by the Delete button, and that wording is
			// then cleared.
			builder.setTitle("Are you sure you want to "+unconfirmedDescr+"?");
			unconfirmedDescr=null;

			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Runs the stored revoke and then drops it, so the same action cannot run a
					// second time.
					unconfirmed.Action();
					unconfirmed=null;
				}
			});
			// This replaces the generic Cancel set earlier for this dialog, so cancelling also
			// discards the pending action.
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					unconfirmed=null;
					dialog.dismiss();
				}
			});
			alertDialog=builder.create();			
		
		}
		return alertDialog;
	}

	protected void updateUI() {
		Table.CheckBoxListener tc=new Table.CheckBoxListener();
		// Delete is registered with the one-row rule of the table's checkbox listener.
		tc.enableOnOne.add(findViewById(R.id.rds_sgroup_delete_button));
		tc.initState();
		consTable.tcheck=tc;
		consTable.UpdateUI();
	}
	
	

	

	
	
}
