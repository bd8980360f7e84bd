/*
 * Lists EBS snapshots in a sortable table pane of EC2Activity and drives the snapshot actions from
 * it. UpdateModel builds a DescribeSnapshotsRequest from the filter spinner and the search text,
 * then adds one row per returned snapshot. InitUI fills the spinner and wires the buttons, with
 * each spinner change asking the activity to reload. UpdateUI installs a checkbox listener that
 * allows the row actions only for a single selection and further limits delete and permission
 * changes to snapshots whose owner id matches the user's own. The spinner labels set in InitUI
 * must equal the strings compared in UpdateModel, or a choice adds no restriction.
 */
package com.calsabex.ec2;

import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.amazonaws.services.ec2.model.DeleteSnapshotRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Snapshot;
import com.amazonaws.services.ec2.model.Tag;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.ArrayList;
import java.util.List;

final class SnapshotFragment extends EC2Activity.EC2Fragment {
    private final EC2Activity act;
    Table snapshotsTable;

    SnapshotFragment(EC2Activity activity) {
        activity.super(R.id.ec2_snapshot_pane);
        act = activity;
        ToggleButton snapshotButton = act.findViewById(R.id.ec2_snapshot_button);
        snapshotButton.setOnClickListener(act.new OnPaneSelectListener(snapshotButton, R.id.ec2_snapshot_pane));
        // Each pair gives a column number and how that column sorts: name and description as
        // STRINGLONG, capacity as INT and start time as DATE.
        snapshotsTable = new Table(
                act
                , R.id.snapshotsTableLayout
                , new Pair<>(1, Table.SortingType.STRINGLONG)
                , new Pair<>(4, Table.SortingType.INT)
                , new Pair<>(5, Table.SortingType.STRINGLONG)
                , new Pair<>(7, Table.SortingType.DATE));
    }
    @Override
    public void UpdateModel() {
        DescribeSnapshotsRequest req = new DescribeSnapshotsRequest();
            Spinner ec2_snap_filter = act.findViewById(R.id.ec2_snap_filter);
            // The selected label picks the owner and filter settings below; a label that matches
            // no branch leaves the request unrestricted.
            String filter = ec2_snap_filter.getSelectedItem().toString();
            if (filter.equals("Owned By Me"))
                req.withOwnerIds(EC2Activity.GetMyID());
            else if (filter.equals("My AMI Snapshots")) {
                req.withOwnerIds(EC2Activity.GetMyID());
                // The trailing asterisk makes this a prefix match on the description, so snapshots
                // whose description starts with that text are kept.
                req.withFilters(new Filter().withName("description").withValues("Created by CreateImage*"));
            } else if (filter.equals("All Snapshots"))
                ;
            else if (filter.equals("All Amazon Snapshots"))
                req.withFilters(new Filter().withName("owner-alias").withValues("amazon"));
            else if (filter.equals("Amazon Linux Snapshots")) {
                req.withFilters(new Filter().withName("owner-alias").withValues("amazon"));
                // withFilters appends to the request's filter list rather than replacing it, so
                // both the owner-alias and the description filter are sent.
                req.withFilters(new Filter().withName("description").withValues("*Linux*"));
            } else if (filter.equals("Amazon Windows Snapshots")) {
                req.withFilters(new Filter().withName("owner-alias").withValues("amazon"));
                req.withFilters(new Filter().withName("description").withValues("*Windows*"));
            } else if (filter.equals("Public Snapshots"))
                req.withFilters(new Filter().withName("architecture").withValues("i386"));
            else if (filter.equals("Private Snapshots"))
                req.withFilters(new Filter().withName("architecture").withValues("x86_64"));
            else if (filter.equals("Snapshots in Progress")) {
                req.withOwnerIds(EC2Activity.GetMyID());
                req.withFilters(new Filter().withName("status").withValues("pending"));
            } else if (filter.equals("Completed Snapshots")) {
                req.withOwnerIds(EC2Activity.GetMyID());
                req.withFilters(new Filter().withName("status").withValues("completed"));
            }
            EditText ec2_snap_search = act.findViewById(R.id.ec2_snap_search);
            String pattern = ec2_snap_search.getEditableText().toString();
            // The search text is wrapped in wildcards, so typing "db" sends the description filter
            // "*db*".
            if ((pattern != null) && (pattern.length() > 0))
                req.withFilters(new Filter().withName("description").withValues("*" + pattern + "*"));

            for (Snapshot s : client.describeSnapshots(req).getSnapshots()) {
            String name = "";
            List<Tag> tags = s.getTags();
            // Snapshots without tags keep the empty name; if several tags have the key Name, the
            // last one wins.
            if (tags != null)
                for (Tag t :
                        tags) {
                    if (t.getKey().equals("Name"))
                        name = t.getValue();
                }
            String sid = s.getSnapshotId();
            String oid = s.getOwnerId();
            // The size is in GiB and is shown with a suffix, so a size of 8 becomes "8GiB".
            String capacity= s.getVolumeSize().toString()+"GiB";
            String description= s.getDescription();
            String status= s.getState();
            String started= s.getStartTime().toGMTString();
            String progress= s.getProgress();
            // Argument order fixes the column numbers used elsewhere: the snapshot id is column 2
            // and the owner id is column 3.
            snapshotsTable.AddRow(name,sid, oid,capacity,description,status,started,progress);
        }

    }
    @Override
    public void InitUI() {

        Spinner ec2_snap_filter = act.findViewById(R.id.ec2_snap_filter);
        // These labels are matched by exact string in UpdateModel.
        List<String> filters = new ArrayList<>();
        filters.add("Owned By Me");
        filters.add("My AMI Snapshots");
        filters.add("All Snapshots");
        filters.add("All Amazon Snapshots");
        filters.add("Amazon Linux Snapshots");
        filters.add("Amazon Windows Snapshots");
        filters.add("Snapshots in Progress");
        filters.add("Completed Snapshots");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, R.layout.spinner_item, filters);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ec2_snap_filter.setAdapter(adapter);
        ec2_snap_filter.setClickable(true);
        // Any selection, including re-selecting a filter, triggers a reload through the activity
        // so the table follows the new filter.
        ec2_snap_filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                act.updateDataInstances();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // The create button only opens a dialog from this layout id; the snapshot is not created
        // in this class.
        act.findViewById(R.id.ec2_snap_create_button).setOnClickListener(new Util.OnClickDialogAction(act, R.layout.ec2_volume_snapshot));

