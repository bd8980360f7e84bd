/*
 * Runs the RDS snapshots pane: it lists snapshots in a sortable table, wires the create, delete,
 * restore and view buttons, and builds and fills the create and restore dialogs. onCreateDialog
 * builds each dialog with Cancel and Ok handlers, and onPrepareDialog fills its spinners from live
 * RDS calls, so the Ok handlers read values prepared there. Both dialogs, and both Ok handlers,
 * choose their mode by whether the snapshots pane is visible. With the pane visible, restore
 * rebuilds an instance from the checked snapshot; with it hidden, the same dialog creates a new
 * instance from engine, version and license choices. The engine_versions map carries versions from
 * prepare into the engine spinner's listener.
 */
package com.calsabex.rds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.AvailabilityZone;
import com.amazonaws.services.rds.model.CreateDBInstanceRequest;
import com.amazonaws.services.rds.model.CreateDBSnapshotRequest;
import com.amazonaws.services.rds.model.DBEngineVersion;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.rds.model.DBParameterGroup;
import com.amazonaws.services.rds.model.DBSecurityGroup;
import com.amazonaws.services.rds.model.DBSnapshot;
import com.amazonaws.services.rds.model.DeleteDBSnapshotRequest;
import com.amazonaws.services.rds.model.DescribeDBSnapshotsRequest;
import com.amazonaws.services.rds.model.DescribeDBSnapshotsResult;
import com.amazonaws.services.rds.model.DescribeOrderableDBInstanceOptionsRequest;
import com.amazonaws.services.rds.model.OrderableDBInstanceOption;
import com.amazonaws.services.rds.model.RestoreDBInstanceFromDBSnapshotRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBSnapshotFragment extends AbstractPaneActivity.Fragment {

	/**
	 * Typed view of the owning activity, giving access to unconfirmed, instancesTable and
	 * updateDataInstances.
	 */
	private RDSActivity act;
	private Table snapshotsTable;
	/**
	 * Engine name to its set of versions, filled by onPrepareDialog in instance-creation mode and
	 * read when an engine is picked; existing sets are only added to, never cleared.
	 */
	Map<String, Set<String>> engine_versions = new HashMap<String, Set<String>>();
	
	public DBSnapshotFragment(AbstractPaneActivity activity, int paneId) {
		// Qualified superclass constructor call, needed because Fragment is an inner class of
		// AbstractPaneActivity and needs an explicit enclosing instance.
		activity.super(activity, paneId);
	
		act = (RDSActivity) activity;
		
		ToggleButton b = (ToggleButton) act.findViewById(R.id.sdb_snapshots_button);
		b.setOnClickListener(activity.new OnPaneSelectListener(b, R.id.sdb_snapshots_pane));
		
		// Init table view
		snapshotsTable = new Table(act, R.id.snapshotTableLayout, // where to add rows 
				new Pair<Integer, Table.SortingType>(4, Table.SortingType.INT), // size 
				new Pair<Integer, Table.SortingType>(6, Table.SortingType.DATE) // Created
		);
	}

	@Override
	public void UpdateModel() {
		AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();
		List<DBSnapshot> lst =  client.describeDBSnapshots().getDBSnapshots();
		for (DBSnapshot s : lst) {
			// The six values become columns 1 to 6; column 1, the snapshot id, is what
			// getChecked(…, 1) reads back. Column 4 is size, e.g. 20 becomes "20Gb", and column 6
			// is the creation time or "-" when none is reported.
			snapshotsTable.AddRow(
				s.getDBSnapshotIdentifier(), 
				s.getDBInstanceIdentifier(), 
				s.getStatus(), 
				s.getAllocatedStorage() + "Gb",
				s.getAvailabilityZone(),
				s.getSnapshotCreateTime()!=null ? s.getSnapshotCreateTime().toGMTString() : "-"
			);
		}
	}

	@Override
	public void InitUI() {
		act .findViewById(R.id.sdb_snapshot_create_button)
			.setOnClickListener(new Util.OnClickDialogAction(act, R.layout.rds_snapshot_create));

		// Delete does no work here: it stores a description and a table action in the activity and
		// shows the shared confirm dialog, which is expected to run the action after confirmation.
		act .findViewById(R.id.sdb_snapshot_delete_button)
			.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
					act.unconfirmedDescr = "delete snapshot";
					act.unconfirmed = act.new onOkTableAction(R.id.snapshotTableLayout, snapshotsTable) {
					
					@Override
					@SuppressWarnings("boxing")
					void elAction(TableRow tr) {
						// Set before the call so the text is already in place if deleteDBSnapshot
						// throws.
						errorDescription = "Error deleting snapshot";
						// Column 1 of the given row is the snapshot identifier.
						String id = snapshotsTable.getChecked(tr, 1);
						client.deleteDBSnapshot(new DeleteDBSnapshotRequest(id));
					}
				};
				
				act.showDialog(R.layout.confirm);
			}
		});
		
		act .findViewById(R.id.sdb_snapshot_restore_button)
			.setOnClickListener(new Util.OnClickDialogAction(act, R.layout.rds_snapshot_restore));
		
		act .findViewById(R.id.sdb_snapshot_view_button)
			.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent(act, InfoActivity.class);
				// InfoActivity receives the snapshot id of the checked row under the extra key
				// "id".
				intent.putExtra("id", snapshotsTable.getChecked(1));
				act.startActivity(intent);
			}
		});		
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		if (id == R.layout.rds_snapshot_create) {
			// Offers every instance id for a new snapshot; tableRow1, which holds this chooser,
			// copies the snapshots pane's visibility, so it shows only when the dialog comes from
			// that pane and the Ok handler then reads the spinner instead of instancesTable.
			List<String> instanceIds = new ArrayList<String>();
			AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();
			List<DBInstance> lst = client.describeDBInstances().getDBInstances();
			for (DBInstance i : lst) {
				instanceIds.add(i.getDBInstanceIdentifier());
			}
			Spinner s = (Spinner) ((AlertDialog) dialog).findViewById(R.id.spinnerInstance);					
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, R.layout.spinner_item, instanceIds);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapter);	
	
			((AlertDialog) dialog).findViewById(R.id.tableRow1).setVisibility(
					act.findViewById(R.id.sdb_snapshots_pane).getVisibility()
					);
		}

		if (id == R.layout.rds_snapshot_restore) {
			String ids;
			String engine = null;
			AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();

			// Restore mode: look up the checked snapshot to learn its engine, which later limits
			// the orderable options; a "mysql" snapshot gets port 3306 prefilled.
			if (act.findViewById(R.id.sdb_snapshots_pane).getVisibility() == View.VISIBLE) {		
				ids = snapshotsTable.getChecked(1);
				DescribeDBSnapshotsResult res = client.describeDBSnapshots(new DescribeDBSnapshotsRequest().withDBSnapshotIdentifier(ids));			
				DBSnapshot ds = res.getDBSnapshots().get(0);
				if (ds.getEngine().equals("mysql"))
					((EditText)((AlertDialog)dialog).findViewById(R.id.editPort)).setText("3306");
				engine = ds.getEngine();
			}
			else  {
				// Creation mode: the first listed engine is the default used for the initial
				// version spinner and the option query below.
				List<DBEngineVersion> engs = client.describeDBEngineVersions().getDBEngineVersions();
				engine = engs.get(0).getEngine();
				Set<String> eng = new HashSet<String>();
				// Example: (mysql, v1), (mysql, v2), (e2, v1) gives engines {mysql, e2} and
				// engine_versions mysql → {v1, v2}, e2 → {v1}.
				for (DBEngineVersion ev : engs) {
					eng.add(ev.getEngine());
					Set<String> versions = engine_versions.get(ev.getEngine());
					// Get-or-create; the put stores a new set and simply re-stores an existing
					// one.
					if (versions == null) versions = new HashSet<String>(); 
					versions.add(ev.getEngineVersion());
					engine_versions.put(ev.getEngine(), versions);
				}
				// Copied from a HashSet, so spinner order follows hash order, not any sort.
				List<String> englst = new LinkedList<String>(eng);
				final Spinner se = (Spinner) ((AlertDialog) dialog).findViewById(R.id.spinnerEngine);					
				ArrayAdapter<String> adapteren = new ArrayAdapter<String>(act, R.layout.spinner_item, englst);
				adapteren.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				se.setAdapter(adapteren);	
				
				final Spinner sev = (Spinner) ((AlertDialog) dialog).findViewById(R.id.spinnerVersion);					
				// Picking an engine rebuilds the version, license and parameter-group spinners for
				// that engine; every engine in the spinner has a map entry, since both come from
				// the same loop.
				se.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view, int position,  long rowId) {
						String eng = se.getSelectedItem().toString();
						ArrayAdapter<String> adapterev = new ArrayAdapter<String>(act, R.layout.spinner_item, new ArrayList(engine_versions.get(eng)));
						adapterev.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sev.setAdapter(adapterev);
									
						AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();

						List<OrderableDBInstanceOption> options = new LinkedList<OrderableDBInstanceOption>();
						// If the call fails, the error is shown, options stays empty and the license
						// spinner is left with no items.
						try {
							DescribeOrderableDBInstanceOptionsRequest desreq = new DescribeOrderableDBInstanceOptionsRequest();
							desreq.withEngine(eng);
							options = client.describeOrderableDBInstanceOptions(desreq).getOrderableDBInstanceOptions();
						} catch (Exception e) {
							Toast.makeText(act, "Error listing license models. " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
						Set<String> lic = new HashSet<String>();
						// License models are deduplicated across all orderable options of the
						// engine.
						for (OrderableDBInstanceOption option : options) lic.add(option.getLicenseModel());
						List<String> liclst = new LinkedList<String>(lic);
						Spinner sl = (Spinner) ((AlertDialog) dialog).findViewById(R.id.spinnerLicense);					
						ArrayAdapter<String> adapterlic = new ArrayAdapter<String>(act, R.layout.spinner_item, liclst);
						adapterlic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sl.setAdapter(adapterlic);	
						
						List<DBParameterGroup> lstpg = new LinkedList<DBParameterGroup>();
						try {
							// A failure here is ignored, leaving only the "-" entry.
							lstpg = client.describeDBParameterGroups().getDBParameterGroups();
						} catch (Exception e) {}
						List<String> pg = new ArrayList<String>();
						// "-" stands for no parameter group; the Ok handler skips setting one when
						// it is selected.
						pg.add("-");
						// Keeps groups whose family contains the engine name, e.g. family
						// "mysql5.1" matches engine "mysql".
						for (DBParameterGroup group : lstpg) 
							if (group.getDBParameterGroupFamily().contains(eng)) pg.add(group.getDBParameterGroupName());
						
						Spinner spg = (Spinner) ((AlertDialog) dialog).findViewById(R.id.spinnerPGroup);					
						ArrayAdapter<String> adapterpg = new ArrayAdapter<String>(act, R.layout.spinner_item, pg);
						adapterpg.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spg.setAdapter(adapterpg);						
			
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				// Shows versions of the default engine before any selection event fills the
				// spinner again.
				ArrayAdapter<String> adapterev = new ArrayAdapter<String>(act, R.layout.spinner_item, new ArrayList(engine_versions.get(engine)));
				adapterev.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sev.setAdapter(adapterev);			
			}

						
			DescribeOrderableDBInstanceOptionsRequest desreq = new DescribeOrderableDBInstanceOptionsRequest();
			if (engine != null) desreq.withEngine(engine);
			// Runs in both modes; with engine null the request has no engine filter.
			List<OrderableDBInstanceOption> options =  client.describeOrderableDBInstanceOptions(desreq).getOrderableDBInstanceOptions();
			List<String> az = new ArrayList<String>();
			List<String> cl = new ArrayList<String>();
			List<String> sg = new ArrayList<String>();
			String firstVersion = null;
			// Classes come only from options with the first option's version: (v1, small), (v1,
			// large), (v2, small) gives [small, large].
			for (OrderableDBInstanceOption op : options) {
				if (firstVersion == null) firstVersion = op.getEngineVersion();
				
				if (firstVersion.equals(op.getEngineVersion())) {
					cl.add(op.getDBInstanceClass());
				}
				// Zones are taken from the first option that lists any; later options are skipped
				// once the list is non-empty.
				if (az.isEmpty()) 
					for (AvailabilityZone zone : op.getAvailabilityZones())			
						 az.add(zone.getName());
			}
			
			Spinner saz = (Spinner) ((AlertDialog) dialog).findViewById(R.id.spinnerAZ);					
			ArrayAdapter<String> adapteraz = new ArrayAdapter<String>(act, R.layout.spinner_item, az);
			adapteraz.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			saz.setAdapter(adapteraz);	

			Spinner s = (Spinner) ((AlertDialog) dialog).findViewById(R.id.spinnerClass);					
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, R.layout.spinner_item, cl);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapter);					

			// Every security group is offered, whatever the engine.
			List<DBSecurityGroup> lstsg = client.describeDBSecurityGroups().getDBSecurityGroups();
			for (DBSecurityGroup si : lstsg) 
				sg.add(si.getDBSecurityGroupName());
			Spinner ssg = (Spinner) ((AlertDialog) dialog).findViewById(R.id.spinnerSGroup);					
			ArrayAdapter<String> adaptersg = new ArrayAdapter<String>(act, R.layout.spinner_item, sg);
			adaptersg.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ssg.setAdapter(adaptersg);
			
			// Inverted: the listed rows, which hold the creation-only fields, show when the
			// snapshots pane is hidden and hide when restoring from a snapshot.
			int visibility =  act.findViewById(R.id.sdb_snapshots_pane).getVisibility();
			visibility = visibility == View.VISIBLE ? View.GONE : View.VISIBLE;
			((AlertDialog) dialog).findViewById(R.id.tableRow1).setVisibility(visibility);
			((AlertDialog) dialog).findViewById(R.id.tableRow2).setVisibility(visibility);
			((AlertDialog) dialog).findViewById(R.id.tableRow3).setVisibility(visibility);
			((AlertDialog) dialog).findViewById(R.id.tableRow4).setVisibility(visibility);
			((AlertDialog) dialog).findViewById(R.id.tableRow5).setVisibility(visibility);
			((AlertDialog) dialog).findViewById(R.id.tableRow6).setVisibility(visibility);
			((AlertDialog) dialog).findViewById(R.id.tableRow7).setVisibility(visibility);
			((AlertDialog) dialog).findViewById(R.id.tableRow13).setVisibility(visibility);
			((AlertDialog) dialog).findViewById(R.id.tableRow14).setVisibility(visibility);
		}		
		
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Stays null for any id other than the two dialog layouts.
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});		
		if (id == R.layout.rds_snapshot_create) {
			final LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // Kept final so the Ok handler reads the same inflated views that onPrepareDialog
		    // fills through the dialog.
		    final View layout = inflater.inflate(id, null);
			
			builder.setView(layout);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					EditText ed = (EditText) layout.findViewById(R.id.editName);
					Spinner s = (Spinner) layout.findViewById(R.id.spinnerInstance);
					try {
						AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();
						String insid;
						// With the snapshots pane hidden, the instance id is column 1 of the
						// checked instance row. Otherwise it comes from the spinner, whose row is
						// shown only in that case.
						if (act.findViewById(R.id.sdb_snapshots_pane).getVisibility() != View.VISIBLE)	insid = act.instancesTable.getChecked(1);
						else insid = s.getSelectedItem().toString();
								
						// Arguments are the new snapshot id from the name field, then the source
						// instance id.
						client.createDBSnapshot(new CreateDBSnapshotRequest(ed.getEditableText().toString(), insid));
						// Dismiss comes after both calls, so on an error the dialog stays open
						// with a toast.
						act.updateDataInstances();
						dialog.dismiss();
					} catch (Exception e) {
						Toast.makeText(act, "Error creating snapshot. " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
			dialog = builder.create();
		}
		if (id == R.layout.rds_snapshot_restore) {
			final LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    final View layout = inflater.inflate(id, null);
			
			builder.setView(layout);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EditText edport = (EditText) layout.findViewById(R.id.editPort);		
					EditText edname = (EditText) layout.findViewById(R.id.editName);		
					Spinner saz = (Spinner) layout.findViewById(R.id.spinnerAZ);
					Spinner scl = (Spinner) layout.findViewById(R.id.spinnerClass);
					ToggleButton taz = (ToggleButton) layout.findViewById(R.id.toggleAZ);
					ToggleButton tup = (ToggleButton) layout.findViewById(R.id.toggleUpgrade);
					// Same pane-visibility test as onPrepareDialog, so the branch matches the rows
					// that were shown.
					if (act.findViewById(R.id.sdb_snapshots_pane).getVisibility() == View.VISIBLE) {
						// restore from snapshot
						RestoreDBInstanceFromDBSnapshotRequest req = new RestoreDBInstanceFromDBSnapshotRequest();
						// Integer.decode reads "3306" as 3306, but a leading 0 means octal
						// ("03306" gives 1734) and "0x" means hex.
						req.setPort(Integer.decode(edport.getEditableText().toString()));
						req.setDBInstanceClass(scl.getSelectedItem().toString());
						req.setDBInstanceIdentifier(edname.getEditableText().toString());	
						req.setAutoMinorVersionUpgrade(tup.isChecked());
						req.setMultiAZ(taz.isChecked());
						// A single zone is sent only when Multi-AZ is off.
						if (!taz.isChecked()) req.setAvailabilityZone(saz.getSelectedItem().toString());
		
						try {				
							AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();

							// The snapshot is described again to copy its engine and license model
							// into the request.
							String ids = snapshotsTable.getChecked(1);
							DescribeDBSnapshotsResult res = client.describeDBSnapshots(new DescribeDBSnapshotsRequest().withDBSnapshotIdentifier(ids));			
							DBSnapshot ds = res.getDBSnapshots().get(0);
							req.setDBSnapshotIdentifier(ids);
							req.setEngine(ds.getEngine());
							req.setLicenseModel(ds.getLicenseModel());
							
							client.restoreDBInstanceFromDBSnapshot(req);
							dialog.dismiss();
						} catch (Exception e) {
							Toast.makeText(act, "Error restoring snapshot. " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					} else {
						// Creation mode: every field comes from the dialog, including the rows
						// shown only in this mode.
						Spinner sen = (Spinner) layout.findViewById(R.id.spinnerEngine);
						Spinner sev = (Spinner) layout.findViewById(R.id.spinnerVersion);
						Spinner ssg = (Spinner) layout.findViewById(R.id.spinnerSGroup);
						Spinner spg = (Spinner) layout.findViewById(R.id.spinnerPGroup);
						Spinner sl = (Spinner) layout.findViewById(R.id.spinnerLicense);
						EditText edsize = (EditText) layout.findViewById(R.id.editSize);
						EditText eduname = (EditText) layout.findViewById(R.id.editUName);
						EditText edupass = (EditText) layout.findViewById(R.id.editUPass);
						EditText eddname = (EditText) layout.findViewById(R.id.editDName);
						try {				
							AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();
	
							CreateDBInstanceRequest req = new CreateDBInstanceRequest();
							req.setDBInstanceIdentifier(edname.getEditableText().toString());
							// Storage size is decoded under the same rules as the port.
							req.setAllocatedStorage(Integer.decode(edsize.getEditableText().toString()));
							req.setMasterUsername(eduname.getEditableText().toString());
							req.setMasterUserPassword(edupass.getEditableText().toString());
							req.setDBName(eddname.getEditableText().toString());
							req.setEngine(sen.getSelectedItem().toString());
							req.setEngineVersion(sev.getSelectedItem().toString());
							req.setLicenseModel(sl.getSelectedItem().toString());
							req.setDBInstanceClass(scl.getSelectedItem().toString());
							req.setMultiAZ(taz.isChecked());
							req.setAutoMinorVersionUpgrade(tup.isChecked());
							req.setPort(Integer.decode(edport.getEditableText().toString()));
							if (!taz.isChecked()) req.setAvailabilityZone(saz.getSelectedItem().toString());
							if (!spg.getSelectedItem().toString().equals("-")) req.setDBParameterGroupName(spg.getSelectedItem().toString());
							
							// Only the one selected security group is sent.
							LinkedList<String> sgroups = new LinkedList<String>();
							sgroups.add(ssg.getSelectedItem().toString());
							req.setDBSecurityGroups(sgroups);
													
							client.createDBInstance(req);
							// Refreshes the activity's instance data before closing.
							act.updateDataInstances();
							dialog.dismiss();
						} catch (Exception e) {
							Toast.makeText(act, "Error restoring snapshot. " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
						
						
					}
				}
			});
	
			dialog = builder.create();		
		}		
		return dialog;
	}

	@Override
	public void UpdateUI() {
		// A new checkbox listener is built each time; delete, restore and view are put in its
		// enableOnOne list and given their initial state before the table takes the listener and
		// redraws.
		Table.CheckBoxListener tc = new Table.CheckBoxListener();
		tc.enableOnOne.add(act.findViewById(R.id.sdb_snapshot_delete_button));
		tc.enableOnOne.add(act.findViewById(R.id.sdb_snapshot_restore_button));
		tc.enableOnOne.add(act.findViewById(R.id.sdb_snapshot_view_button));
		tc.initState();
		snapshotsTable.tcheck = tc;
		snapshotsTable.UpdateUI();
	}
}
