/*
 * Exercises the instance pane of EC2Activity: state changes through confirm dialogs, launching
 * from an AMI with the create form, details and making an image, and the SSH and connection
 * intents. Instances are run through runInstance after connect, so the tests reload before reading
 * rows and find each row by its Name tag.
 */
package com.calsabex.ec2;

import static com.calsabex.AppDriver.*;
import static com.calsabex.ec2.Ec2Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.amazonaws.services.ec2.model.*;
import com.calsabex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstancesTest {
    EC2Activity ec2;

    @Before
    public void setUp() throws Exception {
        resetStub();
        ec2 = connect("us-east-1", "Amazon EC2");
    }

    private String web() {
        // Re-read on every call, so each assertion sees the state after the latest action.
        return row(ec2, R.id.instanceTableLayout, "web");
    }

    /**
     * Selects the web row, presses the button, checks the title "Are you sure you want to <what>?"
     * and accepts.
     */
    private void confirm(int button, String what) {
        check(ec2, R.id.instanceTableLayout, "web");
        click(ec2, button);
        assertEquals("Are you sure you want to " + what + "?", shadowOf((AlertDialog) dialog()).getTitle().toString());
        ok();
    }

    @Test
    public void listStopStartRebootTerminate() {
        String id = runInstance("web").getInstanceId();
        // The instance was launched through the SDK after connect, so the pane must reload to list
        // it.
        reload(ec2);
        assertTrue(web(), web().startsWith("web|Instance ID: " + id + "\n") && web().contains("State: running"));
        check(ec2, R.id.instanceTableLayout, "web");
        // Start is off for an instance that is already running.
        assertFalse(ec2.findViewById(R.id.ec2_instance_start_button).isEnabled());
        click(ec2, R.id.ec2_instance_stop_button);
        assertEquals("Are you sure you want to stop instance?", shadowOf((AlertDialog) dialog()).getTitle().toString());
        ok();
        assertTrue(web(), web().contains("State: stopped"));
        confirm(R.id.ec2_instance_start_button, "start instance");
        assertTrue(web(), web().contains("State: running"));
        confirm(R.id.ec2_instance_restart_button, "restart instance");
        assertTrue(web(), web().contains("State: running"));
        confirm(R.id.ec2_instance_delete_button, "terminate instance");
        // After terminate, the row stays listed with the state terminated.
        assertTrue(web(), web().contains("State: terminated"));
    }

    @Test
    public void launchFromAmiWithNameKeyZoneAndGroup() throws Exception {
        // The key pair and group are made before the form opens, so its spinners can list them.
        ec2().createKeyPair(new CreateKeyPairRequest("k1"));
        ec2().createSecurityGroup(new CreateSecurityGroupRequest("web-sg", "web servers"));
        click(ec2, R.id.ec2_ami_button);
        type(ec2, R.id.ec2_ami_search, AMI_SEARCH);
        select(ec2, R.id.ec2_ami_filter, "Amazon Images");
        // The search and the Amazon Images filter narrow the list, and the first ami- row is
        // launched.
        check(ec2, R.id.amisTableLayout, "ami-");
        click(ec2, R.id.ec2_ami_create_instance_button);
        InstanceCreateActivity create = next(ec2);
        type(create, R.id.createInstanceName, "app1");
        select(create, R.id.createInstanceType, "m1.small");
        select(create, R.id.createInstanceKey, "k1");
        select(create, R.id.createInstancePlacement, "us-east-1b");
        select(create, R.id.createInstanceSecurity, "web-sg");
        // A count that is not a number: the form stays open and tells why.
        type(create, R.id.createInstanceMax, "");
        click(create, R.id.buttonOk);
        // An empty max count makes the launch fail with NumberFormatException, and the form stays
        // open.
        assertTrue(toast(), toast().startsWith("Error launching new instance java.lang.NumberFormatException"));
        assertFalse(create.isFinishing());
        type(create, R.id.createInstanceMax, "1");
        type(create, R.id.createInstanceUdata, "#!/bin/sh\necho hello");
        click(create, R.id.buttonOk);
        assertTrue(toast(), create.isFinishing());

        click(ec2, R.id.ec2_instances_button);
        // The instance ID is cut out of the app1 row and looked up through the SDK.
        Instance i = describe(row(ec2, R.id.instanceTableLayout, "app1").replaceAll("(?s).*Instance ID: (\\S+).*", "$1"));
        assertEquals("m1.small", i.getInstanceType());
        assertEquals("k1", i.getKeyName());
        assertEquals("us-east-1b", i.getPlacement().getAvailabilityZone());
        assertEquals("web-sg", i.getSecurityGroups().get(0).getGroupName());
        String data = ec2().describeInstanceAttribute(new DescribeInstanceAttributeRequest(i.getInstanceId(), "userData"))
                .getInstanceAttribute().getUserData();
        // User data is stored in Base64; decoding with flag 0 (DEFAULT) gives back the script as
        // typed.
        assertEquals("#!/bin/sh\necho hello", new String(android.util.Base64.decode(data, 0), "UTF-8"));
    }

    @Test
    public void detailsAndCreateAmi() throws Exception {
        String id = runInstance("web").getInstanceId();
        reload(ec2);
        check(ec2, R.id.instanceTableLayout, "web");
        click(ec2, R.id.ec2_instance_edit_button);
        EditInstanceActivity details = next(ec2);
        assertEquals("Instance " + id + " details", shown(details, R.id.InstanceEditCaption));
        assertTrue(shown(details, R.id.InstanceEditDetails).contains("\nState: running\n"));
        // The tags panel lists each tag as key: value, one per line.
        assertEquals("Name: web\n", shown(details, R.id.InstanceEditTagsDetails));

        click(ec2, R.id.ec2_instance_toami_button);
        typeInDialog(R.id.createAmiName, "web-image");
        typeInDialog(R.id.createAmiDescription, "web server image");
        ok();
        // The new image is the only one the account owns.
        Image image = ec2().describeImages(new DescribeImagesRequest().withOwners("self")).getImages().get(0);
        assertEquals("web-image", image.getName());
        click(ec2, R.id.ec2_ami_button);
        assertTrue(row(ec2, R.id.amisTableLayout, "web server image").contains("AMI ID: " + image.getImageId()));
    }

    @Test
    public void connectAndConnectionsIntents() {
        String id = runInstance("web").getInstanceId();
        reload(ec2);
        check(ec2, R.id.instanceTableLayout, "web");
        String dns = describe(id).getPublicDnsName();
        assertEquals("ec2-user@" + dns + "#" + id, shown(ec2, R.id.ec2_instance_connect_edit));
        click(ec2, R.id.ec2_instance_connect_button);
        assertEquals("ssh://ec2-user@" + dns + "#" + id, shadowOf(ec2).getNextStartedActivity().getDataString());

        click(ec2, R.id.ec2_instance_connections_button);
        // Choosing HTTPS fills in port 443, and the suffix is appended after the port in the URL
        // that is started.
        click(dialog().findViewById(R.id.ec2_connect_protocol_https));
        assertEquals("443", inDialog(R.id.ec2_connect_port).getText().toString());
        typeInDialog(R.id.ec2_connect_suffix, "/status");
        ok();
        assertEquals("https://" + dns + ":443/status", shadowOf(ec2).getNextStartedActivity().getDataString());
    }
}