        act.findViewById(R.id.ec2_snap_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                act.unconfirmedDescr = "delete snapshot";
                act.unconfirmed = act.new onOkTableAction(R.id.snapshotsTableLayout) {
                    @Override
                    void elAction(TableRow tr){
                        errorDescription = "Error deleting snapshot";
                        // The snapshot id from column 2 is the only field the delete request
                        // needs.
                        String id = snapshotsTable.getChecked(tr, 2);
                        client.deleteSnapshot(new DeleteSnapshotRequest(id));
                    }
                };
                act.showDialog(R.layout.confirm);

            }
        });
        act.findViewById(R.id.ec2_snap_tags_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act, TagsActivity.class);
                // The tags and permissions screens both get the checked row's snapshot id from
                // column 2 under the "id" extra.
                intent.putExtra("id", snapshotsTable.getChecked(2));
                act.startActivity(intent);
            }
        });
        act.findViewById(R.id.ec2_snap_tovolume_button).setOnClickListener(new Util.OnClickDialogAction(act, R.layout.ec2_volume_create));

        act.findViewById(R.id.ec2_snap_perm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(act, EditPermissionsActivity.class);
                intent.putExtra("id",  snapshotsTable.getChecked(2));
                // The permissions screen gets an extra "type" value of 1 alongside the snapshot
                // id.
                intent.putExtra("type",  1);
                act.startActivity(intent);
            }
        });

    }



    @Override
    public void UpdateUI() {
        Table.CheckBoxListener tc = new Table.CheckBoxListener();
        // All four row actions are registered in enableOnOne; the onOneChanged callback below can
        // then switch off delete and permissions again.
        tc.enableOnOne.add(act.findViewById(R.id.ec2_snap_delete_button));
        tc.enableOnOne.add(act.findViewById(R.id.ec2_snap_tovolume_button));
        tc.enableOnOne.add(act.findViewById(R.id.ec2_snap_perm_button));
        tc.enableOnOne.add(act.findViewById(R.id.ec2_snap_tags_button));
        tc.onOneChanged = new Table.CheckBoxListener.onOneSelectionChanged() {
            @Override
            public void Action(TableRow tr, int count) {
                if ((tr != null) && (count == 1)) {
                    // only the owner may delete a snapshot or change its permissions
                    String oid = snapshotsTable.getChecked(tr, 3);
                    // The owner id is compared exactly with the user's own id, so a snapshot owned
                    // by any other account leaves both buttons disabled.
                    boolean mine = oid.equals(EC2Activity.GetMyID());
                    act.findViewById(R.id.ec2_snap_delete_button).setEnabled(mine);
                    act.findViewById(R.id.ec2_snap_perm_button).setEnabled(mine);
                }
            }
        };
        // The callback and button lists are filled before initState, and the listener is attached
        // before the table's UpdateUI runs.
        tc.initState();
        snapshotsTable.tcheck = tc;
        snapshotsTable.UpdateUI();

    }

}
