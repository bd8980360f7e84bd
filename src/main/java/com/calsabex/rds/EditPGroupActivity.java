/*
 * Shows and edits the parameters of one RDS DB parameter group, named by the "id" intent extra.
 * onResume sets the caption, wires the buttons, builds a fresh table and asks the base class to
 * refresh through updateDataInstances. updateData pages through the group's parameters into the
 * table, and updateUI ties the Modify button to the selection. Modify opens a dialog that
 * onPrepareDialog fills from the checked row, and its Ok button sends a one-parameter modify
 * request and refreshes the list.
 */
package com.calsabex.rds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.DescribeDBParametersRequest;
import com.amazonaws.services.rds.model.DescribeDBParametersResult;
import com.amazonaws.services.rds.model.ModifyDBParameterGroupRequest;
import com.amazonaws.services.rds.model.Parameter;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.LinkedList;
import java.util.List;

public class EditPGroupActivity extends AbstractActivity {

	/**
	 * Parameters of the activity
	 */

	String id=null;

	/**
	 * Table of parameters
	 */
	private Table paramsTable;

	/**
	 * Update handler and model for this Activity
	 */
	
	public void onResume() {
		super.onResume();
		TextView caption=(TextView) findViewById(R.id.SgroupEditCaption);		
		id=getIntent().getStringExtra("id"); 
		caption.setText("Parameters of "+id);
		
		wireButtons();
				
		// The table is built anew on each resume, before the refresh that fills it.
		paramsTable=new Table(this,R.id.paramsTableLayout);

		updateDataInstances();
	}

	/**
	 * Overrides
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.rds_pgroup_edit);
		
	} 	

	@Override
	protected void wireButtons() {
		
		findViewById(R.id.rds_pgroup_modify_button).setOnClickListener(new Util.OnClickDialogAction(this,R.layout.rds_param_edit));
		findViewById(R.id.rds_pgroup_reload_button).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
					updateDataInstances();
				}			
		});

	}
	
	protected void updateData() {

		AmazonRDSClient client=AWSAndroidDemo.clientManager.rds();
		// id is the group name read from the intent in onResume, so this must run after onResume
		// has set it.
		DescribeDBParametersResult res=client.describeDBParameters(new DescribeDBParametersRequest(id));
		// Later pages are appended to this first page's list, so lst ends up holding the
		// parameters from every page.
		List<Parameter> lst=res.getParameters();
		// The parameters come a page at a time: each marker asks for the next page.
		while(res.getMarker()!=null)
			lst.addAll((res=client.describeDBParameters(new DescribeDBParametersRequest(id).withMarker(res.getMarker()))).getParameters());
		
		for(Parameter t:lst)
		{			
			// This column order fixes the indexes used elsewhere, counted from 1: 1 name, 2 value,
			// 3 modifiable ("true" or "false"), 5 apply type, 6 description.
			paramsTable.AddRow(
					t.getParameterName(),
					Util.NullWrapper(t.getParameterValue()),
					t.isModifiable().toString(),
					t.getSource(),
					t.getApplyType(),
					t.getDescription());
		}	
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// Android builds a dialog once per id and reuses it, so this hook re-reads the checked row
		// each time the editor opens; the caption shows the row's description.
		if(id==R.layout.rds_param_edit){
			((TextView)dialog.findViewById(R.id.ec2PanelCaption)).setText(paramsTable.getChecked(6));
			String value = paramsTable.getChecked(2);
			// A value shown as "-" is treated as no value, so the edit field starts empty rather
			// than holding the dash.
			if ( value.equals("-")) value ="";
			((EditText)dialog.findViewById(R.id.editName)).setText(value);
			// Immediate apply is offered only when the row's apply type is "dynamic"; for other
			// parameters the checkbox is hidden.
			dialog.findViewById(R.id.instantApply).setVisibility(paramsTable.getChecked(5).equals("dynamic")?View.VISIBLE:View.GONE);
		}
	}

@Override	
	public Dialog onCreateDialog(int id) 
	{
		// Any id other than the parameter editor leaves this null.
		AlertDialog alertDialog=null;
		AlertDialog.Builder builder= new AlertDialog.Builder(this);

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}			
		});
		if(id==R.layout.rds_param_edit)
		{				

			LayoutInflater inflater = (LayoutInflater) getSystemService(
	          Context.LAYOUT_INFLATER_SERVICE);
			final View layout=inflater.inflate(id, null);
			builder.setView(layout);
						
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EditText ed=(EditText)layout.findViewById(R.id.editName);
					CheckBox cb=(CheckBox) layout.findViewById(R.id.instantApply);
				try{
					AmazonRDSClient client=AWSAndroidDemo.clientManager.rds();
					List<Parameter> lst = new LinkedList<Parameter>();
					Parameter p = new Parameter();
					// Visibility is checked too, because a box ticked for a dynamic parameter
					// stays ticked when the dialog is reused for a static one, where it is hidden;
					// such a change falls back to "pending-reboot".
					if( cb.isChecked() && cb.getVisibility()==View.VISIBLE)
						p.setApplyMethod("immediate");
					else 
						p.setApplyMethod("pending-reboot");
					p.setParameterName(paramsTable.getChecked(1));
					p.setParameterValue(ed.getEditableText().toString());
					lst.add(p);
				    // The field must be qualified because the method's parameter named id, a
				    // layout id, shadows the group name.
				    client.modifyDBParameterGroup(new ModifyDBParameterGroupRequest(EditPGroupActivity.this.id, lst));


					updateDataInstances();
					dialog.dismiss();
				} 
				catch (Exception e) 
				{
					// On failure only the message is shown; the list is not refreshed.
					Toast.makeText(EditPGroupActivity.this, "Error modifying parameter "+e.getMessage(), Toast.LENGTH_LONG).show();
				}
				
			}
		}
			);
			alertDialog=builder.create();
		}
		return alertDialog;
	}
	

	

	protected void updateUI() {
		Table.CheckBoxListener tc=new Table.CheckBoxListener();
		tc.enableOnOne.add(findViewById(R.id.rds_pgroup_modify_button));
		
		// This listener narrows the one-row rule set above: with exactly one row checked, Modify
		// is enabled only when that row's modifiable column reads "true".
		tc.onOneChanged=new Table.CheckBoxListener.onOneSelectionChanged() {			
			public void Action(TableRow tr,int count) {
					if(tr!=null && count==1){
					String modifiable=paramsTable.getChecked(tr, 3);
					findViewById(R.id.rds_pgroup_modify_button).setEnabled(modifiable.equals("true"));
					}
			}
		};		
		tc.initState();
		paramsTable.tcheck=tc;
		paramsTable.UpdateUI();
	}
	
	

	

	
	
}
