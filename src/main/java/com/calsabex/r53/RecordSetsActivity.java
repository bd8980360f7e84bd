/*
 * Lists the record sets of one Route 53 hosted zone in a checkable table and lets the user create,
 * delete or edit them. onResume reads the zone id and name from the intent, builds the table and
 * refreshes. updateData fills both the table and the sets field, and aliasTarget later searches
 * that field, so lookups only see the latest listing. The editing flag links the edit button,
 * onPrepareDialog and the Ok handler. An edit sends a DELETE of the checked set and a CREATE of
 * the form's set in one change batch.
 */
package com.calsabex.r53;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.route53.AmazonRoute53Client;
import com.amazonaws.services.route53.model.AliasTarget;
import com.amazonaws.services.route53.model.Change;
import com.amazonaws.services.route53.model.ChangeBatch;
import com.amazonaws.services.route53.model.ChangeResourceRecordSetsRequest;
import com.amazonaws.services.route53.model.ListResourceRecordSetsRequest;
import com.amazonaws.services.route53.model.ResourceRecord;
import com.amazonaws.services.route53.model.ResourceRecordSet;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.ArrayList;
import java.util.List;

public class RecordSetsActivity extends AbstractActivity
{
/**
 * Hosted zone id from the intent; used in every list and change request and as the hosted zone of
 * new alias targets.
 */
private String id;
/**
 * Zone name from the intent; prefills the name field when the create dialog is first built.
 */
private String name;
private boolean editing=false;
private Table recordsTable;
/**
 * Record sets from the last listing, replaced whole by each updateData call.
 */
private List<ResourceRecordSet> sets=new ArrayList<ResourceRecordSet>();

/**
 * Spinner labels; the text before the first space is the type code, so "MX - Mail exchange" gives
 * "MX". Array order is the spinner position that onPrepareDialog selects.
 */
String[] recordTypes=
	{
	"A - IPv4 address",
	"CNAME - Canonical name",
	"MX - Mail exchange",
	"AAAA - IPv6 address",
	"TXT - Text",
	"PTR - Pointer",
	"SRV - Service locator",
	"SPF - Sender Policy Framework",
	"NS - Name server",
	"SOA - Start of authority",
	};

@Override
	public void onResume() 
	{
	super.onResume();
	// Expects the launching intent to carry extras holding "id" and "name".
	id=getIntent().getExtras().getString("id");
	name=getIntent().getExtras().getString("name");
	((TextView)findViewById(R.id.ec2PanelCaption)).setText("Hosted zone " + id + " record sets");
	wireButtons();
	// A new Table is bound to the layout on each resume.
	recordsTable=new Table(this,R.id.domainsTableLayout);
	updateDataInstances();
	}
/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState) 
	{
	super.onCreate(savedInstanceState,R.layout.r53_rs_activity);
	}

@Override
protected void updateData()
	{
	AmazonRoute53Client client=AWSAndroidDemo.clientManager.r53();
	sets=
		client.listResourceRecordSets(new ListResourceRecordSetsRequest(id)).getResourceRecordSets();

	for (ResourceRecordSet rs : sets)
		{
		String name=rs.getName();
		String type=rs.getType();
		// Each record is followed by a newline, so records "a" and "b" give "a\nb\n". Delete and
		// edit split this text back into records.
		String value="";
		for (ResourceRecord r : rs.getResourceRecords())
			value+=r.getValue()+"\n";
		// A null TTL or weight shows as "-", the marker that delete and edit test for before
		// parsing.
		String ttl=rs.getTTL()!=null ? rs.getTTL().toString() : "-";
		String weight=rs.getWeight()!=null ? rs.getWeight().toString() : "-";
		String sid=Util.NullWrapper(rs.getSetIdentifier());
		// Columns are later read back by getChecked as 1 to 6 in this order: name, type, value,
		// TTL, weight, set identifier.
		recordsTable.AddRow(name,type,value,ttl,weight,sid);
		}
	}

/**
 * The alias target of the listed set with that name, type and set identifier ("-" for none), or
 * null when that set is no alias.
 */
private AliasTarget aliasTarget(String name,String type,String sid)
	{
	// Returns the first match from the latest listing.
	for (ResourceRecordSet rs : sets)
		if (rs.getName().equals(name) && rs.getType().equals(type) && Util.NullWrapper(rs.getSetIdentifier()).equals(sid))
			return rs.getAliasTarget();
	return null;
	}

