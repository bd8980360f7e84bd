/*
 * Checks that the EC2 dashboard text counts the resources made through the SDK after connect, and
 * that the status link starts an activity with the status page URL.
 */
package com.calsabex.ec2;

import static com.calsabex.AppDriver.*;
import static com.calsabex.ec2.Ec2Steps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.amazonaws.services.ec2.model.CreateKeyPairRequest;
import com.amazonaws.services.ec2.model.CreatePlacementGroupRequest;
import com.calsabex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Before
    public void setUp() throws Exception {
        resetStub();
    }

    @Test
    public void countsAndStatusLink() throws Exception {
        EC2Activity ec2 = connect("us-east-1", "Amazon EC2");
        runInstance("web");
        ec2().createKeyPair(new CreateKeyPairRequest("k1"));
        ec2().createPlacementGroup(new CreatePlacementGroupRequest("pg1", "cluster"));
        ec2().createPlacementGroup(new CreatePlacementGroupRequest("pg2", "cluster"));
        ec2().allocateAddress();
        // The volume count is read from describeVolumes rather than fixed, and the expected text
        // picks singular or plural from that number.
        int volumes = ec2().describeVolumes().getVolumes().size();
        click(ec2, R.id.ec2_dashboard_button);
        // One of a kind reads singular; none or several plural. Snapshots count the account's own only.
        assertEquals("You are using the following Amazon EC2 resources in current region:\n1 Running Instance\n"
                + "1 Elastic IP\n" + volumes + " EBS Volume" + (volumes == 1 ? "" : "s") + "\n0 Snapshots\n1 Key Pair\n"
                + "1 Security Group\n2 Placement Groups", shown(ec2, R.id.ec2_dashboard_text));

        click(ec2, R.id.ec2_dashboard_viewstatus);
        // The status link starts an activity whose data is that URL.
        assertEquals("http://status.aws.amazon.com/", shadowOf(ec2).getNextStartedActivity().getDataString());
    }
}
