/*
 * RDS console screen with five panes: instances, snapshots, security groups, parameter groups and
 * events, each a fragment bound to a pane view id. onResume points the shared RDS client at the
 * selected region and, when a rebuild is needed, creates the fragments, wires the reload button
 * and loads data. Confirmed actions use the inherited fields unconfirmedDescr and unconfirmed,
 * which must be set before the confirm dialog is built. onOkTableAction runs an action on each
 * checked row of a table and then reloads.
 */
package com.calsabex.rds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.amazonaws.services.rds.AmazonRDSClient;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

public class RDSActivity extends AbstractPaneActivity {
	// The instances pane's table, where a snapshot taken from that pane finds its instance.
	Table instancesTable;
	@Override
	public void onResume() {
		super.onResume();
		if (Util.globalregionname != null){
			// For example, region "eu-west-1" gives "rds.eu-west-1.amazonaws.com". A null region
			// keeps the client's current endpoint, and the endpoint is set before any data load.
			AWSAndroidDemo.clientManager.rds().setEndpoint("rds."+Util.globalregionname+".amazonaws.com");
		}
		// Fragments are added only when the base class asks for a rebuild, and otherwise this
		// method changes nothing further.
		if (this.needRebuildOnRestore()){
			this.fragments.add(new DBInstanceFragment( this, R.id.sdb_instances_pane));
			this.fragments.add(new DBSnapshotFragment( this, R.id.sdb_snapshots_pane));
			this.fragments.add(new DBSGroupFragment( this, R.id.sdb_sgroups_pane));
			this.fragments.add(new DBPGroupFragment( this, R.id.sdb_pgroups_pane));
			this.fragments.add(new EventFragment( this, R.id.sdb_events_pane));
			wireButtons();
			updateDataInstances();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.rds_activity);
	}
	@Override
	public void wireButtons(){
		wireUI(R.id.sdb_service_spinner,"Amazon RDS");
		Button reloadButton = (Button) findViewById(R.id.sdb_reload_button);
		reloadButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						updateDataInstances();
					}
				}
		);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids the base class handles are returned from there, and only a null result is built
		// here.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog==null){
			AlertDialog.Builder builder = new AlertDialog.Builder( this);
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Only the confirm layout has a case here, so any other id returns null.
			switch (id) {
			case R.layout.confirm:
				View layout = inflater.inflate(id, null);
				builder.setView(layout);
				builder.setTitle("Are you sure you want to "+unconfirmedDescr+"?");
				// The description is cleared once it has gone into the title.
				unconfirmedDescr = null;
				builder.setPositiveButton("Ok", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								unconfirmed.Action();
								// Cleared after running, so the same action is not kept for later.
								unconfirmed=null;
							}
						});
				builder.setNegativeButton("Cancel", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Cancel drops the pending action without running it.
								unconfirmed=null;
								dialog.dismiss();
							}
						});
				dialog = builder.create();
				break;
			}		}
		return dialog;
	}

	/**
	 * Subclasses supply elAction for a single row. id is the TableLayout's view id, and table
	 * tracks the checked state. A non-null errorDescription turns row failures into a toast, and a
	 * null one drops them silently.
	 */
	abstract class onOkTableAction implements Util.onOkAction {
		AmazonRDSClient client = null;
		int id = 0;
		String errorDescription = null;
		Table table;
		onOkTableAction(int _id,Table _tab){
			id = _id;
			table = _tab;
		}
		public void Action(){
			// The client is fetched when the action runs, so elAction can use it.
			client = AWSAndroidDemo.clientManager.rds();
			// The layout holds the rows; table is the model that tracks the checked state.
			TableLayout tab = (TableLayout) findViewById(id);
			// Starts at child 1, so the first child row is never acted on.
			for (int i = 1; i<tab.getChildCount(); i++) {
				TableRow tr = (TableRow)tab.getChildAt(i);
				if (table.isChecked(tr)){
					// Each row is tried on its own, so with three checked rows the second can fail
					// and the third still runs.
					try{elAction(tr);}
					catch (Exception e) {
						if (errorDescription !=null ){
							Toast.makeText( RDSActivity.this
									, errorDescription+": "+e.getMessage()
									,Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			// The reload happens once, after every checked row, whether or not some of them
			// failed.
			updateDataInstances();
		}
		abstract void elAction(TableRow tr);		
	}
}