@Override
protected void wireButtons()
	{
	// The create button leaves editing false, so Ok sends only a CREATE.
	findViewById(R.id.r53_rs_create_button).
		setOnClickListener(new Util.OnClickDialogAction(this,R.layout.r53_rs_create));
	findViewById(R.id.r53_rs_delete_button).
		setOnClickListener(new OnClickConfirmAction("delete record set", 
		new onOkTableAction(R.id.domainsTableLayout)
		{
		void elAction(TableRow tr)
			{
			// Set first so that a failure in this row is reported by a toast naming the error.
			errorDescription="Error deleting record set";
			List<Change> changes=new ArrayList<Change>();
			// A DELETE has to describe the existing set, so it is rebuilt from the row's columns.
			ResourceRecordSet df=new ResourceRecordSet(
				recordsTable.getChecked(tr,1),
				recordsTable.getChecked(tr,2));
			// An alias set is matched by its alias target as listed, with no TTL or records.
			df.setAliasTarget(aliasTarget(df.getName(),df.getType(),recordsTable.getChecked(tr,6)));
			// Skipping the parse for alias sets keeps their "-" TTL away from new Long, which
			// would throw.
			if (df.getAliasTarget()==null) df.setTTL(new Long(recordsTable.getChecked(tr,4)));
			String records=recordsTable.getChecked(tr,3);
			ArrayList<ResourceRecord> lst=new ArrayList<ResourceRecord>();
			// The split drops the trailing empty piece, so "a\nb\n" gives two records. An empty
			// value gives one empty record, which is used only for non-alias sets.
			for(String r : records.split("[\\n]+"))
				lst.add(new ResourceRecord(r));
			if (df.getAliasTarget()==null) df.setResourceRecords(lst);
			String weight=recordsTable.getChecked(tr,5);
			// A weight or identifier of "-" means the set had none, so it is left unset.
			if (!weight.equals("-")) df.setWeight(new Long(weight));
			String sid=recordsTable.getChecked(tr,6);
			if (!sid.equals("-")) df.setSetIdentifier(sid);
			changes.add(new Change("DELETE",df));
			ChangeBatch batch=new ChangeBatch(changes);
			client.changeResourceRecordSets(new ChangeResourceRecordSetsRequest(RecordSetsActivity.this.id,batch));
			}
		}));
	findViewById(R.id.r53_rs_edit_button).setOnClickListener(
		new View.OnClickListener() 
			{
			@Override
			public void onClick(View v)
				{
				// Tells onPrepareDialog to fill the form from the checked row and the Ok handler
				// to prepend a DELETE; Cancel, the back key, Ok and errors clear it.
				editing=true;
				showDialog(R.layout.r53_rs_create);
				}
			});
	}

@Override
public void onPrepareDialog(int id, Dialog dialog)
	{
	// Only the edit button sets the flag, so create-mode dialogs are not filled from the table.
	if (editing)
		{
		EditText edn=((EditText)dialog.findViewById(R.id.editName));
		EditText edv=((EditText)dialog.findViewById(R.id.editValue));
		EditText edt=((EditText)dialog.findViewById(R.id.editTTL));
		EditText edw=((EditText)dialog.findViewById(R.id.editWeight));
		CheckBox chw=((CheckBox)dialog.findViewById(R.id.editWeightSet));
		EditText eds=((EditText)dialog.findViewById(R.id.editSID));
		Spinner se=(Spinner)dialog.findViewById(R.id.editType);
		
		// Selects the spinner entry whose type code equals column 2; if none matches, the
		// selection is unchanged.
		for (int i=0;i<recordTypes.length;i++)
			{
			String type=recordTypes[i].substring(0,recordTypes[i].indexOf(' '));
			if (type.equals(recordsTable.getChecked(2)))
				se.setSelection(i);
			}
		edn.setText(recordsTable.getChecked(1));
		edv.setText(recordsTable.getChecked(3));
		edt.setText(recordsTable.getChecked(4));
		String weight=recordsTable.getChecked(5);
		if (!weight.equals("-")) edw.setText(weight);
		String sid=recordsTable.getChecked(6);
		if (!sid.equals("-")) eds.setText(sid);
		// The weight checkbox follows whether a set identifier exists. Changing its state fires
		// its listener, which shows or hides the weight and identifier rows.
		chw.setChecked(!sid.equals("-"));
		// The alias checkbox is set the same way, which also switches the form between alias
		// target and TTL/value rows.
		AliasTarget at=aliasTarget(recordsTable.getChecked(1),recordsTable.getChecked(2),sid);
		((CheckBox)dialog.findViewById(R.id.editAlias)).setChecked(at!=null);
		if (at!=null) ((EditText)dialog.findViewById(R.id.editAliasTarget)).setText(at.getDNSName());
		}
	}

