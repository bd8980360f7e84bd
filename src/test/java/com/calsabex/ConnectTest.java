/*
 * Robolectric tests for Connect (main_ec2_button) on the main screen. Each test resets the AWS
 * stub. mainScreen stores a single account, launches the main screen and selects the region and
 * service whose labels contain the given text. The tests then check which activity Connect
 * started, the region globals that Util now holds, or the toast shown when Connect fails.
 */
package com.calsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.calsabex.cfront.CFActivity;
import com.calsabex.ec2.EC2Activity;
import com.calsabex.r53.R53Activity;
import com.calsabex.rds.RDSActivity;
import com.calsabex.s3.S3Activity;
import com.calsabex.sns.SNSActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connect on the main screen: the account's keys, the region and the service chosen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.resetStub();
    }

    @Test
    public void connectStartsTheChosenServiceInTheChosenRegion() {
        // The two arrays are parallel: each service label at index i is paired with the activity
        // expected at the same index.
        String[] services = {"Amazon EC2", "Amazon S3", "Amazon SNS", "Amazon RDS", "Amazon R53", "Amazon CF"};
        Class<?>[] activities = {EC2Activity.class, S3Activity.class, SNSActivity.class, RDSActivity.class,
                R53Activity.class, CFActivity.class};
        for (int i = 0; i < services.length; i++) {
            // Each pass launches a fresh main screen, so a start recorded in one pass does not
            // carry over into the next.
            AWSAndroidDemo main = AppDriver.mainScreen("eu-west-1", services[i]);
            AppDriver.click(main, R.id.main_ec2_button);
            // Only the started intent's class name is checked; the service activity itself is
            // never built here.
            assertEquals(activities[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // For every one of the six services, the endpoint expected in Util is the EC2 host of
            // the chosen region.
            assertEquals("ec2.eu-west-1.amazonaws.com", Util.globalendpoint);
            assertEquals("eu-west-1", Util.globalregionname);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aRegionTheServiceDoesNotReturnIsReported() {
        AWSAndroidDemo main = AppDriver.mainScreen("us-east-1", "Amazon S3");
        Spinner regions = (Spinner) main.findViewById(R.id.awsregion);
        ((ArrayAdapter<String>) regions.getAdapter()).add("Atlantis (xx-atlantis-1)");
        AppDriver.select(regions, "Atlantis");
        AppDriver.click(main, R.id.main_ec2_button);
        // The toast names the code taken from inside the parentheses, xx-atlantis-1.
        assertEquals("Unable to select region xx-atlantis-1", AppDriver.toast());
    }

    @Test
    public void anUnreachableServiceLeavesTheMainScreen() {
        AWSAndroidDemo main = AppDriver.mainScreen("us-east-1", "Amazon EC2");
        // The proxy port is set to 1 only for the duration of the click, so the connection attempt
        // fails.
        AppDriver.unreachable(() -> AppDriver.click(main, R.id.main_ec2_button));
        assertTrue(AppDriver.toast(), AppDriver.toast().startsWith("Failed to connect. "));
        // No activity was started, so the user stays on the main screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
