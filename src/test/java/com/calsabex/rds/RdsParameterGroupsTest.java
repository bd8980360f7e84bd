/*
 * Checks the RDS parameter groups pane and the parameters screen of a group. groupsPane adds
 * "shop-params" through the client before opening the pane; parameters checks that group and opens
 * its screen through next; held reads a parameter's value and apply method back from the client
 * after a change through the screen.
 */
package com.calsabex.rds;

import static com.calsabex.AppDriver.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.amazonaws.services.rds.model.*;
import com.calsabex.R;

import org.junit.Test;

public class RdsParameterGroupsTest extends Rds {
    /** The parameter groups pane, with the MySQL 5.5 group "shop-params" in the stand-in. */
    private RDSActivity groupsPane() throws Exception {
        RDSActivity a = open();
        client().createDBParameterGroup(new CreateDBParameterGroupRequest("shop-params", "mysql5.5", "Shop tuning"));
        click(a, R.id.sdb_pgroups_button);
        return a;
    }

    /** The parameters screen of "shop-params". */
    private EditPGroupActivity parameters() throws Exception {
        RDSActivity a = groupsPane();
        check(a, R.id.pgroupTableLayout, "shop-params");
        click(a, R.id.sdb_pgroup_view_button);
        return next(a);
    }

    private static Parameter held(String name) {
        for (Parameter p : client().describeDBParameters(new DescribeDBParametersRequest("shop-params")).getParameters())
            if (p.getParameterName().equals(name))
                return p;
        // A parameter missing from the group fails the test, and the failure carries the
        // parameter's name.
        throw new AssertionError(name);
    }

    @Test
    public void listsGroups() throws Exception {
        // The pane lists only the added group, with its family and description.
        assertEquals("[shop-params|Family: mysql5.5\nDescription: Shop tuning\n||]",
                rows(groupsPane(), R.id.pgroupTableLayout).toString());
    }

    @Test
    public void createsGroup() throws Exception {
        RDSActivity a = groupsPane();
        click(a, R.id.sdb_pgroup_create_button);
        fill(R.id.editName, "blog-params");
        choose(R.id.spinnerFamily, "mysql5.1");
        fill(R.id.editDes, "Blog tuning");
        ok();
        assertTrue(rows(a, R.id.pgroupTableLayout).contains("blog-params|Family: mysql5.1\nDescription: Blog tuning\n||"));
    }

    @Test
    public void deletesGroup() throws Exception {
        RDSActivity a = groupsPane();
        check(a, R.id.pgroupTableLayout, "shop-params");
        click(a, R.id.sdb_pgroup_delete_button);
        assertEquals("Are you sure you want to delete parameters group?", title());
        ok();
        assertEquals("[]", rows(a, R.id.pgroupTableLayout).toString());
    }

    @Test
    public void listsParameters() throws Exception {
        EditPGroupActivity edit = parameters();
        assertEquals("Parameters of shop-params", text(edit, R.id.SgroupEditCaption));
        assertTrue(rows(edit, R.id.paramsTableLayout).contains("basedir|Value: /rdsdbbin/mysql\nModifiable: false\n"
                + "Source: system\nApply Type: static\nDescription: The MySQL installation base directory.\n||"));
        // The group holds four parameters.
        assertEquals(4, rows(edit, R.id.paramsTableLayout).size());
    }

    @Test
    public void modifiesParameterAtOnce() throws Exception {
        EditPGroupActivity edit = parameters();
        check(edit, R.id.paramsTableLayout, "max_connections");
        click(edit, R.id.rds_pgroup_modify_button);
        // The dialog caption is the parameter's description, and the field starts with its current
        // value.
        assertEquals("The number of simultaneous client connections allowed.", text(shown(), R.id.ec2PanelCaption));
        EditText value = shown().findViewById(R.id.editName);
        assertEquals("{DBInstanceClassMemory/12582880}", value.getText().toString());
        // For max_connections the apply-at-once box is shown.
        assertEquals(View.VISIBLE, shown(R.id.instantApply));
        fill(R.id.editName, "200");
        ((CheckBox) shown().findViewById(R.id.instantApply)).setChecked(true);
        ok();
        // max_connections is the second row of the table.
        assertTrue(rows(edit, R.id.paramsTableLayout).toString(),
                rows(edit, R.id.paramsTableLayout).get(1).startsWith("max_connections|Value: 200\n"));
        Parameter p = held("max_connections");
        // With the box checked, the client holds the apply method immediate.
        assertEquals("200 immediate", p.getParameterValue() + " " + p.getApplyMethod());
    }

    /** Modify is offered for modifiable parameters only; a static one waits for a reboot. */
    @Test
    public void staticParameterWaitsForReboot() throws Exception {
        EditPGroupActivity edit = parameters();
        check(edit, R.id.paramsTableLayout, "basedir");
        // basedir is not modifiable, so Modify is disabled while it is checked.
        assertFalse(edit.findViewById(R.id.rds_pgroup_modify_button).isEnabled());
        click(edit, R.id.rds_pgroup_reload_button);
        check(edit, R.id.paramsTableLayout, "innodb_buffer_pool_size");
        click(edit, R.id.rds_pgroup_modify_button);
        // For a static parameter the apply-at-once box is hidden.
        assertEquals(View.GONE, shown(R.id.instantApply));
        ((CheckBox) shown().findViewById(R.id.instantApply)).setChecked(true); // left so by an earlier showing
        fill(R.id.editName, "1073741824");
        ok();
        Parameter p = held("innodb_buffer_pool_size");
        // Although the hidden box is checked, the change waits and the method is pending-reboot.
        assertEquals("1073741824 pending-reboot", p.getParameterValue() + " " + p.getApplyMethod());
    }
}