@Override
protected Dialog onCreateDialog(int id)
	{
	Dialog dialog=null;
	AlertDialog.Builder builder=new AlertDialog.Builder(this);
	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
		public void onClick(DialogInterface dialog, int which) 
			{
			editing=false;
			dialog.dismiss();
			}
		});
	// The back key cancels the dialog without Cancel: it ends edit mode too.
	builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
		public void onCancel(DialogInterface dialog) 
			{
			editing=false;
			}
		});
	LayoutInflater inflater=(LayoutInflater) 
		getSystemService(LAYOUT_INFLATER_SERVICE);
	// Only the confirm and create layouts build a dialog; any other id returns null.
	switch (id)
		{
		case R.layout.confirm:
			{
			View layout=inflater.inflate(id, null);
			builder.setView(layout);
			builder.setTitle("Are you sure you want to " + unconfirmedDescr + "?");
			unconfirmedDescr=null;
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				{
				public void onClick(DialogInterface dialog, int which) 
					{
					// Runs the pending confirmed action, then drops it.
					unconfirmed.Action();
					unconfirmed=null;
					}
				});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
				{
				public void onClick(DialogInterface dialog, int which) 
					{
					unconfirmed=null;
					dialog.dismiss();
					}
				});
			dialog=builder.create();
			break;
			}
		case R.layout.r53_rs_create:
			// Final so the listeners and the Ok handler below can reach the same inflated form.
			final View layout=inflater.inflate(id, null);
			builder.setView(layout);
			CheckBox alias=(CheckBox)layout.findViewById(R.id.editAlias);
			alias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
				// Checked shows the alias target row and hides rows 5 and 6; unchecked does the
				// reverse.
				public void onCheckedChanged(CompoundButton v,boolean state)
					{
					layout.findViewById(R.id.tableRow4).
						setVisibility(v.isChecked() ? View.VISIBLE : View.GONE);
					layout.findViewById(R.id.tableRow5).
						setVisibility(state ? View.GONE : View.VISIBLE);
					layout.findViewById(R.id.tableRow6).
						setVisibility(!state ? View.VISIBLE : View.GONE);
					}
				});
			CheckBox ws=(CheckBox)layout.findViewById(R.id.editWeightSet);
			ws.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
				public void onCheckedChanged(CompoundButton v,boolean state)
					{
					// Rows 8 and 9 are shown only while a weight is being set.
					layout.findViewById(R.id.tableRow8).
						setVisibility(state ? View.VISIBLE : View.GONE);
					layout.findViewById(R.id.tableRow9).
						setVisibility(!state ? View.GONE : View.VISIBLE);
					}
				});
			EditText edname=((EditText)layout.findViewById(R.id.editName));
			edname.setText(name);
			Spinner se=(Spinner)layout.findViewById(R.id.editType);
			ArrayAdapter<String> adapter=
				new ArrayAdapter<String>(this,R.layout.spinner_item, recordTypes);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			se.setAdapter(adapter);

			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				{
				public void onClick(DialogInterface dialog, int which) 
					{
					AmazonRoute53Client client=AWSAndroidDemo.clientManager.r53();
					EditText edn=((EditText)layout.findViewById(R.id.editName));
					EditText eda=((EditText)layout.findViewById(R.id.editAliasTarget));
					EditText edv=((EditText)layout.findViewById(R.id.editValue));
					EditText edt=((EditText)layout.findViewById(R.id.editTTL));
					
					try
						{
						List<Change> changes=new ArrayList<Change>();
					
						// In edit mode, the DELETE of the checked row's set is added before the
						// CREATE, so both go in one request.
						if (editing)
							{
							ResourceRecordSet df=new ResourceRecordSet(
								recordsTable.getChecked(1),
								recordsTable.getChecked(2));
							df.setAliasTarget(aliasTarget(df.getName(),df.getType(),recordsTable.getChecked(6)));
							if (df.getAliasTarget()==null) df.setTTL(new Long(recordsTable.getChecked(4)));
							String records=recordsTable.getChecked(3);
							ArrayList<ResourceRecord> lst=new ArrayList<ResourceRecord>();
							for(String r : records.split("[\\n]+"))
								lst.add(new ResourceRecord(r));
							if (df.getAliasTarget()==null) df.setResourceRecords(lst);
							String weight=recordsTable.getChecked(5);
							if (!weight.equals("-")) df.setWeight(new Long(weight));
							String sid=recordsTable.getChecked(6);
							if (!sid.equals("-")) df.setSetIdentifier(sid);
							changes.add(new Change("DELETE",df));
							}
						// Cleared before the form is parsed, so later failures still end edit
						// mode.
						editing=false;
						String type=se.getSelectedItem().toString();
						// Cuts the label down to its type code, e.g. "AAAA".
						type=type.substring(0,type.indexOf(' '));
						ResourceRecordSet cf=new ResourceRecordSet(
							edn.getEditableText().toString(),
							type);
						if (!alias.isChecked())
							{
							// An empty or non-numeric TTL throws here; the catch below reports it.
							cf.setTTL(new Long(edt.getEditableText().toString()));
							ArrayList<ResourceRecord> lst=new ArrayList<ResourceRecord>();
							for(String r : edv.getEditableText().toString().split("[\\n]+"))
								lst.add(new ResourceRecord(r));
							cf.setResourceRecords(lst);
							}
						else
							cf.setAliasTarget(new AliasTarget(
								RecordSetsActivity.this.id,eda.getEditableText().toString()));
						// Weight and identifier are sent only while the weight checkbox is ticked;
						// "-" still counts as absent.
						if (ws.isChecked())
							{
							String weight=((EditText)layout.findViewById(R.id.editWeight)).
								getEditableText().toString();
							if (!weight.equals("-")) cf.setWeight(new Long(weight));
							String sid=((EditText)layout.findViewById(R.id.editSID)).getEditableText().toString();
							if (!sid.equals("-")) cf.setSetIdentifier(sid);
							}

						changes.add(new Change("CREATE",cf));
						ChangeBatch batch=new ChangeBatch(changes);
						client.changeResourceRecordSets(new ChangeResourceRecordSetsRequest(RecordSetsActivity.this.id,batch));
						// The list is refreshed only after the change request returns without an
						// exception.
						updateDataInstances();
						dialog.dismiss();
						}
					catch (Exception e)
						{
						Toast.makeText(RecordSetsActivity.this,
							"Error creating record set " + e.getMessage(),
							Toast.LENGTH_LONG).show(); 
						editing=false;
						}
					}
				});
			dialog=builder.create();
			break;
		}
	return dialog;
	}

