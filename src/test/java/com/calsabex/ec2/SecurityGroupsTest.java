package com.calsabex.ec2;

import static com.calsabex.ec2.Ec2Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.UserIdGroupPair;
import com.calsabex.AppDriver;
import com.calsabex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityGroupsTest {
    @Before
    public void reset() throws Exception {
        AppDriver.resetStub();
    }

    @Test
    public void createListAndDeleteGroup() throws Exception {
        EC2Activity a = pane(R.id.ec2_sgroup_button);
        AppDriver.click(a, R.id.ec2_sgroup_create_button);
        typeInDialog(R.id.editSgroupName, "web");
        typeInDialog(R.id.editSgroupDescription, "web servers");
        AppDriver.ok();
        assertTrue(AppDriver.rows(a, R.id.sgroupsTableLayout).toString().contains("Description: web servers"));

        AppDriver.check(a, R.id.sgroupsTableLayout, "web|");
        AppDriver.click(a, R.id.ec2_sgroup_delete_button);
        AppDriver.ok();
        assertFalse(AppDriver.rows(a, R.id.sgroupsTableLayout).toString().contains("web servers"));
        assertFalse(ec2().describeSecurityGroups().toString().contains("web servers"));
    }

    /**
     * Rules go in through the rule dialog (a range given high-low is turned round, a bad port is refused);
     * deleting two checked rules revokes both (the mend of EditSGroupActivity's delete).
     */
    @Test
    public void addRulesAndDeleteThemTogether() throws Exception {
        EC2Activity a = connect();
        ec2().createSecurityGroup(new CreateSecurityGroupRequest("web", "web servers"));
        AppDriver.click(a, R.id.ec2_sgroup_button);
        AppDriver.check(a, R.id.sgroupsTableLayout, "web|");
        AppDriver.click(a, R.id.ec2_sgroup_edit_button);
        EditSGroupActivity edit = AppDriver.next(a);

        addRule(edit, "ssh", "10.0.0.0/16");
        assertEquals("Error creating rule", AppDriver.toast());
        addRule(edit, "8080-8000", "10.0.0.0/16");
        addRule(edit, "22", "192.168.1.0/24");
        String rows = AppDriver.rows(edit, R.id.rulesTableLayout).toString();
        assertEquals(rows, 2, AppDriver.rows(edit, R.id.rulesTableLayout).size());
        assertTrue(rows, rows.contains("8000-8080|Protocol: tcp\nSource: 10.0.0.0/16"));
        assertTrue(rows, rows.contains("22|Protocol: tcp\nSource: 192.168.1.0/24"));

        AppDriver.check(edit, R.id.rulesTableLayout, "8000-8080");
        AppDriver.check(edit, R.id.rulesTableLayout, "22|");
        AppDriver.click(edit, R.id.ec2_sgroup_inbound_delete_button);
        AppDriver.ok();
        assertEquals(0, AppDriver.rows(edit, R.id.rulesTableLayout).size());
        assertEquals(0, ec2().describeSecurityGroups(new DescribeSecurityGroupsRequest().withGroupNames("web"))
                .getSecurityGroups().get(0).getIpPermissions().size());
    }

    /** Rules of all ports (ICMP, all traffic) and a rule of several sources are listed and deleted together. */
    @Test
    public void deleteRulesOfAllPortsAndOfSeveralSources() throws Exception {
        EC2Activity a = connect();
        String web = ec2().createSecurityGroup(new CreateSecurityGroupRequest("web", "web servers")).getGroupId();
        String lb = ec2().createSecurityGroup(new CreateSecurityGroupRequest("lb", "balancers")).getGroupId();
        ec2().authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest().withGroupId(web).withIpPermissions(
                new IpPermission().withIpProtocol("icmp").withFromPort(-1).withToPort(-1).withIpRanges("10.0.0.0/8"),
                new IpPermission().withIpProtocol("-1").withIpRanges("10.2.0.0/16"),
                new IpPermission().withIpProtocol("tcp").withFromPort(80).withToPort(80)
                        .withIpRanges("10.0.0.0/16", "10.1.0.0/16").withUserIdGroupPairs(new UserIdGroupPair().withGroupId(lb))));
        AppDriver.click(a, R.id.ec2_sgroup_button);
        AppDriver.check(a, R.id.sgroupsTableLayout, "web|");
        AppDriver.click(a, R.id.ec2_sgroup_edit_button);
        EditSGroupActivity edit = AppDriver.next(a);
        String rows = AppDriver.rows(edit, R.id.rulesTableLayout).toString();
        assertTrue(rows, rows.contains("ALL|Protocol: -1\nSource: 10.2.0.0/16"));
        assertTrue(rows, rows.contains("80|Protocol: tcp\nSource: 10.0.0.0/16,10.1.0.0/16," + lb));

        for (String rule : new String[] {"ALL|Protocol: icmp", "ALL|Protocol: -1", "80|"})
            AppDriver.check(edit, R.id.rulesTableLayout, rule);
        AppDriver.click(edit, R.id.ec2_sgroup_inbound_delete_button);
        AppDriver.ok();
        assertEquals(0, AppDriver.rows(edit, R.id.rulesTableLayout).size());
        assertEquals(0, ec2().describeSecurityGroups(new DescribeSecurityGroupsRequest().withGroupIds(web))
                .getSecurityGroups().get(0).getIpPermissions().size());
    }

    private static void addRule(EditSGroupActivity edit, String ports, String source) {
        AppDriver.click(edit, R.id.ec2_sgroup_inbound_create_button);
        choose(R.id.sgroup_rule_protocol_tcp);
        typeInDialog(R.id.sgroup_rule_port, ports);
        typeInDialog(R.id.sgroup_rule_source, source);
        AppDriver.ok();
    }
}
