/*
 * Checks the AMI pane of EC2Activity: listing by filter, platform and search, showing details and
 * de-registering an image the account owns, and editing launch permissions. setUp resets state,
 * connects, runs a named instance and makes an image of it through the SDK, then opens the pane.
 * The first listing is therefore expected to show just that one image. Assertions compare the
 * pane's rows and screens with what describeImages and describeImageAttribute return.
 */
package com.calsabex.ec2;

import static com.calsabex.AppDriver.*;
import static com.calsabex.ec2.Ec2Steps.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.RadioButton;

import com.amazonaws.services.ec2.model.*;
import com.calsabex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmiTest {
    EC2Activity ec2;
    /**
     * The ID of the image made in setUp, the only image the account owns.
     */
    String mine;

    @Before
    public void setUp() throws Exception {
        resetStub();
        ec2 = connect("us-east-1", "Amazon EC2");
        String instance = runInstance("web").getInstanceId();
        // The image is made before the AMI pane opens, so the pane's first listing includes it.
        mine = ec2().createImage(new CreateImageRequest(instance, "web-image").withDescription("web image")).getImageId();
        click(ec2, R.id.ec2_ami_button);
    }

    private Image image() {
        // Reads the image back through the SDK, so its public flag reflects what the permissions
        // screen saved.
        return ec2().describeImages(new DescribeImagesRequest().withImageIds(mine)).getImages().get(0);
    }

    private void filter(String filter, String platform, String search) {
        type(ec2, R.id.ec2_ami_search, search);
        select(ec2, R.id.ec2_ami_platform, platform);
        select(ec2, R.id.ec2_ami_filter, filter);
    }

    @Test
    public void filtersPlatformAndSearch() {
        List<String> rows = rows(ec2, R.id.amisTableLayout);
        assertEquals(1, rows.size());
        // With no filtering, the default listing shows only the account's own image, with its
        // description before the bar.
        assertTrue(rows.get(0), rows.get(0).startsWith("web image|AMI ID: " + mine + "\n"));

        filter("Amazon Images", "Windows", "");
        rows = rows(ec2, R.id.amisTableLayout);
        assertFalse(rows.isEmpty());
        // Every Amazon Windows image listed is public.
        for (String r : rows)
            assertTrue(r, r.contains("Platform: windows\n") && r.contains("Visibility: Public\n"));

        filter("Public Images", "All Platforms", AMI_SEARCH);
        rows = rows(ec2, R.id.amisTableLayout);
        assertEquals(1, rows.size());
        // The search matches exactly one public image, whose source ends with AMI_SEARCH.
        assertTrue(rows.get(0), rows.get(0).contains("Source: amazon/" + AMI_SEARCH));

        filter("Private Images", "All Platforms", "no-such-location");
        // A private search that matches nothing leaves the table empty.
        assertEquals(0, rows(ec2, R.id.amisTableLayout).size());

        filter("Amazon Quick-start Images", "All Platforms", "");
        List<String> ids = new ArrayList<String>();
        for (String r : rows(ec2, R.id.amisTableLayout))
            ids.add(r.replaceAll("(?s).*AMI ID: (\\S+).*", "$1"));
        Collections.sort(ids);
        assertEquals(Arrays.asList("ami-0da96764", "ami-13f9307a", "ami-17f9307e", "ami-1b814f72", "ami-31814f58",
                "ami-31d41658", "ami-33a96b5a", "ami-3d599754", "ami-3ddb1954", "ami-ab844dc2", "ami-c7d81aae",
                "ami-e4a7558d", "ami-fbf93092", "ami-fdf93094"), ids);
    }

    @Test
    public void detailsAndDeregisterOwnOnly() throws Exception {
        check(ec2, R.id.amisTableLayout, mine);
        click(ec2, R.id.ec2_ami_edit_button);
        EditAMIActivity details = next(ec2);
        assertEquals("Amazon Machine Image " + mine + " details", shown(details, R.id.AMIEditCaption));
        String d = shown(details, R.id.AMIEditDetails);
        // In the details text there is no space after "AMI ID:", unlike in the table rows.
        assertTrue(d, d.startsWith("AMI ID:" + mine + "\nAMI Name: web-image\nDescription: web image\n"));
        assertTrue(d, d.contains("\nVisibility: Private\n"));

        click(ec2, R.id.ec2_ami_delete_button);
        // Ok confirms the de-register, after which the SDK reports no self-owned image.
        ok();
        assertEquals(0, rows(ec2, R.id.amisTableLayout).size());
        assertTrue(ec2().describeImages(new DescribeImagesRequest().withOwners("self")).getImages().isEmpty());

        // Another owner's image can be looked at and launched, not de-registered or shared.
        filter("Amazon Images", "All Platforms", AMI_SEARCH);
        // With the own image gone, "ami-" picks the first listed image of another owner.
        check(ec2, R.id.amisTableLayout, "ami-");
        assertTrue(ec2.findViewById(R.id.ec2_ami_edit_button).isEnabled());
        assertFalse(ec2.findViewById(R.id.ec2_ami_delete_button).isEnabled());
        assertFalse(ec2.findViewById(R.id.ec2_ami_perm_button).isEnabled());
    }

    /**
     * Selects the account's image, opens its permissions screen and returns the activity that
     * started.
     */
    private EditPermissionsActivity permissions() throws Exception {
        check(ec2, R.id.amisTableLayout, mine);
        click(ec2, R.id.ec2_ami_perm_button);
        return next(ec2);
    }

    @Test
    public void launchPermissionsPublicPrivateAndUsers() throws Exception {
        EditPermissionsActivity perm = permissions();
        // A new image starts private, with no users granted launch permission.
        assertTrue(((RadioButton) perm.findViewById(R.id.permission_private)).isChecked());
        assertEquals("No special permissions granted", shown(perm, R.id.SpecialPermList));
        click(perm, R.id.permission_public);
        // Choosing public hides the special-permissions editor.
        assertEquals(View.GONE, perm.findViewById(R.id.SpecialPermEd).getVisibility());
        click(perm, R.id.buttonOk);
        // Ok both saves the change and finishes the screen.
        assertTrue(perm.isFinishing());
        assertTrue(image().getPublic());

        perm = permissions();
        click(perm, R.id.permission_private);
        type(perm, R.id.userID, "111122223333");
        click(perm, R.id.buttonAdd);
        type(perm, R.id.userID, "444455556666");
        click(perm, R.id.buttonAdd);
        // Remove takes out 444455556666, the later entry, as the list that remains shows.
        click(perm, R.id.buttonRemove);
        assertEquals("111122223333", shown(perm, R.id.SpecialPermList));
        click(perm, R.id.buttonOk);
        assertTrue(perm.isFinishing());
        assertFalse(image().getPublic());
        // The stored launch permissions hold only the one remaining user.
        assertEquals(Arrays.asList(new LaunchPermission().withUserId("111122223333")), ec2().describeImageAttribute(
                new DescribeImageAttributeRequest(mine, "launchPermission")).getImageAttribute().getLaunchPermissions());
    }
}
