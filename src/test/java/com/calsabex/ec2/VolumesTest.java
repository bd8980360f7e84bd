/*
 * Drives the EC2 volumes pane through AppDriver and checks both the rows on screen and what the
 * EC2 client reports afterwards. Each test opens the app with connect, starts instances with
 * runInstanceIn, then presses pane buttons and fills the dialogs they open. Any action on a volume
 * needs its row checked first, and row finds that row by the volume ID. Because a run instance has
 * its own root volume, the counts checked here include those volumes.
 */
package com.calsabex.ec2;

import static com.calsabex.ec2.Ec2Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.Snapshot;
import com.amazonaws.services.ec2.model.Volume;
import com.calsabex.AppDriver;
import com.calsabex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class VolumesTest {
    @Before
    public void reset() throws Exception {
        // Every test counts volumes or takes element 0 of a list, so it depends on starting from
        // the state resetStub leaves.
        AppDriver.resetStub();
    }

    @Test
    public void createAttachDetachSnapshotDelete() throws Exception {
        EC2Activity a = connect();
        String instance = runInstanceIn("us-east-1b");
        AppDriver.click(a, R.id.ec2_volumes_button);

        AppDriver.click(a, R.id.ec2_volume_create_button);
        typeInDialog(R.id.editVolSize, "5");
        AppDriver.select((Spinner) AppDriver.dialog().findViewById(R.id.spinnerAZone), "us-east-1b");
        AppDriver.ok();
        String volume = null;
        // The instance's root volume is listed as well, so the new volume is told apart by its
        // size of 5; if none matches, volume stays null.
        for (Volume v : ec2().describeVolumes().getVolumes())
            if (v.getSize() == 5)
                volume = v.getVolumeId();
        // The (?s) flag lets .* match across the lines between Capacity and Zone, so the fields
        // there are not pinned down.
        assertTrue(row(a, volume), row(a, volume).matches(
                "(?s)\\|Volume ID: " + volume + "\nCapacity: 5GiB\n.*Zone: us-east-1b\nState: available\n\\|\\|"));

        // The row is checked again before each button below, so every action targets this volume.
        AppDriver.check(a, R.id.volumesTableLayout, volume);
        AppDriver.click(a, R.id.ec2_volume_attach_button);
        typeInDialog(R.id.editDevice, "/dev/sdf");
        AppDriver.ok();
        // After attaching, the state reads in-use and the attachment shows as instance:volume,
        // followed by its state in brackets.
        assertTrue(row(a, volume), row(a, volume).contains("in-use\nAttachments: " + instance + ":" + volume + "(attached"));

        AppDriver.check(a, R.id.volumesTableLayout, volume);
        AppDriver.click(a, R.id.ec2_volume_snapshot_button);
        typeInDialog(R.id.createSnapshotDescription, "before detach");
        AppDriver.ok();
        // The snapshots are filtered by owner ID and element 0 is taken, so that owner must hold
        // only the snapshot just made.
        Snapshot snap = ec2().describeSnapshots(new DescribeSnapshotsRequest().withOwnerIds("123456789012"))
                .getSnapshots().get(0);
        assertEquals(volume + " before detach", snap.getVolumeId() + " " + snap.getDescription());

        AppDriver.check(a, R.id.volumesTableLayout, volume);
        AppDriver.click(a, R.id.ec2_volume_detach_button);
        AppDriver.ok();
        assertEquals("available", ec2().describeVolumes(new DescribeVolumesRequest().withVolumeIds(volume))
                .getVolumes().get(0).getState());
        // The | right after "State: available\n" closes the cell, which shows that no Attachments
        // line follows once the volume is detached.
        assertTrue(row(a, volume), row(a, volume).contains("State: available\n|"));

        AppDriver.check(a, R.id.volumesTableLayout, volume);
        AppDriver.click(a, R.id.ec2_volume_delete_button);
        AppDriver.ok();
        // Deleting removes the row, so row finds nothing and returns null.
        assertEquals(null, row(a, volume));
        // The one volume left is the root volume of the instance started at the top.
        assertEquals(1, ec2().describeVolumes().getVolumes().size());
    }

    /** Attach offers only instances of the volume's zone; a bad size is refused with a toast. */
    @Test
    public void attachOffersInstancesOfTheZoneOnly() throws Exception {
        EC2Activity a = connect();
        String near = runInstanceIn("us-east-1a");
        runInstanceIn("us-east-1c");
        // The volume is made through the client in us-east-1a before the pane opens, so the pane
        // lists it.
        String volume = ec2().createVolume(new CreateVolumeRequest(1, "us-east-1a")).getVolume().getVolumeId();
        AppDriver.click(a, R.id.ec2_volumes_button);
        AppDriver.check(a, R.id.volumesTableLayout, volume);
        AppDriver.click(a, R.id.ec2_volume_attach_button);
        Spinner offered = (Spinner) AppDriver.dialog().findViewById(R.id.spinnerInstance);
        // Of the two instances, in us-east-1a and us-east-1c, only the one in the volume's zone is
        // offered.
        assertEquals(1, offered.getCount());
        assertEquals(near, offered.getItemAtPosition(0));
        AppDriver.dialog().dismiss();

        AppDriver.click(a, R.id.ec2_volume_create_button);
        typeInDialog(R.id.editVolSize, "five");
        // "five" is not a number, so the create fails and shows a toast.
        AppDriver.ok();
        assertTrue(AppDriver.toast(), AppDriver.toast().startsWith("Error creating volume"));
        // Three volumes: the one made through the client and the root volumes of the two
        // instances, so the failed create added none.
        assertEquals(3, ec2().describeVolumes().getVolumes().size());
    }

    /** On a tablet, a volume made without a snapshot is listed with "-" for its snapshot. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletListsAVolumeWithNoSnapshot() throws Exception {
        EC2Activity a = connect();
        String volume = ec2().createVolume(new CreateVolumeRequest(1, "us-east-1a")).getVolume().getVolumeId();
        AppDriver.click(a, R.id.ec2_volumes_button);
        // String.valueOf keeps the assert message printable when row returns null; on the tablet
        // layout the ID, the 1GiB size and - for the missing snapshot sit in cells of their own.
        assertTrue(String.valueOf(row(a, volume)), row(a, volume).startsWith("||" + volume + "|1GiB|-|"));
    }

    /** The snapshot dialog, opened from the snapshot pane of an account with no volume: Ok tells of the error. */
    @Test
    public void snapshotWithNoVolumeIsRefused() throws Exception {
        EC2Activity a = pane(R.id.ec2_snapshot_button);
        // The account has no volume, so the snapshot dialog has none to snapshot when Ok is
        // pressed.
        AppDriver.click(a, R.id.ec2_snap_create_button);
        AppDriver.ok();
        assertTrue(AppDriver.toast(), AppDriver.toast().startsWith("Error creating snapshot"));
    }

    /** The row of the volume; the instance's own root volume is listed too. */
    private static String row(EC2Activity a, String volume) {
        // A row matches when its text contains the ID; the first match is returned, and null when
        // no row matches.
        for (String row : AppDriver.rows(a, R.id.volumesTableLayout))
            if (row.contains(volume))
                return row;
        return null;
    }
}
