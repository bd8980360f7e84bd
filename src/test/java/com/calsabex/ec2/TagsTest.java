/*
 * Tests the tags screen for instances, AMIs and volumes. setUp connects to us-east-1 and runs an
 * instance named "web", which carries a Name=web tag. Each test checks a resource row and opens
 * its tags screen with open(), which asserts the caption. It then drives the create and edit
 * dialogs through fill() and compares the table rows with the key=value list that tags() reads
 * from the API.
 */
package com.calsabex.ec2;

import static com.calsabex.AppDriver.*;
import static com.calsabex.ec2.Ec2Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.ec2.model.*;
import com.calsabex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {
    EC2Activity ec2;
    String instance;

    @Before
    public void setUp() throws Exception {
        resetStub();
        ec2 = connect("us-east-1", "Amazon EC2");
        instance = runInstance("web").getInstanceId();
    }

    /** The tags the stand-in holds for a resource, as key=value. */
    private static List<String> tags(String id) {
        // Only tags whose resource-id matches are kept; the asserted lists depend on the order the
        // service returns them in.
        List<String> tags = new ArrayList<String>();
        for (TagDescription t : ec2().describeTags(new DescribeTagsRequest().withFilters(
                new Filter("resource-id").withValues(id))).getTags())
            tags.add(t.getKey() + "=" + t.getValue());
        return tags;
    }

    /**
     * Serves both create and edit, because both buttons open the same key/value dialog.
     */
    private void fill(TagsActivity tags, int button, String key, String value) {
        click(tags, button);
        typeInDialog(R.id.editTagKey, key);
        typeInDialog(R.id.editTagValue, value);
        ok();
    }

    private TagsActivity open(int button, String id) throws Exception {
        click(ec2, button);
        TagsActivity tags = next(ec2);
        // The caption names the checked resource id, which confirms the screen opened for the
        // intended row.
        assertEquals("Tags for " + id, shown(tags, R.id.SgroupEditCaption));
        return tags;
    }

    @Test
    public void instanceTagsListCreateEditDelete() throws Exception {
        // Reloads first so the instance table includes the instance started in setUp before its
        // row is checked.
        reload(ec2);
        check(ec2, R.id.instanceTableLayout, "web");
        TagsActivity tags = open(R.id.ec2_instance_tags_button, instance);
        // Only the Name tag that came with the instance at launch is listed.
        assertEquals(Arrays.asList("Name|Value: web\n||"), rows(tags, R.id.tagsTableLayout));
        fill(tags, R.id.ec2_tag_create_button, "env", "prod");
        assertEquals(Arrays.asList("Name=web", "env=prod"), tags(instance));
        row(tags, R.id.tagsTableLayout, "env|Value: prod\n");

        // Edit shows the checked tag and replaces it.
        check(tags, R.id.tagsTableLayout, "env");
        click(tags, R.id.ec2_tag_edit_button);
        // Edit pre-fills the dialog with the checked tag's key and value.
        assertEquals("env", inDialog(R.id.editTagKey).getText().toString());
        assertEquals("prod", inDialog(R.id.editTagValue).getText().toString());
        typeInDialog(R.id.editTagKey, "stage");
        typeInDialog(R.id.editTagValue, "test");
        ok();
        // The edit replaces env=prod with stage=test instead of adding a third tag.
        assertEquals(Arrays.asList("Name=web", "stage=test"), tags(instance));
        row(tags, R.id.tagsTableLayout, "stage|Value: test\n");

        check(tags, R.id.tagsTableLayout, "stage");
        click(tags, R.id.ec2_tag_delete_button);
        ok();
        assertEquals(Arrays.asList("Name=web"), tags(instance));
        // After the delete, one row is left in the table for Name.
        assertEquals(1, rows(tags, R.id.tagsTableLayout).size());
    }

    /** An edit that the service refuses keeps the old tag, and a create after it deletes none. */
    @Test
    public void refusedEditKeepsTheTag() throws Exception {
        reload(ec2);
        check(ec2, R.id.instanceTableLayout, "web");
        TagsActivity tags = open(R.id.ec2_instance_tags_button, instance);
        check(tags, R.id.tagsTableLayout, "Name");
        // EC2 refuses tag keys that begin with "aws:", so this edit fails and shows the error
        // toast asserted next.
        fill(tags, R.id.ec2_tag_edit_button, "aws:name", "web");
        assertTrue(toast(), toast().startsWith("Error creating tag: "));
        assertEquals(Arrays.asList("Name=web"), tags(instance));
        fill(tags, R.id.ec2_tag_create_button, "env", "prod");
        assertEquals(Arrays.asList("Name=web", "env=prod"), tags(instance));
    }

    @Test
    public void amiAndVolumeTags() throws Exception {
        // A new image and an 8 GiB volume start with no tags, so each later list holds only the
        // tag created here.
        String ami = ec2().createImage(new CreateImageRequest(instance, "web-image")).getImageId();
        String volume = ec2().createVolume(new CreateVolumeRequest(8, "us-east-1a")).getVolume().getVolumeId();
        // Switches the main screen to the AMI list before the image's row can be checked.
        click(ec2, R.id.ec2_ami_button);
        check(ec2, R.id.amisTableLayout, ami);
        TagsActivity tags = open(R.id.ec2_ami_tags_button, ami);
        fill(tags, R.id.ec2_tag_create_button, "role", "base");
        row(tags, R.id.tagsTableLayout, "role|Value: base\n");
        assertEquals(Arrays.asList("role=base"), tags(ami));

        // The volume list is opened the same way, and its own tags button is used.
        click(ec2, R.id.ec2_volumes_button);
        check(ec2, R.id.volumesTableLayout, volume);
        tags = open(R.id.ec2_volume_tags_button, volume);
        fill(tags, R.id.ec2_tag_create_button, "disk", "data");
        row(tags, R.id.tagsTableLayout, "disk|Value: data\n");
        assertEquals(Arrays.asList("disk=data"), tags(volume));
    }
}
