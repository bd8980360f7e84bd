/*
 * Lists the account's RDS DB parameter groups with name, family and description in a table on one
 * pane, and lets the user create a group, delete the checked group or open it for editing.
 * UpdateModel fills the table from a describe call, InitUI wires the buttons, UpdateUI links
 * checkbox state to the delete and view buttons, and onCreateDialog builds the creation form.
 * Deletion runs through RDSActivity's confirm dialog and unconfirmed action, so the enclosing
 * activity must be an RDSActivity; creation calls the activity's updateDataInstances after it
 * succeeds.
 */
package com.calsabex.rds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.CreateDBParameterGroupRequest;
import com.amazonaws.services.rds.model.DBParameterGroup;
import com.amazonaws.services.rds.model.DeleteDBParameterGroupRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DBPGroupFragment extends AbstractPaneActivity.Fragment {

    /**
     * Kept as the base AbstractPaneActivity type, so the delete handler casts it to RDSActivity to
     * build an onOkTableAction, and that cast throws ClassCastException for any other activity.
     */
    AbstractPaneActivity act;
    private Table pgroupsTable;

    public DBPGroupFragment(AbstractPaneActivity act, int paneId) {
        // Fragment is an inner class of AbstractPaneActivity, so the superclass constructor needs
        // act as its enclosing instance.
        act.super(act, paneId);
        this.act = act;
        //pgroups:
        ToggleButton pgroupsButton = act.findViewById(R.id.sdb_pgroups_button);
        pgroupsButton.setOnClickListener(act.new OnPaneSelectListener(pgroupsButton, R.id.sdb_pgroups_pane));
        // Built without a sorting pair, unlike the instance table.
        pgroupsTable = new Table(this.act, R.id.pgroupTableLayout);
    }

    @Override
    public void UpdateModel() {
        // The describe call runs synchronously, adding one row per group; an empty result adds no
        // rows.
        AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();
        List<DBParameterGroup> groups = client.describeDBParameterGroups().getDBParameterGroups();
        for (DBParameterGroup group : groups) {
            pgroupsTable.AddRow(
                    group.getDBParameterGroupName(),
                    group.getDBParameterGroupFamily(),
                    group.getDescription());
        }
    }

    /**
     * Create opens the rds_pgroup_create dialog built in onCreateDialog, delete goes through the
     * confirm dialog, and view opens EditPGroupActivity for the checked group.
     */
    @Override
    public void InitUI() {
        //pgroups:
        act.findViewById(R.id.sdb_pgroup_create_button).setOnClickListener(new Util.OnClickDialogAction(act, R.layout.rds_pgroup_create));
        act.findViewById(R.id.sdb_pgroup_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description and action are assigned before showDialog so both are in place
                // when the confirm dialog appears; requireNonNull throws if act is null, and the
                // cast is needed for the qualified act.new.
                act.unconfirmedDescr = "delete parameters group";
                act.unconfirmed = Objects.requireNonNull((RDSActivity) act).new onOkTableAction(R.id.pgroupTableLayout, pgroupsTable) {
                    @Override
                    void elAction(TableRow tr) {
                        // elAction receives one table row, reads its group name with
                        // getChecked(tr, 1) and sets the error text before sending the delete
                        // request.
                        errorDescription = "Error deleting parameters group";
                        String id = pgroupsTable.getChecked(tr, 1);
                        client.deleteDBParameterGroup(new DeleteDBParameterGroupRequest(id));
                    }
                };
                act.showDialog(R.layout.confirm);
            }
        });
        act.findViewById(R.id.sdb_pgroup_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The identifier is read at click time, so the editor opens on whichever group is
                // checked then.
                Intent intent = new Intent(act, EditPGroupActivity.class);
                intent.putExtra("id", pgroupsTable.getChecked(1));
                act.startActivity(intent);
            }
        });
    }

    /**
     * Builds a dialog only for rds_pgroup_create; for any other id it returns null. Cancel only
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
            case R.layout.rds_pgroup_create:
                LayoutInflater inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(id, null);
                // The five families are fixed here and the chosen string is sent as is; the
                // spinner starts on the first, mysql5.5.
                List<String> families = new ArrayList<>();
                families.add("mysql5.5");
                families.add("mysql5.1");
                families.add("oracle-ee-11.2");
                families.add("oracle-se-11.2");
                families.add("oracle-se1-11.2");
                Spinner dropdown = layout.findViewById(R.id.spinnerFamily);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(act, R.layout.spinner_item, families);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                dropdown.setAdapter(adapter);
                dropdown.setClickable(true);
                b.setView(layout);
                b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner and both fields are read when Ok is pressed, not when the
                        // dialog was built.
                        Spinner s = layout.findViewById(R.id.spinnerFamily);
                        EditText name = layout.findViewById(R.id.editName);
                        EditText desc = layout.findViewById(R.id.editDes);
                        try {
                            AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();
                            // Arguments go in the request constructor's order: name, family,
                            // description.
                            client.createDBParameterGroup(new CreateDBParameterGroupRequest(
                                    name.getEditableText().toString(), //pgroup name
                                    s.getSelectedItem().toString(),    //pgroup family
                                    desc.getEditableText().toString() //pgroup description
                            ));
                            // The data is refreshed and the dialog dismissed only after creation
                            // returns without throwing; any exception becomes a long toast with
                            // its message.
                            act.updateDataInstances();
                            dialog.dismiss();
                        } catch (Exception e) {
                            Toast.makeText(act, "Error creating parameters group " + e.getMessage(), Toast.LENGTH_LONG).show();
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
        // A fresh CheckBoxListener is built on each call with the delete and view buttons in
        // enableOnOne; initState runs before the table gets it, and the table's UpdateUI runs last
        // so the redraw uses it.
        Table.CheckBoxListener pgroupsTCheck = new Table.CheckBoxListener();
        pgroupsTCheck.enableOnOne.add(act.findViewById(R.id.sdb_pgroup_delete_button));
        pgroupsTCheck.enableOnOne.add(act.findViewById(R.id.sdb_pgroup_view_button));
        pgroupsTCheck.initState();
        pgroupsTable.tcheck = pgroupsTCheck;
        pgroupsTable.UpdateUI();
    }

}
