/*
 * Lists the Elastic Load Balancing balancers of the current region in one pane of the EC2 activity
 * and lets the user create, delete, retarget health checks and change zones for them. UpdateModel
 * calls the service, caches each description by name in balancers and appends one table row per
 * balancer. UpdateUI wires checkbox selection to the action buttons, and InitUI gives those
 * buttons their handlers. onCreateDialog builds the create, health check and zone dialogs, and
 * onPrepareDialog refills them from the cache. UpdateModel must therefore have run before the
 * prefill or the zone edit can find the selected balancer.
 */
package com.calsabex.ec2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.amazonaws.services.elasticloadbalancing.model.ConfigureHealthCheckRequest;
import com.amazonaws.services.elasticloadbalancing.model.CreateLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.DeleteLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersResult;
import com.amazonaws.services.elasticloadbalancing.model.DisableAvailabilityZonesForLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.EnableAvailabilityZonesForLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.HealthCheck;
import com.amazonaws.services.elasticloadbalancing.model.Listener;
import com.amazonaws.services.elasticloadbalancing.model.ListenerDescription;
import com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Pane controller created by EC2Activity; it reaches the activity's views, dialogs and pending
 * confirm action through act.
 */
final class LBalanceFragment extends EC2Activity.EC2Fragment {

    final private EC2Activity act;
    private Table lbalanceTable;
    /**
     * Cache of the last describe call keyed by balancer name, so keys come back sorted;
     * UpdateModel replaces the whole map, and onPrepareDialog and the zone Ok handler read the
     * selected balancer's current state from it.
     */
    private Map<String, LoadBalancerDescription> balancers = new TreeMap<String, LoadBalancerDescription>();

    LBalanceFragment(final EC2Activity activity) {

        // EC2Fragment is an inner class of EC2Activity, so the outer instance must qualify the
        // super call; the pane id tells the base which view this fragment owns.
        activity.super(R.id.ec2_lbalance_pane);

        // Points the shared load balancing client at the selected region; with no region name the
        // client keeps whatever endpoint it already had.
        if (Util.globalregionname !=null) {
            AWSAndroidDemo.clientManager.lb().setEndpoint("elasticloadbalancing." + Util.globalregionname + ".amazonaws.com");
        }

        act = activity;

        ToggleButton lbalanceButton = act.findViewById(R.id.ec2_lbalance_button);
        // The toggle button switches the activity to this pane.
        lbalanceButton.setOnClickListener(activity.new OnPaneSelectListener(lbalanceButton, R.id.ec2_lbalance_pane));

        lbalanceTable = new Table(act, R.id.lbalanceTableLayout);
    }

    /**
     * Runs the describe call synchronously and fills both the cache and the table from the same
     * response, so rows and cached descriptions match.
     */
    public void UpdateModel() {
        DescribeLoadBalancersResult ress = AWSAndroidDemo.clientManager.lb().describeLoadBalancers();
        List<LoadBalancerDescription> descriptions = ress.getLoadBalancerDescriptions();
        // A fresh map drops balancers that no longer exist instead of keeping stale entries.
        balancers = new TreeMap<String, LoadBalancerDescription>();
        for (LoadBalancerDescription lb:descriptions) {
            balancers.put(lb.getLoadBalancerName(), lb);
            String portconf = "";
            final List<ListenerDescription> listenerDescs = lb.getListenerDescriptions();
            for (ListenerDescription listenerDesc:listenerDescs) {
                final Listener listener = listenerDesc.getListener();
                // Each listener becomes one line, e.g. load balancer port 80 over HTTP to instance
                // port 8080 over HTTP gives "80(HTTP) forwarding to 8080(HTTP)".
                portconf += listener.getLoadBalancerPort().toString()+'('+listener.getProtocol()+')';
                portconf += " forwarding to " + listener.getInstancePort().toString()+'('+listener.getInstanceProtocol()+')';
                // A newline goes between listeners; the last-entry test compares the indexOf
                // position with the final index.
                if (listenerDescs.indexOf(listenerDesc)!=listenerDescs.size()-1) {
                    portconf+='\n';
                }
            }
            List<String> zones = lb.getAvailabilityZones();
            String zone = "";
            for (String zoneName:zones) {
                zone += zoneName;
                // Zones are joined with ", " for display, e.g. zoneA and zoneB give "zoneA,
                // zoneB".
                if (zones.indexOf(zoneName)!=zones.size()-1) {
                    zone+=", ";
                }
            }
            // Columns are name, DNS name, listener text and zone text.
            lbalanceTable.AddRow(lb.getLoadBalancerName(), lb.getDNSName(), portconf, zone);
        }
    }

