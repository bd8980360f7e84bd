/*
 * Checks the RDS security groups pane and the connections screen of a group. groupsPane adds "web"
 * through the client and opens the pane, where a group named default is listed before it;
 * connections checks web and opens its screen through next. held reads web back from the client to
 * confirm what the screen authorized or revoked.
 */
package com.calsabex.rds;

import static com.calsabex.AppDriver.*;
import static org.junit.Assert.*;

import android.view.View;

import com.amazonaws.services.rds.model.*;
import com.calsabex.R;

import java.util.List;

import org.junit.Test;

public class RdsSecurityGroupsTest extends Rds {
    /** The security groups pane, with the group "web" in the stand-in. */
    private RDSActivity groupsPane() throws Exception {
        RDSActivity a = open();
        client().createDBSecurityGroup(new CreateDBSecurityGroupRequest("web", "Web servers"));
        click(a, R.id.sdb_sgroups_button);
        return a;
    }

    private static DBSecurityGroup held() {
        return client().describeDBSecurityGroups(new DescribeDBSecurityGroupsRequest().withDBSecurityGroupName("web"))
                .getDBSecurityGroups().get(0);
    }

    /** The connections screen of "web", opened from the pane. */
    private EditSGroupActivity connections(RDSActivity a) throws Exception {
        check(a, R.id.sgroupTableLayout, "web");
        click(a, R.id.sdb_sgroup_edit_button);
        return next(a);
    }

    @Test
    public void listsGroups() throws Exception {
        // default comes first, then web, each with its description.
        assertEquals("[default|Description: default\n||, web|Description: Web servers\n||]",
                rows(groupsPane(), R.id.sgroupTableLayout).toString());
    }

    @Test
    public void createsGroup() throws Exception {
        RDSActivity a = groupsPane();
        click(a, R.id.sdb_sgroup_create_button);
        fill(R.id.editName, "office");
        fill(R.id.editDes, "Office desks");
        ok();
        // The new group is added at the end of the table.
        assertEquals("[default|Description: default\n||, web|Description: Web servers\n||, "
                + "office|Description: Office desks\n||]",
                rows(a, R.id.sgroupTableLayout).toString());
    }

    @Test
    public void deletesGroupOnlyWhenConfirmed() throws Exception {
        RDSActivity a = groupsPane();
        check(a, R.id.sgroupTableLayout, "web");
        click(a, R.id.sdb_sgroup_delete_button);
        assertEquals("Are you sure you want to delete security group?", title());
        shown().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel leaves both groups in the client.
        assertEquals(2, client().describeDBSecurityGroups().getDBSecurityGroups().size());
        click(a, R.id.sdb_sgroup_delete_button);
        ok();
        assertEquals("[default|Description: default\n||]", rows(a, R.id.sgroupTableLayout).toString());
        // Ok removes web, leaving only default.
        assertEquals(1, client().describeDBSecurityGroups().getDBSecurityGroups().size());
    }

    @Test
    public void authorizesCidrAndEc2Group() throws Exception {
        EditSGroupActivity edit = connections(groupsPane());
        assertEquals("Connections of web security group", text(edit, R.id.SgroupEditCaption));
        click(edit, R.id.rds_sgroup_create_button);
        // The dialog opens for a CIDR range: tableRow1 is shown and tableRow2 hidden.
        assertEquals(View.VISIBLE, shown(R.id.tableRow1));
        assertEquals(View.GONE, shown(R.id.tableRow2));
        fill(R.id.editName1, "10.0.0.0/16");
        ok();
        click(edit, R.id.rds_sgroup_create_button);
        // Clicking sgroup_ec2 hides the CIDR row and shows rows 2 and 3, for owner ID and group
        // name.
        click(shown().findViewById(R.id.sgroup_ec2));
        assertEquals(View.GONE, shown(R.id.tableRow1));
        assertEquals(View.VISIBLE, shown(R.id.tableRow2));
        assertEquals(View.VISIBLE, shown(R.id.tableRow3));
        fill(R.id.editName2, "111122223333");
        fill(R.id.editName3, "frontends");
        ok();
        List<String> rows = rows(edit, R.id.paramsTableLayout);
        assertEquals("CIDR/IP|Source: 10.0.0.0/16\nStatus: authorized\n||", rows.get(0));
        // An EC2 group's source reads as owner ID, a slash, then the group name.
        assertTrue(rows.get(1), rows.get(1).startsWith("EC2 Security Group|Source: 111122223333/frontends\n"));
        DBSecurityGroup g = held();
        assertEquals("10.0.0.0/16", g.getIPRanges().get(0).getCIDRIP());
        assertEquals("frontends", g.getEC2SecurityGroups().get(0).getEC2SecurityGroupName());
    }

    @Test
    public void revokesCidrAndEc2Group() throws Exception {
        RDSActivity a = groupsPane();
        // Both grants are made through the client before the screen opens, so it lists two rows.
        client().authorizeDBSecurityGroupIngress(new AuthorizeDBSecurityGroupIngressRequest("web")
                .withCIDRIP("10.0.0.0/16"));
        client().authorizeDBSecurityGroupIngress(new AuthorizeDBSecurityGroupIngressRequest("web")
                .withEC2SecurityGroupName("frontends").withEC2SecurityGroupOwnerId("111122223333"));
        EditSGroupActivity edit = connections(a);
        assertEquals(2, rows(edit, R.id.paramsTableLayout).size());
        // Rows are checked by their source text, the CIDR range here and owner/name below.
        check(edit, R.id.paramsTableLayout, "10.0.0.0/16");
        click(edit, R.id.rds_sgroup_delete_button);
        ok();
        // Revoking the range leaves the EC2 group in place until it is revoked next.
        assertTrue(held().getIPRanges().isEmpty());
        check(edit, R.id.paramsTableLayout, "111122223333/frontends");
        click(edit, R.id.rds_sgroup_delete_button);
        ok();
        assertEquals("[]", rows(edit, R.id.paramsTableLayout).toString());
        assertTrue(held().getEC2SecurityGroups().isEmpty());
    }
}
