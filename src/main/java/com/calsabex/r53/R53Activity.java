/*
 * Lists the account's Route 53 hosted zones in a checkbox table and lets the user create, delete,
 * inspect or open one. On each resume the buttons are wired, the table is rebuilt, and
 * updateDataInstances is called. updateData adds one row per zone (name, id, comment), and
 * updateUI ties the delete, edit and details buttons to the checkbox state. Create and delete go
 * through dialogs from onCreateDialog. Delete runs onOkTableAction over every checked row and then
 * reloads the list.
 */
package com.calsabex.r53;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.amazonaws.services.route53.AmazonRoute53Client;
import com.amazonaws.services.route53.model.CreateHostedZoneRequest;
import com.amazonaws.services.route53.model.DeleteHostedZoneRequest;
import com.amazonaws.services.route53.model.HostedZone;
import com.amazonaws.services.route53.model.HostedZoneConfig;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.UUID;

public class R53Activity extends AbstractPaneActivity {
	
	Table domainTable;

	@Override
	public void onResume() {
		super.onResume();
		wireButtons();
        // A new Table is made on every resume, before updateDataInstances, so updateData adds rows
        // to a fresh table rather than to the previous one.
        domainTable = new Table(this, R.id.domainsTableLayout);
		updateDataInstances();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.r53activity);
	}	
	
	@Override
	protected void updateData() {
		AmazonRoute53Client client = AWSAndroidDemo.clientManager.r53();
		for(HostedZone z : client.listHostedZones().getHostedZones()) {
			String name = z.getName();
			// The API returns ids with a path prefix, so "/hostedzone/Z123" becomes "Z123"; this
			// short form is the one later passed to DeleteHostedZoneRequest and to
			// R53InfoActivity.
			String id = z.getId().replace("/hostedzone/", "");
			String comment = Util.NullWrapper(z.getConfig().getComment());
			domainTable.AddRow(name, id, comment);
		}
	}

	@Override
	protected void updateUI() {
		// These three buttons act on exactly one zone, so they are registered as enableOnOne on
		// the listener; the listener is attached to the table before it redraws.
		Table.CheckBoxListener tc=new Table.CheckBoxListener();
		tc.enableOnOne.add(findViewById(R.id.r53_hz_delete_button));
		tc.enableOnOne.add(findViewById(R.id.r53_hz_edit_button));
		tc.enableOnOne.add(findViewById(R.id.r53_hz_details_button));
		tc.initState();
		domainTable.tcheck=tc;
		domainTable.UpdateUI();
	}

	@Override
	protected void wireButtons() {
		findViewById(R.id.r53_hz_create_button).setOnClickListener(new Util.OnClickDialogAction(this, R.layout.r53_hz_create));
		findViewById(R.id.r53_hz_delete_button).setOnClickListener(new AbstractActivity.OnClickConfirmAction("delete hosted zone", new onOkTableAction(R.id.domainsTableLayout) {
				@Override void elAction(TableRow tr)
				{
					errorDescription = "Error deleting hosted zone";
					// Column index 2 holds the id, the second value given to AddRow in updateData;
					// index 1 holds the name.
					client.deleteHostedZone(new DeleteHostedZoneRequest(domainTable.getChecked(tr, 2)));
				}}));
		findViewById(R.id.r53_hz_edit_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle b=new Bundle();
				// The id and name are read from the checked row, and RecordSetsActivity receives
				// them as extras "id" and "name".
				b.putString("id", domainTable.getChecked(2));
				b.putString("name", domainTable.getChecked(1));
				try {
					Intent intent = new Intent(R53Activity.this, RecordSetsActivity.class);
					intent.putExtras(b);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(R53Activity.this, "Connection error "+e.getMessage(),
							Toast.LENGTH_LONG).show();
				};
			}
		});
		findViewById(R.id.r53_hz_details_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			Bundle b=new Bundle();
			// Only the id is passed; R53InfoActivity uses it to fetch the zone.
			b.putString("id", domainTable.getChecked(2));
			try {
				Intent intent = new Intent(R53Activity.this, R53InfoActivity.class);
				intent.putExtras(b);
				startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(R53Activity.this, "Connection error "+e.getMessage(),
							Toast.LENGTH_LONG).show();
				};
			}
		});		
		wireUI(0,"Amazon R53");
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Default Cancel for every dialog; the confirm case replaces it with one that also clears
		// the pending action.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}});
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Any id other than the two layouts below leaves dialog null and returns it.
		switch(id) {
		case R.layout.confirm:
			View layout = inflater.inflate(id, null);
			builder.setView(layout);
			builder.setTitle("Are you sure you want to "+unconfirmedDescr+"?");
			// The description is cleared once it is in the title, so the next confirmation must
			// set it again.
			unconfirmedDescr=null;
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Runs the action that the confirm click stored, such as the onOkTableAction
					// for delete, and then drops it.
					unconfirmed.Action();
					unconfirmed=null;
				}});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					unconfirmed=null;
					dialog.dismiss();
				}});
			dialog = builder.create();
			break;
		case R.layout.r53_hz_create: {
			final View l = layout = inflater.inflate(id, null);
			builder.setView(layout);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AmazonRoute53Client client = AWSAndroidDemo.clientManager.r53();
					EditText ed=(EditText)l.findViewById(R.id.editName);
					EditText edc=(EditText)l.findViewById(R.id.editComment);
					// On success the list is reloaded so the new zone appears; on failure a toast
					// shows the error message.
					try {
						// Each request gets a caller reference of its own, which Route 53 requires
						// even when a name is used again (e.g. after its zone was deleted).
						CreateHostedZoneRequest req = new CreateHostedZoneRequest(ed.getText().toString(), UUID.randomUUID().toString());
						HostedZoneConfig hzc = new HostedZoneConfig().withComment(edc.getText().toString());
						req.withHostedZoneConfig(hzc);
						client.createHostedZone(req);
						updateDataInstances();
						dialog.dismiss();
					} catch (Exception e) {
						Toast.makeText(R53Activity.this, "Error creating hosted zone "+e.getMessage(),
								Toast.LENGTH_LONG).show();
					};
				}});
			dialog = builder.create();
			};
			break;
		}
		return dialog;
	}
	
	/**
	 * The Action method fetches a client and walks the rows of the TableLayout with the given id.
	 * It calls elAction on each checked row and reloads the list once at the end. Subclasses set
	 * errorDescription inside elAction, before the call that may throw.
	 */
	abstract class onOkTableAction implements Util.onOkAction
	{
		AmazonRoute53Client client=null;
		int id=0;
		String errorDescription = null;
		onOkTableAction(int _id)
		{
			id=_id;
		}
		public void Action()
		{
			client=AWSAndroidDemo.clientManager.r53();
			TableLayout tab=(TableLayout) findViewById(id);
	        // The loop starts at child 1, so row 0 is never acted on even if checked.
	        for (int i = 1; i < tab.getChildCount(); i++) {
				TableRow tr = (TableRow) tab.getChildAt(i);
				if (domainTable.isChecked(tr)) {
					try {
						elAction(tr);
					} catch (Exception e) {
						// A failing row shows a toast only when errorDescription is set. The loop
						// then continues with the remaining rows.
						if (errorDescription!=null)
							Toast.makeText(R53Activity.this, errorDescription+": "+e.getMessage(), Toast.LENGTH_LONG).show();
					};
				}
	        } 
	        updateDataInstances(); 

		}
		abstract void elAction(TableRow tr);
	}
}
