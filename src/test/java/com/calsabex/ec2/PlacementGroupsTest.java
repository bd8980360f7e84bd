package com.calsabex.ec2;

import static com.calsabex.ec2.Ec2Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.ec2.model.DeletePlacementGroupRequest;
import com.calsabex.AppDriver;
import com.calsabex.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacementGroupsTest {
    @Before
    public void reset() throws Exception {
        AppDriver.resetStub();
    }

    /** A taken name is refused with the service's message; a failed delete is told and the others go on. */
    @Test
    public void createListAndDelete() throws Exception {
        EC2Activity a = pane(R.id.ec2_pgroup_button);
        create(a, "hpc");
        create(a, "batch");
        create(a, "hpc");
        assertEquals("Error creating placement group The placement group 'hpc' already exists.", AppDriver.toast());
        List<String> rows = AppDriver.rows(a, R.id.pgroupsTableLayout);
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.toString(), rows.contains("hpc|Strategy: cluster\nState: available\n||"));

        AppDriver.check(a, R.id.pgroupsTableLayout, "hpc|");
        AppDriver.check(a, R.id.pgroupsTableLayout, "batch|");
        ec2().deletePlacementGroup(new DeletePlacementGroupRequest("hpc"));
        AppDriver.click(a, R.id.ec2_pgroup_delete_button);
        AppDriver.ok();
        assertEquals("Error deleting placement group: The placement group 'hpc' is unknown.", AppDriver.toast());
        assertEquals(0, AppDriver.rows(a, R.id.pgroupsTableLayout).size());
        assertEquals(0, ec2().describePlacementGroups().getPlacementGroups().size());
    }

    private static void create(EC2Activity a, String name) {
        AppDriver.click(a, R.id.ec2_pgroup_create_button);
        typeInDialog(R.id.editName, name);
        AppDriver.ok();
    }
}
