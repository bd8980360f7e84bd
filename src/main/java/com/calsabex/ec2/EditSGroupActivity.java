/*
 * Shows one EC2 security group, looked up by the "name" intent extra, and lets the user add
 * inbound rules and revoke checked ones. onResume fetches the group to fill the caption and keep
 * its group id, wires the buttons, builds the rules table and calls the inherited
 * updateDataInstances. updateData turns each rule into a row of port text, protocol and
 * comma-joined sources, and the delete action parses those same cells back into IpPermission
 * objects, so the two formats must stay in step. Deletion goes through a confirmation dialog that
 * holds the pending action in the inherited unconfirmed fields.
 */
package com.calsabex.ec2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.RevokeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.UserIdGroupPair;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class EditSGroupActivity extends AbstractActivity {

	/**
	 * Group id from the lookup in onResume; every authorize and revoke request is addressed by
	 * this id, not by the name.
	 */
	String sgroupid = null;

	private Table rulesTable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout id is handed to the inherited onCreate.
		super.onCreate(savedInstanceState, R.layout.ec2_sgroup_edit);
	}

	@Override
	public void onResume() {
		super.onResume();

		TextView caption = (TextView) findViewById(R.id.SgroupEditCaption);

		AmazonEC2Client client = AWSAndroidDemo.clientManager.ec2();

		try {
			DescribeSecurityGroupsRequest req = new DescribeSecurityGroupsRequest();
			List<String> names = new LinkedList<String>();
			names.add(getIntent().getExtras().getString("name"));
			req.setGroupNames(names);

			DescribeSecurityGroupsResult ress = client
					.describeSecurityGroups(req);
			// Takes the first group matched by the name.
			SecurityGroup sg = ress.getSecurityGroups().get(0);
			// E.g. name "web" and description "front end" give "web, front end[" followed by the
			// group id and "]".
			caption.setText(new StringBuilder().append(sg.getGroupName())
					.append(", ").append(sg.getDescription()).append("[")
					.append(sg.getGroupId()).append("]").toString());

			sgroupid = sg.getGroupId();
		} catch (AmazonClientException e) {
			Toast.makeText(this, "Connection error. " + e.getMessage(),
					Toast.LENGTH_LONG).show();
			// A failed lookup shows the error and closes the activity.
			finish();
		}

		wireButtons();

		// A new Table wraps the layout's table on each resume; column 1 holds the port text and is
		// sorted as integers.
		rulesTable = new Table(this, R.id.rulesTableLayout,
				new Pair<Integer, Table.SortingType>(1, Table.SortingType.INT));

		updateDataInstances();
	}

	@Override
	protected void wireButtons() {

		Button ec2_sgroup_inbound_create_button = (Button) findViewById(R.id.ec2_sgroup_inbound_create_button);
		ec2_sgroup_inbound_create_button
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showDialog(R.layout.ec2_sgroup_rule_create);
					}
				});

		Button ec2_sgroup_inbound_edit_button = (Button) findViewById(R.id.ec2_sgroup_inbound_edit_button);
		ec2_sgroup_inbound_edit_button
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Opens the same empty create dialog, so confirming adds a new rule and
						// leaves the checked one unchanged.
						showDialog(R.layout.ec2_sgroup_rule_create);
					}
				});
		Button ec2_sgroup_inbound_delete_button = (Button) findViewById(R.id.ec2_sgroup_inbound_delete_button);
		ec2_sgroup_inbound_delete_button
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Both are stored before showDialog because the confirm dialog reads the
						// description for its title and its Ok button runs the action.
						unconfirmedDescr = "delete rule";
						unconfirmed = new Util.onOkAction() {
							@Override
							public void Action() {
								try {
									AmazonEC2Client client = AWSAndroidDemo.clientManager
											.ec2();

									RevokeSecurityGroupIngressRequest req = new RevokeSecurityGroupIngressRequest();
									req.setGroupId(sgroupid);
									// Each checked row becomes its own revoke request; the one
									// request object is reused for every row.
									TableLayout tab = (TableLayout) findViewById(R.id.rulesTableLayout);
									// row 0 is the table header
									for (int i = 1; i < tab.getChildCount(); i++) {
										TableRow tr = (TableRow) tab
												.getChildAt(i);
										if (rulesTable.isChecked(tr)) {

											// Column 1 holds the port text, 2 the protocol and 3
											// the sources, in the order updateData passes them to
											// AddRow.
											String ports = rulesTable.getChecked(
													tr, 1);
											String sources = rulesTable
													.getChecked(tr, 3);

											Integer portmin, portmax;
											// A range cell is split at its first hyphen, so
											// "22-80" gives from 22 to 80. A single number gives
											// equal bounds, and "ALL" gives -1 for both.
											if (ports.contains("-")) {
												portmin = Integer.decode(ports
														.substring(0, ports
																.indexOf('-')));
												portmax = Integer
														.decode(ports.substring(
																ports.indexOf('-') + 1,
																ports.length()));
											} else {
												portmax = ports.equals("ALL") ? -1 : Integer.decode(ports);
												portmin = portmax;
											}
											IpPermission perm = new IpPermission()
													.withIpProtocol(rulesTable.getChecked(tr, 2))
													.withFromPort(portmin).withToPort(portmax);
											// The source cell joins the rule's IP ranges and
											// source group ids with commas.
											for (String source : sources.split(","))
												if (source.contains("/"))
													perm.getIpRanges().add(source);
												else
													perm.getUserIdGroupPairs().add(new UserIdGroupPair().withGroupId(source));
											// setIpPermissions replaces the previous row's rule,
											// so each call revokes exactly the rule built here.
											req.setIpPermissions(Arrays.asList(perm));
											client.revokeSecurityGroupIngress(req);
										}
									}

									// The table is refreshed only once every checked row has been
									// revoked; an exception stops at its row, leaving earlier rows
									// already revoked.
									updateDataInstances();
								} catch (AmazonServiceException e) {
									Toast.makeText(
											EditSGroupActivity.this,
											"Error deleting rule: "
													+ e.getMessage(),
											Toast.LENGTH_LONG).show();
								} catch (Exception e) {
									// Other exceptions, such as a NumberFormatException from
									// Integer.decode on a port cell it cannot parse, get a generic
									// message.
									Toast.makeText(EditSGroupActivity.this,
											"Error deleting rule",
											Toast.LENGTH_LONG).show();
								}
							}
						};
						showDialog(R.layout.confirm);
					}
				});

	}

	@Override
	protected void updateData() {

		AmazonEC2Client client = AWSAndroidDemo.clientManager.ec2();

		DescribeSecurityGroupsRequest req = new DescribeSecurityGroupsRequest();
		List<String> names = new LinkedList<String>();
		names.add(getIntent().getExtras().getString("name"));
		req.setGroupNames(names);

		DescribeSecurityGroupsResult ress = client.describeSecurityGroups(req);
		List<SecurityGroup> lssg = ress.getSecurityGroups();
		SecurityGroup sg = lssg.get(0);
		List<IpPermission> lst = sg.getIpPermissions();
		for (IpPermission p : lst) {
			String port;
			Integer fromPort = p.getFromPort();
			// A from-port of -1, or none (all traffic), means all ports and is shown as "ALL".
			// Equal bounds show one number; otherwise the cell reads "from-to".
			if (fromPort == null || fromPort == -1)
				port = "ALL";
			else if (p.getFromPort().equals(p.getToPort())) {
				port = p.getFromPort().toString();
			} else {
				port = p.getFromPort() + "-" + p.getToPort();
			}
			String protocol = p.getIpProtocol();
			String range = "";
			List<String> ss = p.getIpRanges();
			for (String s : ss) {
				if (range.length() > 0)
					range += ",";
				range += s;
			}
			List<UserIdGroupPair> uplist = p.getUserIdGroupPairs();
			for (UserIdGroupPair up : uplist) {
				if (range.length() > 0)
					range += ",";
				range += up.getGroupId();
			}

			// Argument order sets the columns that the delete action reads back by index.
			rulesTable.AddRow(port, protocol, range);
		}
	}

	/**
	 * Activity calls this on every showDialog, while onCreateDialog runs only the first time for
	 * an id, so later confirmations get their title here; it is skipped when unconfirmedDescr is
	 * null, as it is right after onCreateDialog cleared it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case R.layout.confirm:
			if (unconfirmedDescr != null) {
				AlertDialog ad = (AlertDialog) dialog;
				ad.setTitle("Are you sure you want to " + unconfirmedDescr
						+ "?");
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		LayoutInflater inflater = null;

		switch (id) {
		case R.layout.confirm: {
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(id, null);
			builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setTitle("Are you sure you want to " + unconfirmedDescr
					+ "?");
			// Cleared once used so the first onPrepareDialog does not set the same title again.
			unconfirmedDescr = null;

			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Runs the pending action, then clears it so it cannot run twice.
							unconfirmed.Action();
							unconfirmed = null;
						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling discards the pending action.
							unconfirmed = null;
							dialog.dismiss();
						}
					});

			dialog = builder.create();
			break;
		}
		case R.layout.ec2_sgroup_rule_create: {
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(id, null);
			builder = new AlertDialog.Builder(this);
			builder.setView(layout);

			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								AmazonEC2Client client = AWSAndroidDemo.clientManager
										.ec2();

								AuthorizeSecurityGroupIngressRequest req = new AuthorizeSecurityGroupIngressRequest();
								String protocol = "";
								// Checked in the order tcp, udp, icmp, so the last checked wins;
								// with none checked the protocol is sent as an empty string.
								if (((RadioButton) layout
										.findViewById(R.id.sgroup_rule_protocol_tcp))
										.isChecked())
									protocol = "tcp";
								if (((RadioButton) layout
										.findViewById(R.id.sgroup_rule_protocol_udp))
										.isChecked())
									protocol = "udp";
								if (((RadioButton) layout
										.findViewById(R.id.sgroup_rule_protocol_icmp))
										.isChecked())
									protocol = "icmp";

								String ports = ((EditText) layout
										.findViewById(R.id.sgroup_rule_port))
										.getText().toString();
								Integer portmin, portmax;
								// "80-22" is parsed as 80 and 22 and swapped into 22 to 80; a
								// single number gives equal bounds. Integer.decode also reads hex
								// like "0x50", while "ALL" or an empty field throws and lands in
								// the generic catch.
								if (ports.contains("-")) {
									portmin = Integer
											.decode(ports.substring(0,
													ports.indexOf('-')));
									portmax = Integer.decode(ports
											.substring(
													ports.indexOf('-') + 1,
													ports.length()));
									if (portmin > portmax) {
										Integer i = portmin;
										portmin = portmax;
										portmax = i;
									}
								} else {
									portmax = Integer.decode(ports);
									portmin = portmax;
								}

								req.setGroupId(sgroupid);
								req.setIpProtocol(protocol);

								String source = ((EditText) layout
										.findViewById(R.id.sgroup_rule_source))
										.getText().toString();

								req.setFromPort(portmin);
								req.setToPort(portmax);

								// The source text is always sent as a CIDR range; this dialog
								// builds no group-id source.
								req.setCidrIp(source);

								client.authorizeSecurityGroupIngress(req);

								// Refresh and dismiss run only when the request succeeded; a
								// failure shows a toast instead.
								updateDataInstances();
								dialog.dismiss();
							} catch (AmazonServiceException e) {
								Toast.makeText(
										EditSGroupActivity.this,
										"Error creating rule: " + e.getMessage(),
										Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								Toast.makeText(EditSGroupActivity.this,
										"Error creating rule", Toast.LENGTH_LONG)
										.show();
							}
						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			dialog = builder.create();
			break;
		}
		}

		return dialog;
	}

	@Override
	protected void updateUI() {
		// The delete and edit buttons are put in the listener's enableOnCheck list and initState
		// is called, then the listener is attached to the table before UpdateUI redraws it.
		Table.CheckBoxListener tc = new Table.CheckBoxListener();
		tc.enableOnCheck.add(findViewById(R.id.ec2_sgroup_inbound_delete_button));
		tc.enableOnCheck.add(findViewById(R.id.ec2_sgroup_inbound_edit_button));
		tc.initState();
		rulesTable.tcheck = tc;
		rulesTable.UpdateUI();
	}
}
