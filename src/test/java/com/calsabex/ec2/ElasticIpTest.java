/*
 * Walks one Elastic IP through allocate, a failed associate while no instance exists, associate,
 * disassociate and release on the EIP pane. Each step is checked both in the pane's row and
 * through describeAddresses.
 */
package com.calsabex.ec2;

import static com.calsabex.ec2.Ec2Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsabex.AppDriver;
import com.calsabex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElasticIpTest {
    @Before
    public void reset() throws Exception {
        AppDriver.resetStub();
    }

    /** Associate offers running instances (with none, Ok tells of the error); release and disassociate follow use. */
    @Test
    public void allocateAssociateDisassociateRelease() throws Exception {
        EC2Activity a = pane(R.id.ec2_eip_button);
        AppDriver.click(a, R.id.ec2_eip_create_button);
        AppDriver.ok();
        String ip = ec2().describeAddresses().getAddresses().get(0).getPublicIp();
        // An unassociated address shows only its domain after the bar.
        assertEquals(ip + "|Domain: standard\n||", row(a));

        AppDriver.check(a, R.id.eipsTableLayout, ip);
        // Disassociate is off while the address is not associated.
        assertFalse(a.findViewById(R.id.ec2_eip_disassociate_button).isEnabled());
        AppDriver.click(a, R.id.ec2_eip_associate_button);
        AppDriver.ok();
        // With no instance to offer, Ok ends in an error toast instead of an association.
        assertTrue(AppDriver.toast(), AppDriver.toast().startsWith("Error associating ip"));

        // Running an instance now gives the associate dialog something to choose.
        String instance = runInstanceIn("us-east-1a");
        AppDriver.click(a, R.id.ec2_eip_associate_button);
        AppDriver.ok();
        assertEquals(instance, ec2().describeAddresses().getAddresses().get(0).getInstanceId());
        assertTrue(row(a), row(a).startsWith(ip + "|Instance: " + instance + "\nDomain: standard\nPublic DNS: "));

        AppDriver.check(a, R.id.eipsTableLayout, ip);
        // Release is off while the address is in use.
        assertFalse(a.findViewById(R.id.ec2_eip_delete_button).isEnabled());
        AppDriver.click(a, R.id.ec2_eip_disassociate_button);
        AppDriver.ok();
        // After disassociate, the SDK reports an empty instance ID rather than none.
        assertEquals("", ec2().describeAddresses().getAddresses().get(0).getInstanceId());
        assertEquals(ip + "|Domain: standard\n||", row(a));

        AppDriver.check(a, R.id.eipsTableLayout, ip);
        AppDriver.click(a, R.id.ec2_eip_delete_button);
        AppDriver.ok();
        assertEquals(0, AppDriver.rows(a, R.id.eipsTableLayout).size());
        assertEquals(0, ec2().describeAddresses().getAddresses().size());
    }

    /**
     * The pane holds at most one address in this test, so the first row is the one under test.
     */
    private static String row(EC2Activity a) {
        return AppDriver.rows(a, R.id.eipsTableLayout).get(0);
    }
}
