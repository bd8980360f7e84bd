/*
 * Lists the account's EC2 security groups in a table pane of EC2Activity and lets the user create,
 * delete or open one for editing. UpdateModel turns each group from the inherited client into a
 * row, and UpdateUI rebuilds the checkbox listener that decides which buttons are usable. Creation
 * runs through the dialog from onCreateDialog, deletion is staged on the activity behind the
 * shared confirm dialog, and editing hands the chosen group's name to EditSGroupActivity.
 */
package com.calsabex.ec2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.DeleteSecurityGroupRequest;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;


final class SGroupFragment extends EC2Activity.EC2Fragment {
    private final EC2Activity act;
    private Table sgroupsTable;

    SGroupFragment(EC2Activity activity) {
        // The qualified super call gives the inner EC2Fragment its enclosing EC2Activity; the pane
        // id is the same one the toggle button selects.
        activity.super(R.id.ec2_sgroups_pane);
        act = activity;
        ToggleButton sgroupButton = act.findViewById(R.id.ec2_sgroup_button);
        sgroupButton.setOnClickListener(act.new OnPaneSelectListener(sgroupButton, R.id.ec2_sgroups_pane));
        sgroupsTable = new Table(act, R.id.sgroupsTableLayout);
    }

    @Override
    public void UpdateModel() {
        for (SecurityGroup sg : client.describeSecurityGroups().getSecurityGroups()) {
            String name = sg.getGroupName();
            // Groups without a VPC have a null VPC id, which is shown as an empty cell so the row
            // still has three values.
            String vpcid = (sg.getVpcId() != null) ? sg.getVpcId() : "";
            String descr = sg.getDescription();
            sgroupsTable.AddRow(name, vpcid, descr);
        }
    }

    @Override
    public void InitUI() {
        act.findViewById(R.id.ec2_sgroup_create_button).setOnClickListener(new Util.OnClickDialogAction(act, R.layout.ec2_sgroup_create));

        act.findViewById(R.id.ec2_sgroup_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // The delete action is only stored on the activity here; it runs after the confirm
                // dialog, and elAction receives a table row each time it is called.
                act.unconfirmedDescr = "delete security groups";
                act.unconfirmed = act.new onOkTableAction(R.id.sgroupsTableLayout) {
                    @Override
                    void elAction(TableRow tr) {
                        errorDescription = "Error deleting security group";
                        // Column 1 holds the group name, matching the order of AddRow in
                        // UpdateModel, and the delete request is keyed by that name alone.
                        String name = sgroupsTable.getChecked(tr, 1);
                        DeleteSecurityGroupRequest req = new DeleteSecurityGroupRequest();
                        req.setGroupName(name);
                        client.deleteSecurityGroup(req);
                    }
                };
                act.showDialog(R.layout.confirm);
            }
        });
        act.findViewById(R.id.ec2_sgroup_edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act, EditSGroupActivity.class);
                // The getChecked overload without a row reads column 1 of the checked row, so the
                // edit activity receives the group name under the "name" extra.
                intent.putExtra("name", sgroupsTable.getChecked(1));
                act.startActivity(intent);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog alertDialog = null;
        // Only the security-group create layout is built here; for any other id null is returned.
        if (id == R.layout.ec2_sgroup_create) {
            LayoutInflater inflater =
                    (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(id, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setView(layout);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CreateSecurityGroupRequest req = new CreateSecurityGroupRequest();
                    // Both values are taken as typed, so empty fields are sent as empty strings
                    // and any rejection surfaces through the catch below.
                    String name = ((EditText) layout.findViewById(R.id.editSgroupName)).getText().toString();
                    String des = ((EditText) layout.findViewById(R.id.editSgroupDescription)).getText().toString();
                    req.setGroupName(name);
                    req.setDescription(des);
                    try {

                        // Refresh and dismiss follow only a successful create; a failure shows the
                        // exception message in a long toast and skips both.
                        client.createSecurityGroup(req);
                        act.updateDataInstances();
                        dialog.dismiss();
                    } catch (Exception e) {
                        Toast.makeText(act, "Error creating security group " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            alertDialog = builder.create();
        }
        return alertDialog;
    }

    @Override
    public void UpdateUI() {
        Table.CheckBoxListener tc = new Table.CheckBoxListener();
        // Delete is registered in enableOnCheck and edit in enableOnOne, so the two buttons follow
        // different selection rules in the rebuilt listener.
        tc.enableOnCheck.add(act.findViewById(R.id.ec2_sgroup_delete_button));
        tc.enableOnOne.add(act.findViewById(R.id.ec2_sgroup_edit_button));
        tc.initState();
        sgroupsTable.tcheck = tc;
        sgroupsTable.UpdateUI();
    }
}
