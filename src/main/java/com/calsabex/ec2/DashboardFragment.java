/*
 * Shows a plain-text count of the account's EC2 resources in the current region on the dashboard
 * pane, and offers a button that opens the public AWS status page. UpdateModel makes one describe
 * call per resource kind and stores the formatted summary in message. UpdateUI copies message into
 * the text view, so it shows whatever the last UpdateModel produced.
 */
package com.calsabex.ec2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.calsabex.R;

import java.util.List;

final class DashboardFragment extends EC2Activity.EC2Fragment {
	String message;
	private final EC2Activity act;
	DashboardFragment(EC2Activity _act){
		_act.super(R.id.ec2_dashboard_pane);
		act = _act;
		ToggleButton dashboardButton = (ToggleButton) act.findViewById(R.id.ec2_dashboard_button);
		dashboardButton.setOnClickListener(_act.new OnPaneSelectListener(dashboardButton, R.id.ec2_dashboard_pane));
	}
	@Override
	public void UpdateUI() {
		TextView tv = (TextView) act.findViewById(R.id.ec2_dashboard_text);
		tv.setText(message);
	}
	@Override
	public void InitUI() {
		Button ec2_dashboard_viewstatus = (Button) act.findViewById(R.id.ec2_dashboard_viewstatus);
		ec2_dashboard_viewstatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the AWS service health page in whichever app handles web addresses.
				act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://status.aws.amazon.com/")));
			}
		});
	}
	@Override
	public void UpdateModel() {
		// Cleared first, so if any describe call throws, UpdateUI shows empty text rather than the
		// previous summary.
		message = "";
		int instances = 0;
		// Across all reservations, only instances whose state name is "running" are counted;
		// stopped or pending ones are skipped.
		List<Reservation> lsr = client.describeInstances().getReservations();
		for (Reservation r : lsr) {
			List<Instance> lsi = r.getInstances();
			for (Instance i : lsi) {
				if (i.getState().getName().equals("running"))
					instances++;
			}
		}
		int eips = client.describeAddresses().getAddresses().size();
		int volumes = client.describeVolumes().getVolumes().size();
		int sgroups = client.describeSecurityGroups().getSecurityGroups().size();
		String myid = EC2Activity.GetMyID();
		// Restricted to the user's own id, since an unfiltered snapshot listing also includes
		// snapshots that others have shared or made public.
		int snapshots = client.describeSnapshots(new DescribeSnapshotsRequest().withOwnerIds(myid)).getSnapshots()
				.size();
		int keys = client.describeKeyPairs().getKeyPairs().size();
		int pgroups = client.describePlacementGroups().getPlacementGroups().size();
		// Each count gets an "s" unless it is exactly 1, so 0 reads "0 Running Instances" and 1
		// reads "1 Running Instance".
		message = "You are using the following Amazon EC2 resources in current region:\n" + instances
				+ " Running Instance" + (instances != 1 ? "s" : "") + "\n" + eips + " Elastic IP" + (eips != 1 ? "s" : "") + "\n"
				+ volumes + " EBS Volume" + (volumes != 1 ? "s" : "") + "\n" + snapshots + " Snapshot"
				+ (snapshots != 1 ? "s" : "") + "\n" + keys + " Key Pair" + (keys != 1 ? "s" : "") + "\n" + sgroups
				+ " Security Group" + (sgroups != 1 ? "s" : "") + "\n" + pgroups + " Placement Group"
				+ (pgroups != 1 ? "s" : "");
	}
}
