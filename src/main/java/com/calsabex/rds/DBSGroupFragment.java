/*
 * Lists the account's RDS DB security groups by name and description in a table on one pane, and
 * lets the user create a group, delete the checked group or open it for editing. UpdateModel fills
 * the table from a describe call, InitUI wires the buttons, UpdateUI links checkbox state to the
 * delete and edit buttons, and onCreateDialog builds the creation form. Deletion runs through
 * RDSActivity's confirm dialog and unconfirmed action; creation refreshes data through the
 * activity's updateDataInstances.
 */
package com.calsabex.rds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.CreateDBSecurityGroupRequest;
import com.amazonaws.services.rds.model.DBSecurityGroup;
import com.amazonaws.services.rds.model.DeleteDBSecurityGroupRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.List;
import java.util.Objects;

public class DBSGroupFragment extends AbstractPaneActivity.Fragment {

    /**
     * Typed as RDSActivity for the qualified act.new of onOkTableAction; the constructor's cast
     * throws ClassCastException for any other activity.
     */
    private RDSActivity act;

    public DBSGroupFragment(AbstractPaneActivity act, int paneId) {
        // Fragment is an inner class of AbstractPaneActivity, so the superclass constructor needs
        // act as its enclosing instance.
        act.super(act, paneId);
        this.act = (RDSActivity) act;
        //sgroups:
        ToggleButton sgroupsButton = this.act.findViewById(R.id.sdb_sgroups_button);
        sgroupsButton.setOnClickListener(act.new OnPaneSelectListener(sgroupsButton, R.id.sdb_sgroups_pane));
        sgroupsTable = new Table(this.act, R.id.sgroupTableLayout);
    }

    private Table sgroupsTable;

    @Override
    public void UpdateModel() {
        // The describe call runs synchronously, adding one row of name and description per group.
        AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();
        List<DBSecurityGroup> groups = client.describeDBSecurityGroups().getDBSecurityGroups();
        for (DBSecurityGroup group : groups) {
            sgroupsTable.AddRow(group.getDBSecurityGroupName(),
                    group.getDBSecurityGroupDescription());
        }
    }

    /**
     * Create opens the dialog built in onCreateDialog, delete goes through the confirm dialog, and
     * edit opens EditSGroupActivity for the checked group.
     */
    @Override
    public void InitUI() {
        //sgroups:
        act.findViewById(R.id.sdb_sgroup_create_button).setOnClickListener(new Util.OnClickDialogAction(act, R.layout.rds_sgroup_create));
        act.findViewById(R.id.sdb_sgroup_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description and action are set before showDialog, so both are in place when
                // the confirm dialog appears.
                act.unconfirmedDescr = "delete security group";
                act.unconfirmed = Objects.requireNonNull(act).new onOkTableAction(R.id.sgroupTableLayout, sgroupsTable) {
                    @Override
                    void elAction(TableRow tr) {
                        // elAction reads the group name from the given row with getChecked(tr, 1)
                        // and sets the error text before sending the delete request.
                        errorDescription = "Error deleting security group";
                        String id = sgroupsTable.getChecked(tr, 1);
                        client.deleteDBSecurityGroup(new DeleteDBSecurityGroupRequest(id));
                    }
                };
                act.showDialog(R.layout.confirm);
            }
        });
        act.findViewById(R.id.sdb_sgroup_edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The identifier is read at click time, so the editor opens on whichever group is
                // checked then.
                Intent intent = new Intent(act, EditSGroupActivity.class);
                intent.putExtra("id", sgroupsTable.getChecked(1));
                act.startActivity(intent);
            }
        });
    }

    /**
     * Builds a dialog only for rds_sgroup_create; for any other id it returns null.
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
        if (id == R.layout.rds_sgroup_create) {
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(id, null);
            b.setView(layout);
            b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both fields are read when Ok is pressed, and the request takes the name
                    // first and then the description.
                    EditText name = layout.findViewById(R.id.editName);
                    EditText desc = layout.findViewById(R.id.editDes);
                    try {
                        AmazonRDSClient client = AWSAndroidDemo.clientManager.rds();
                        client.createDBSecurityGroup(new CreateDBSecurityGroupRequest(
                                name.getEditableText().toString(), //sgroup name
                                desc.getEditableText().toString()  //sgroup description
                        ));
                        // The data is refreshed and the dialog dismissed only after creation
                        // returns without throwing; any exception becomes a long toast with its
                        // message.
                        act.updateDataInstances();
                        dialog.dismiss();
                    } catch (Exception e) {
                        Toast.makeText(act, "Error creating security group " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            dialog = b.create();
        }
        return dialog;
    }

    @Override
    public void UpdateUI() {
        // A fresh CheckBoxListener is built on each call with the delete and edit buttons;
        // initState runs before the table gets it, and the table's UpdateUI runs last so the
        // redraw uses it.
        Table.CheckBoxListener sgroupsTCheck = new Table.CheckBoxListener();
        sgroupsTCheck.enableOnOne.add(act.findViewById(R.id.sdb_sgroup_delete_button));
        sgroupsTCheck.enableOnOne.add(act.findViewById(R.id.sdb_sgroup_edit_button));
        sgroupsTCheck.initState();
        sgroupsTable.tcheck = sgroupsTCheck;
        sgroupsTable.UpdateUI();
    }

}
