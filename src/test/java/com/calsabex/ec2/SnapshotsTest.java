/*
 * Drives the EC2 snapshots screen through AppDriver under Robolectric and checks both the rows the
 * screen shows and what ec2() reports afterwards. setUp connects, creates one 2 GiB volume and two
 * snapshots of it, "nightly" and "weekly", and opens the snapshots list. The tests share that
 * activity in `a` and the nightly id in `nightly`. The private helpers wrap the steps that repeat:
 * checking nightly and opening its permissions screen, reading its createVolumePermission
 * attribute, picking a filter, and reading table rows.
 */
package com.calsabex.ec2;

import static com.calsabex.ec2.Ec2Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.amazonaws.services.ec2.model.CreateVolumePermission;
import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotAttributeRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.calsabex.AppDriver;
import com.calsabex.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotsTest {
    /**
     * Account id expected as owner of the snapshots setUp makes; it appears in the row text and is
     * also the owner filter when own snapshots are counted through the API.
     */
    static final String ME = "123456789012";
    EC2Activity a;
    String nightly;

    /** Two snapshots of the account's own volume, taken after Connect (the SDK has the account then). */
    @Before
    public void setUp() throws Exception {
        // Clears earlier state first, so the exact row counts asserted below see only this setup's
        // snapshots.
        AppDriver.resetStub();
        a = connect();
        // Size 2 here is what the "Capacity: 2GiB" row text below expects.
        String volume = ec2().createVolume(new CreateVolumeRequest(2, "us-east-1a")).getVolume().getVolumeId();
        nightly = ec2().createSnapshot(new CreateSnapshotRequest(volume, "nightly")).getSnapshot().getSnapshotId();
        ec2().createSnapshot(new CreateSnapshotRequest(volume, "weekly"));
        // Opened only after both snapshots exist, so the first load already lists two rows.
        AppDriver.click(a, R.id.ec2_snapshot_button);
    }

    /** The filters and the search; only own snapshots may be deleted or shared. */
    @Test
    public void filtersAndSearch() throws Exception {
        // The joined rows double as the assertion message, so a failure shows what the table held.
        String mine = rows().toString();
        assertEquals(mine, 2, rows().size());
        assertTrue(mine, mine.contains("Owner: " + ME + "\nCapacity: 2GiB\nDescription: weekly\n"));

        AppDriver.type(a, R.id.ec2_snap_search, "night");
        // The typed search is followed by a reload click before rows are counted; only the nightly
        // snapshot is expected to remain.
        AppDriver.click(a, R.id.ec2_reload_button);
        assertEquals(1, rows().size());
        assertTrue(rows().get(0), rows().get(0).startsWith("|Snapshot ID: " + nightly + "\n"));
        // Filters narrow the searched rows: nightly counts as completed (1 row) and not in
        // progress (0 rows).
        filter("Completed Snapshots");
        assertEquals(1, rows().size());
        filter("Snapshots in Progress");
        assertEquals(0, rows().size());

        // Amazon's snapshots are moto's snapshots of the images it ships.
        AppDriver.type(a, R.id.ec2_snap_search, "ami-1e749f67");
        // No reload click follows here, so picking the filter alone must refresh the list with the
        // typed search applied.
        filter("All Amazon Snapshots");
        assertEquals(1, rows().size());
        assertFalse(rows().get(0), rows().get(0).contains(ME));
        // On a snapshot owned by another account, delete and share stay disabled while creating a
        // volume stays enabled.
        AppDriver.check(a, R.id.snapshotsTableLayout, "ami-1e749f67");
        assertFalse(a.findViewById(R.id.ec2_snap_delete_button).isEnabled());
        assertFalse(a.findViewById(R.id.ec2_snap_perm_button).isEnabled());
        assertTrue(a.findViewById(R.id.ec2_snap_tovolume_button).isEnabled());
        filter("Amazon Windows Snapshots");
        assertEquals(0, rows().size());
    }

    /** A volume made from the checked snapshot starts from it; an own snapshot is deleted. */
    @Test
    public void createVolumeFromSnapshotAndDeleteOwn() throws Exception {
        AppDriver.check(a, R.id.snapshotsTableLayout, nightly);
        AppDriver.click(a, R.id.ec2_snap_tovolume_button);
        typeInDialog(R.id.editVolSize, "4");
        AppDriver.select((Spinner) AppDriver.dialog().findViewById(R.id.spinnerAZone), "us-east-1c");
        AppDriver.ok();
        // The size typed in the dialog (4) and the zone picked (us-east-1c) must both reach the
        // new volume, along with the nightly snapshot id.
        assertTrue(ec2().describeVolumes().toString().contains(
                "Size: 4, SnapshotId: " + nightly + ", AvailabilityZone: us-east-1c, State: available"));

        AppDriver.check(a, R.id.snapshotsTableLayout, nightly);
        AppDriver.click(a, R.id.ec2_snap_delete_button);
        AppDriver.ok();
        // After the delete, the table and the API owner query both show one own snapshot, the
        // weekly one.
        assertEquals(1, rows().size());
        assertEquals(1, ec2().describeSnapshots(new DescribeSnapshotsRequest().withOwnerIds(ME)).getSnapshots().size());
    }

    @Test
    public void createVolumePermissions() throws Exception {
        EditPermissionsActivity perm = openPermissions();
        assertEquals("No special permissions granted", firstText(perm.findViewById(R.id.SpecialPermList)));
        AppDriver.type(perm, R.id.userID, "111122223333");
        AppDriver.click(perm, R.id.buttonAdd);
        AppDriver.click(perm, R.id.buttonOk);
        // OK finishes the permissions screen once the added user is saved.
        assertTrue(perm.isFinishing());
        assertEquals("[{UserId: 111122223333, }]", permissions().toString());

        perm = openPermissions();
        // Reopening lists the user saved before, so the screen loads existing permissions.
        assertEquals("111122223333", firstText(perm.findViewById(R.id.SpecialPermList)));
        AppDriver.click(perm, R.id.permission_public);
        AppDriver.click(perm, R.id.buttonOk);
        // Public adds the group "all"; only its presence is checked, not whether the user grant
        // stays.
        assertTrue(permissions().toString(), permissions().toString().contains("{Group: all, }"));

        // Private again: the screen revokes "all" whether or not it loaded it.
        perm = openPermissions();
        AppDriver.click(perm, R.id.permission_private);
        AppDriver.click(perm, R.id.buttonOk);
        assertTrue(perm.isFinishing());
        assertFalse(permissions().toString(), permissions().toString().contains("Group: all"));
    }

    private EditPermissionsActivity openPermissions() throws Exception {
        AppDriver.check(a, R.id.snapshotsTableLayout, nightly);
        AppDriver.click(a, R.id.ec2_snap_perm_button);
        return AppDriver.next(a);
    }

    private List<CreateVolumePermission> permissions() {
        return ec2().describeSnapshotAttribute(new DescribeSnapshotAttributeRequest(nightly, "createVolumePermission"))
                .getCreateVolumePermissions();
    }

    private void filter(String name) {
        AppDriver.select((Spinner) a.findViewById(R.id.ec2_snap_filter), name);
    }

    private List<String> rows() {
        return AppDriver.rows(a, R.id.snapshotsTableLayout);
    }
}