@Override
protected void updateUI()
	{
	// The delete and edit buttons are added to the listener's enableOnOne list before initState,
	// then the listener is attached to the table.
	Table.CheckBoxListener tc=new Table.CheckBoxListener();
	tc.enableOnOne.add(findViewById(R.id.r53_rs_delete_button));
	tc.enableOnOne.add(findViewById(R.id.r53_rs_edit_button));
	tc.initState();
	recordsTable.tcheck=tc;
	recordsTable.UpdateUI();
	}

/**
 * Runs elAction for each checked row of the table with the given layout id, then refreshes the
 * list once. Subclasses supply the per-row work and may set errorDescription.
 */
abstract class onOkTableAction implements Util.onOkAction
{
AmazonRoute53Client client=null;
int id=0;
onOkTableAction(int _id)
	{
	id=_id;
	}
String errorDescription=null;
public void Action()
	{
	// Fetched on each run so that elAction can use the field.
	client=AWSAndroidDemo.clientManager.r53();
	TableLayout tab=(TableLayout)RecordSetsActivity.this.findViewById(id);
	// Child 0 is skipped; data rows start at index 1.
	for (int i=1;i<tab.getChildCount();i++)
		{
		TableRow tr=(TableRow)tab.getChildAt(i);
		if (RecordSetsActivity.this.recordsTable.isChecked(tr))
			{
			// Each row has its own try, so one failing row does not stop the rest. When
			// errorDescription is null, the failure is dropped silently.
			try { elAction(tr); }
			catch (Exception e)
				{
				if (errorDescription!=null)
				Toast.makeText(RecordSetsActivity.this,
					errorDescription + ": " + e.getMessage(),
					Toast.LENGTH_LONG).show(); 
				}
			}
		}
	RecordSetsActivity.this.updateDataInstances();
	}
abstract void elAction(TableRow row);
}
}