    public void InitUI() {
        Button ec2_lbalance_create_button = act.findViewById(R.id.ec2_lbalance_create_button);
        ec2_lbalance_create_button.setOnClickListener(new Util.OnClickDialogAction(act, R.layout.ec2_lbalance_create));

        Button ec2_lbalance_delete_button = act.findViewById(R.id.ec2_lbalance_delete_button);
        ec2_lbalance_delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description and the pending action are stored on the activity before the
                // confirm dialog opens; its Ok button then runs this action.
                act.unconfirmedDescr = "delete load balancers";
                act.unconfirmed = act.new onOkTableAction(R.id.lbalanceTableLayout) {
                    @Override
                    void elAction(TableRow tr) {
                        // Set inside elAction so the message is in place before the delete call
                        // can fail.
                        errorDescription = "Error deleting load balancer";
                        // Reads the balancer name from the given checked row.
                        final String name = lbalanceTable.getChecked(tr, 1);
                        final DeleteLoadBalancerRequest req = new DeleteLoadBalancerRequest(name);
                        AWSAndroidDemo.clientManager.lb().deleteLoadBalancer(req);
                    }
                };
                act.showDialog(R.layout.confirm);
            }
        });

        final View ec2_lbalance_ic_button =  act.findViewById(R.id.ec2_lbalance_ic_button);
        ec2_lbalance_ic_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the instance screen for the one selected balancer, passing its name as the
                // "id" extra.
                final Intent intent = new Intent(act, LBalanceInstancesActivity.class);
                intent.putExtra("id", lbalanceTable.getChecked(1));
                act.startActivity(intent);
            }
        });

        final Button ec2_lbalance_hc_button = act.findViewById(R.id.ec2_lbalance_hc_button);
        // The health check dialog is prefilled by onPrepareDialog from the cached description.
        ec2_lbalance_hc_button.setOnClickListener(new Util.OnClickDialogAction(act, R.layout.ec2_lbalance_hc));

        final View ec2_lbalance_lc_button =  act.findViewById(R.id.ec2_lbalance_lc_button);

        ec2_lbalance_lc_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the listener screen for the selected balancer, again with its name in
                // "id".
                final Intent intent = new Intent(act, LBalanceListenersActivity.class);
                intent.putExtra("id", lbalanceTable.getChecked(1));
                act.startActivity(intent);
            }
        });

        final Button ec2_lbalance_az_button = act.findViewById(R.id.ec2_lbalance_az_button);
        // The zone dialog lists current zones one per line for editing.
        ec2_lbalance_az_button.setOnClickListener(new Util.OnClickDialogAction(act, R.layout.ec2_lbalance_zone));
    }

    /**
     * Prefills the health check or zone dialog from the cached description of the selected
     * balancer. With nothing selected, or a name missing from balancers, the dialog is left as it is.
     */
    public void onPrepareDialog (int id, Dialog dialog) {
        // Every dialog built by onCreateDialog comes from AlertDialog.Builder, so the cast holds
        // for them.
        final AlertDialog dial = (AlertDialog)dialog;
        final String lbname = lbalanceTable.getChecked(1);
        if (lbname == null) {
            return;
        }
        final LoadBalancerDescription lb = balancers.get(lbname);
        if (lb == null) {
            return;
        }
        if (id == R.layout.ec2_lbalance_hc) {
            final HealthCheck hc = lb.getHealthCheck();
            String target = hc.getTarget();
            // A target has the form PROTOCOL:port with an optional path; without a colon the
            // fields keep their earlier values.
            if (target.contains(":")) {
                String protocol = target.substring(0, target.indexOf(':'));
                if(protocol.equals("TCP")) {
                    ((RadioButton) dial.findViewById(R.id.lbalance_protocol_tcp)).setChecked(true);
                }
                if(protocol.equals("HTTP")) {
                    ((RadioButton) dial.findViewById(R.id.lbalance_protocol_http)).setChecked(true);
                }
                if(protocol.equals("HTTPS")) {
                    ((RadioButton) dial.findViewById(R.id.lbalance_protocol_https)).setChecked(true);
                }
                if(protocol.equals("SSL")) {
                    ((RadioButton) dial.findViewById(R.id.lbalance_protocol_ssl)).setChecked(true);
                }
                // Example "HTTP:80/index.html": protocol is "HTTP", the rest "80/index.html"
                // splits into path "/index.html" and port text "80".
                target = target.substring(target.indexOf(':') + 1);
                String path = null;
                if (target.contains("/")) {
                    path = target.substring(target.indexOf('/'));
                    target = target.substring(0, target.indexOf('/'));
                }
                // The part before any slash must be a decimal number; parseInt throws otherwise.
                Integer port = Integer.parseInt(target);
                // The path row is shown only when the target carried a path, matching the Ok
                // handler, which appends the path only while that row is visible.
                if(path!= null) {
                    ((EditText) dial.findViewById(R.id.lbalance_path)).setText(path);
                    dial.findViewById(R.id.tableRow2).setVisibility(View.VISIBLE);
                }
                else {
                    dial.findViewById(R.id.tableRow2).setVisibility(View.GONE);
                }
                ((EditText) dial.findViewById(R.id.lbalance_port)).setText(port.toString());
                ((EditText) dial.findViewById(R.id.lbalance_timeout)).setText(hc.getTimeout().toString());
                ((EditText) dial.findViewById(R.id.lbalance_interval)).setText(hc.getInterval().toString());
                ((EditText) dial.findViewById(R.id.lbalance_uht)).setText(hc.getUnhealthyThreshold().toString());
                ((EditText) dial.findViewById(R.id.lbalance_ht)).setText(hc.getHealthyThreshold().toString());
            }

        }
        else if (id == R.layout.ec2_lbalance_zone) {
            // Zones are joined with newlines so the zone Ok handler can split the edited text back
            // into names, e.g. zoneA and zoneB give "zoneA\nzoneB".
            List<String> zones = lb.getAvailabilityZones();
            String zone = "";
            for (String zoneName:zones) {
                zone += zoneName;
                if (zones.indexOf(zoneName)!=zones.size()-1) {
                    zone+="\n";
                }
            }
            EditText ed = dial.findViewById(R.id.editName);
            ed.setText(zone);
        }
    }

    public Dialog onCreateDialog(int id)
    {
        // Stays null for a layout id this fragment does not handle.
        Dialog created = null;
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the builder places the view in the dialog.
        final View layout = inflater.inflate(id, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setView(layout);

        if (id == R.layout.ec2_lbalance_create) {

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    final CreateLoadBalancerRequest req = new CreateLoadBalancerRequest();
                    final EditText ed = layout.findViewById(R.id.editName);
                    // The typed text is sent as the name without checks; the service rejects names
                    // it does not accept, and that lands in the catch.
                    req.setLoadBalancerName(ed.getText().toString());

                    List<Listener> listeners = new LinkedList<Listener>();
                    // New balancers always get one listener, HTTP port 80 to instance port 80.
                    listeners.add(new Listener("HTTP", 80, 80));
                    req.setListeners(listeners);

                    try {
                        // Every zone the EC2 client reports for the region is enabled on the new
                        // balancer.
                        List<AvailabilityZone> availZones = client.describeAvailabilityZones().getAvailabilityZones();
                        List<String> zones = new LinkedList<String>();
                        for (AvailabilityZone az:availZones) {
                            zones.add(az.getZoneName());
                        }
                        req.setAvailabilityZones(zones);
                        AWSAndroidDemo.clientManager.lb().createLoadBalancer(req);
                        // The refresh and dismiss run only after the create call returns without
                        // throwing.
                        act.updateDataInstances();
                        dialog.dismiss();
                    }
                    catch (Exception e) {
                        Toast.makeText(act, "Error creating load balancer " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else if (id == R.layout.ec2_lbalance_zone) {

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    final EditText ed = layout.findViewById(R.id.editName);
                    // The target balancer is the one checked in the table when Ok is pressed.
                    final String lb = lbalanceTable.getChecked(1);
                    final DisableAvailabilityZonesForLoadBalancerRequest disableReq = new DisableAvailabilityZonesForLoadBalancerRequest();
                    final EnableAvailabilityZonesForLoadBalancerRequest enableReq = new EnableAvailabilityZonesForLoadBalancerRequest();
                    disableReq.setLoadBalancerName(lb);
                    enableReq.setLoadBalancerName(lb);

                    try {
                        // If the selected name is not in balancers, balancer is null and the next line
                        // throws; the catch below turns that into a toast.
                        final LoadBalancerDescription balancer = balancers.get(lb);

                        List<String> zones = new ArrayList<String>();
                        List<String> oldzones = balancer.getAvailabilityZones();
                        List<String> todisable = new ArrayList<String>();
                        List<String> toenable = new ArrayList<String>();
                        // Splitting on runs of newlines skips blank lines between names; each
                        // remaining line is taken as a zone name as typed.
                        for (String zoneText:ed.getEditableText().toString().split("[\\n]+")) {
                            zones.add(zoneText);
                        }
                        // Example: old zones [zoneA, zoneB] and text "zoneB\nzoneC" give toenable
                        // [zoneC] and todisable [zoneA].
                        for (String z:zones) {
                            if (!oldzones.contains(z)) {
                                toenable.add(z);
                            }
                        }
                        for (String z:oldzones) {
                            if (!zones.contains(z)) {
                                todisable.add(z);
                            }
                        }
                        disableReq.setAvailabilityZones(todisable);
                        enableReq.setAvailabilityZones(toenable);
                        // Each call is made only when it has zones to send, and disabling runs
                        // before enabling.
                        if (!todisable.isEmpty()) {
                            AWSAndroidDemo.clientManager.lb().disableAvailabilityZonesForLoadBalancer(disableReq);
                        }
                        if (!toenable.isEmpty()) {
                            AWSAndroidDemo.clientManager.lb().enableAvailabilityZonesForLoadBalancer(enableReq);
                        }
                        act.updateDataInstances();
                        dialog.dismiss();

                    } catch (Exception e) {
                        // Any failure, including a missing cached balancer or a service error,
                        // ends as this toast.
                        Toast.makeText(act, "Error creating load balancer " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

            });
        }
        else if(id == R.layout.ec2_lbalance_hc) {

            // Shared by the four protocol buttons; it reacts only to the button being checked, and
            // any label containing "HTTP", so HTTP and HTTPS, shows the path row.
            final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The unchecked event from the previous button is ignored so it cannot hide
                    // the row the new button just showed.
                    if (isChecked)
                        if (buttonView.getText().toString().contains("HTTP"))
                            layout.findViewById(R.id.tableRow2).setVisibility(View.VISIBLE);
                        else
                            layout.findViewById(R.id.tableRow2).setVisibility(View.GONE);
                }
            };
            ((RadioButton) layout.findViewById(R.id.lbalance_protocol_tcp)).setOnCheckedChangeListener(checkListener);
            ((RadioButton) layout.findViewById(R.id.lbalance_protocol_http)).setOnCheckedChangeListener(checkListener);
            ((RadioButton) layout.findViewById(R.id.lbalance_protocol_https)).setOnCheckedChangeListener(checkListener);
            ((RadioButton) layout.findViewById(R.id.lbalance_protocol_ssl)).setOnCheckedChangeListener(checkListener);

            // Rebuilds the whole health check from the form, so every numeric field must parse for
            // the request to be sent.
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    final ConfigureHealthCheckRequest req = new ConfigureHealthCheckRequest();

                    // Uses the balancer checked in the table at the moment Ok is pressed.
                    req.setLoadBalancerName(lbalanceTable.getChecked(1));
                    final HealthCheck hc = new HealthCheck();
                    req.setHealthCheck(hc);
                    try {
                        // Integer.decode also takes hex and octal forms, so "010" becomes 8, not
                        // 10.
                        hc.setTimeout(Integer.decode(((EditText) layout.findViewById(R.id.lbalance_timeout)).getEditableText().toString()));
                        hc.setInterval(Integer.decode(((EditText) layout.findViewById(R.id.lbalance_interval)).getEditableText().toString()));
                        hc.setUnhealthyThreshold(Integer.decode(((EditText) layout.findViewById(R.id.lbalance_uht)).getEditableText().toString()));
                        hc.setHealthyThreshold(Integer.decode(((EditText) layout.findViewById(R.id.lbalance_ht)).getEditableText().toString()));
                        String target = ((EditText) layout.findViewById(R.id.lbalance_port)).getEditableText().toString();
                        // The path is appended only while its row is visible, so a TCP or SSL
                        // target carries port only.
                        if (layout.findViewById(R.id.tableRow2).getVisibility()==View.VISIBLE) {
                            target += ((EditText) layout.findViewById(R.id.lbalance_path)).getEditableText().toString();
                        }
                        // The prefix comes from whichever protocol button is checked, e.g. port
                        // "80", path "/ping" and HTTP give "HTTP:80/ping".
                        if (((RadioButton) layout.findViewById(R.id.lbalance_protocol_tcp)).isChecked()) {
                            target = "TCP:" + target;
                        }
                        if (((RadioButton) layout.findViewById(R.id.lbalance_protocol_http)).isChecked()) {
                            target = "HTTP:" + target;
                        }
                        if (((RadioButton) layout.findViewById(R.id.lbalance_protocol_https)).isChecked()) {
                            target = "HTTPS:" + target;
                        }
                        if (((RadioButton) layout.findViewById(R.id.lbalance_protocol_ssl)).isChecked()) {
                            target = "SSL:" + target;
                        }

                        hc.setTarget(target);

                        // The service validates the target and thresholds; a rejection reaches the
                        // catch and the dialog stays open.
                        AWSAndroidDemo.clientManager.lb().configureHealthCheck(req);
                        act.updateDataInstances();
                        dialog.dismiss();

                    } catch (Exception e) {
                        Toast.makeText(act, "Error creating load balancer " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
        else {
            // Unknown layout ids yield no dialog.
            return created;
        }

        created = builder.create();
        return created;
    }

    public void UpdateUI() {
        // The delete button goes into enableOnCheck; the instance, health check, listener and zone
        // buttons go into enableOnOne, since each acts on a single name read through
        // getChecked(1).
        final Table.CheckBoxListener tc = new Table.CheckBoxListener();
        tc.enableOnCheck.add(act.findViewById(R.id.ec2_lbalance_delete_button));
        tc.enableOnOne.add(act.findViewById(R.id.ec2_lbalance_ic_button));
        tc.enableOnOne.add(act.findViewById(R.id.ec2_lbalance_hc_button));
        tc.enableOnOne.add(act.findViewById(R.id.ec2_lbalance_lc_button));
        tc.enableOnOne.add(act.findViewById(R.id.ec2_lbalance_az_button));
        // Sets the buttons' starting state before any checkbox event arrives.
        tc.initState();

        // The listener is attached before the table's UpdateUI so rows it builds report their
        // checkbox changes to it.
        lbalanceTable.tcheck = tc;
        lbalanceTable.UpdateUI();
    }
}
