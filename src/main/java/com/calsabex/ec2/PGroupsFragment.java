/*
 * Shows the account's EC2 placement groups in a table pane of EC2Activity and lets the user create
 * or delete them. UpdateModel fills the table from the inherited client, and UpdateUI attaches a
 * fresh checkbox listener that drives the delete button. InitUI wires the buttons: creation goes
 * through the dialog built in onCreateDialog, while deletion is staged on the activity and runs
 * only after the shared confirm dialog.
 */
package com.calsabex.ec2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.ec2.model.CreatePlacementGroupRequest;
import com.amazonaws.services.ec2.model.DeletePlacementGroupRequest;
import com.amazonaws.services.ec2.model.PlacementGroup;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;


final class PGroupsFragment extends EC2Activity.EC2Fragment {
    private Table pgroupsTable;
    private final EC2Activity act;

    PGroupsFragment(EC2Activity activity) {
        // EC2Fragment is an inner class of EC2Activity, so the qualified activity.super call
        // supplies its enclosing instance; the pane id matches the one the toggle button selects.
        activity.super(R.id.ec2_pgroups_pane);
        act = activity;
        ToggleButton pgroupButton  = act.findViewById(R.id.ec2_pgroup_button);
        pgroupButton.setOnClickListener(act.new OnPaneSelectListener(pgroupButton,R.id.ec2_pgroups_pane));
        pgroupsTable = new Table(act,R.id.pgroupsTableLayout);

    }
    @Override
    public void UpdateModel(){
        // The describe call is unfiltered, so every placement group becomes one row of name,
        // strategy and state; the delete action reads the name back as column 1.
        for (PlacementGroup p : client.describePlacementGroups().getPlacementGroups()) {
            pgroupsTable.AddRow(p.getGroupName(), p.getStrategy(), p.getState());
        }
    }

    @Override
    public void InitUI() {
        Button ec2_pgroup_create_button = act.findViewById(R.id.ec2_pgroup_create_button);
        ec2_pgroup_create_button.setOnClickListener(new Util.OnClickDialogAction(act,R.layout.ec2_pgroup_create));
        Button ec2_pgroup_delete_button = act.findViewById(R.id.ec2_pgroup_delete_button);
        ec2_pgroup_delete_button.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // Nothing is deleted here: the description and action are parked on the activity,
                // and the confirm dialog decides whether act.unconfirmed runs.
                act.unconfirmedDescr = "delete placement groups";
                act.unconfirmed = act.new onOkTableAction(R.id.pgroupsTableLayout) {
                    @Override
                    void elAction(TableRow tr){
                        // Set before the service call so the text is already in place if
                        // deletePlacementGroup throws.
                        errorDescription = "Error deleting placement group";
                        String name = pgroupsTable.getChecked(tr, 1);
                        DeletePlacementGroupRequest req = new DeletePlacementGroupRequest();
                        req.setGroupName(name);
                        client.deletePlacementGroup(req);
                    }
                };
                act.showDialog(R.layout.confirm);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog alertDialog = null;

        // Any other dialog id falls through and null is returned.
        if (id == R.layout.ec2_pgroup_create) {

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
                    CreatePlacementGroupRequest req = new CreatePlacementGroupRequest();
                    EditText ed = layout.findViewById(R.id.editName);
                    req.setGroupName(ed.getText().toString());
                    // The strategy is always cluster, since the dialog collects only a name.
                    req.setStrategy("cluster");
                    try {

                        // The refresh and dismiss happen only if creation succeeds; on any
                        // exception a long toast shows the service message instead.
                        client.createPlacementGroup(req);
                        act.updateDataInstances();
                        dialog.dismiss();
                    } catch (Exception e) {
                       Toast.makeText(act, "Error creating placement group "+e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            alertDialog = builder.create();
        }
        return alertDialog;
    }

    @Override
    public void UpdateUI() {
        // A new listener is built on every refresh and registers the delete button before it is
        // attached to the table.
        Table.CheckBoxListener tc = new Table.CheckBoxListener();
        tc.enableOnCheck.add(act.findViewById(R.id.ec2_pgroup_delete_button));
        tc.initState();
        pgroupsTable.tcheck = tc;
        pgroupsTable.UpdateUI();
    }

}
