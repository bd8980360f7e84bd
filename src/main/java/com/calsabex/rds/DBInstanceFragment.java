/*
 * Shows the account's RDS database instances in a table on one pane of RDSActivity and wires that
 * pane's buttons to act on the checked instance. The pane framework drives it through four
 * overrides: UpdateModel fetches instances and fills the table, InitUI attaches click listeners,
 * UpdateUI ties the table's checkbox state to the buttons, and onCreateDialog builds the delete
 * dialog. The table object is shared with the activity through its instancesTable field. Reboot
 * goes through the activity's confirm dialog and its unconfirmed action, while delete uses the
 * dialog built here.
 */
package com.calsabex.rds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.rds.model.DBSecurityGroupMembership;
import com.amazonaws.services.rds.model.DeleteDBInstanceRequest;
import com.amazonaws.services.rds.model.RebootDBInstanceRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;
import com.calsabex.cwatch.CloudWatchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DBInstanceFragment extends AbstractPaneActivity.Fragment {

    /**
     * Typed as RDSActivity so that members such as instancesTable and onOkTableAction can be
     * reached; the constructor's cast throws ClassCastException for any other activity.
     */
    private RDSActivity act;

    public DBInstanceFragment(AbstractPaneActivity act, int paneId) {
        // Fragment is an inner class of AbstractPaneActivity, so the superclass constructor needs
        // act as its enclosing instance.
        act.super(act, paneId);
        this.act = (RDSActivity) act;
        //instances:
        ToggleButton instancesButton = this.act.findViewById(R.id.sdb_instances_button);
        // Unlike the parameter and security group fragments, this one also records its button as
        // act.lastButton and adds its pane to act.hideNext.
        act.lastButton = instancesButton;
        act.hideNext.add(this.act.findViewById(R.id.sdb_instances_pane));
        instancesButton.setOnClickListener(act.new OnPaneSelectListener(instancesButton, R.id.sdb_instances_pane));
        // The same Table object is stored in the activity's instancesTable field, so both act on
        // one table; the pair hands Table the number 5 together with SortingType.INT.
        instancesTable = this.act.instancesTable = new Table(
                this.act,
                R.id.instanceTableLayout,
                new Pair<>(5, Table.SortingType.INT));
    }

    private Table instancesTable;

    @Override
    public void UpdateModel() {
        // The describe call runs synchronously on the calling thread, and one row is added per
        // returned instance; an empty result adds no rows.
        AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();
        List<DBInstance> instances = client.describeDBInstances().getDBInstances();
        for (DBInstance inst : instances) {
            // Builds a comma-separated name list: a separator goes before every entry that is not
            // the same object as the list's first, so groups default and web give "default, web",
            // and no groups give "".
            String SGNames = "";
            for (DBSecurityGroupMembership SG : inst.getDBSecurityGroups()) {
                if (SG != inst.getDBSecurityGroups().get(0))
                    SGNames += ", ";
                SGNames += SG.getDBSecurityGroupName();

            }
            // Cells go in this fixed order; storage gets a "Gb" suffix, so 20 becomes "20Gb", and
            // the availability zone passes through Util.NullWrapper.
            instancesTable.AddRow(
                    inst.getDBInstanceIdentifier(),
                    inst.isMultiAZ().toString(),
                    inst.getDBInstanceClass(),
                    inst.getDBInstanceStatus(),
                    inst.getAllocatedStorage().toString() + "Gb",
                    SGNames,
                    inst.getEngine(),
                    Util.NullWrapper(inst.getAvailabilityZone()),
                    inst.getPendingModifiedValues().toString());
        }
    }

    /**
     * Create and snapshot open dialogs by layout id through Util.OnClickDialogAction, delete opens
     * the dialog built in onCreateDialog, reboot goes through the confirm dialog, and view and
     * CloudWatch start other activities with the checked instance's identifier.
     */
    @Override
    public void InitUI() {
        //instances:
        act.findViewById(R.id.sdb_instance_create_button).setOnClickListener(new Util.OnClickDialogAction(act, R.layout.rds_snapshot_restore));
        act.findViewById(R.id.sdb_instance_delete_button).setOnClickListener(new Util.OnClickDialogAction(act, R.layout.rds_instance_delete));
        act.findViewById(R.id.sdb_instance_reboot_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description and action are assigned before showDialog, so both are in place
                // when the confirm dialog appears; act.new is needed because onOkTableAction is an
                // inner class of RDSActivity.
                act.unconfirmedDescr = "reboot instance";
                act.unconfirmed = Objects.requireNonNull(act).new onOkTableAction(R.id.instanceTableLayout, instancesTable) {
                    @Override
                    void elAction(TableRow tr) {
                        // elAction receives one table row; the identifier is read from that row
                        // with getChecked(tr, 1), and the error text is set before the reboot
                        // request is sent.
                        errorDescription = "Error rebooting instance";
                        String id = instancesTable.getChecked(tr, 1);
                        client.rebootDBInstance(new RebootDBInstanceRequest(id));
                    }
                };
                act.showDialog(R.layout.confirm);
            }
        });
        act.findViewById(R.id.sdb_instance_snapshot_button).setOnClickListener(new Util.OnClickDialogAction(act, R.layout.rds_snapshot_create));
        act.findViewById(R.id.sdb_instance_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The identifier is read at click time, so the activity opens on whichever
                // instance is checked then, with "type" set to "instance".
                Intent intent = new Intent(act, InfoActivity.class);
                intent.putExtra("id", instancesTable.getChecked(1));
                intent.putExtra("type", "instance");
                act.startActivity(intent);
            }
        });
        act.findViewById(R.id.sdb_instance_cw_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same identifier extra as the view button, but no type extra.
                Intent intent = new Intent(act, CloudWatchActivity.class);
                intent.putExtra("id", instancesTable.getChecked(1));
                act.startActivity(intent);
            }
        });
    }

    /**
     * Builds a dialog only for rds_instance_delete; for any other id it returns null. Cancel only
     * dismisses.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        AlertDialog.Builder b = new AlertDialog.Builder(act);

        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        switch (id) {
            case R.layout.rds_instance_delete:
                LayoutInflater inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(id, null);
                List<String> yn = new ArrayList<>();
                yn.add("Yes");
                yn.add("No");
                // The spinner lists Yes before No, so its default selection is Yes.
                Spinner dropdown = layout.findViewById(R.id.spinnerSnap);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        act, R.layout.spinner_item, yn);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                dropdown.setAdapter(adapter);
                b.setView(layout);
                b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields and the checked instance's identifier are read when Ok is
                        // pressed, not when the dialog was built.
                        EditText name = layout.findViewById(R.id.editName);
                        Spinner s = layout.findViewById(R.id.spinnerSnap);
                        try {
                            AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();
                            DeleteDBInstanceRequest req = new DeleteDBInstanceRequest(instancesTable.getChecked(1));
                            // Yes keeps a final snapshot named by the text field; any other choice
                            // sets SkipFinalSnapshot instead, since RDS requires one of the two on
                            // delete.
                            if (s.getSelectedItem().toString().equals("Yes")) {
                                req.setFinalDBSnapshotIdentifier(name.getEditableText().toString());
                            } else {
                                req.setSkipFinalSnapshot(true);
                            }
                            client.deleteDBInstance(req);
                            // The data is refreshed and the dialog dismissed only after the delete
                            // call returns without throwing.
                            act.updateDataInstances();
                            dialog.dismiss();
                        } catch (Exception e) {
                            // Any exception is shown as a long toast with its message.
                            Toast.makeText(act, "Error deleting instance. " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialog = b.create();
                break;
        }

        return dialog;
    }

    @Override
    public void UpdateUI() {
        // A fresh CheckBoxListener is built on each call with these six buttons in enableOnOne;
        // initState runs before it is handed to the table, and the table's UpdateUI runs last so
        // the redraw uses this listener.
        Table.CheckBoxListener instancesTCheck = new Table.CheckBoxListener();
        instancesTCheck.enableOnOne.add(act.findViewById(R.id.sdb_instance_rrcreate_button));
        instancesTCheck.enableOnOne.add(act.findViewById(R.id.sdb_instance_delete_button));
        instancesTCheck.enableOnOne.add(act.findViewById(R.id.sdb_instance_reboot_button));
        instancesTCheck.enableOnOne.add(act.findViewById(R.id.sdb_instance_snapshot_button));
        instancesTCheck.enableOnOne.add(act.findViewById(R.id.sdb_instance_view_button));
        instancesTCheck.enableOnOne.add(act.findViewById(R.id.sdb_instance_cw_button));
        instancesTCheck.initState();
        instancesTable.tcheck = instancesTCheck;
        instancesTable.UpdateUI();

    }

}
