package com.calsabex.ec2;

import static com.calsabex.ec2.Ec2Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancingClient;
import com.amazonaws.services.elasticloadbalancing.model.CreateLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.Listener;
import com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AppDriver;
import com.calsabex.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadBalancersTest {
    EC2Activity a;

    @Before
    public void setUp() throws Exception {
        AppDriver.resetStub();
        a = connect();
    }

    @Test
    public void createHealthCheckZonesDelete() throws Exception {
        AppDriver.click(a, R.id.ec2_lbalance_button);
        AppDriver.click(a, R.id.ec2_lbalance_create_button);
        typeInDialog(R.id.editName, "web");
        AppDriver.ok();
        assertTrue(row(), row().startsWith("web|DNS Name: " + lb().getDNSName()
                + "\nListeners: 80(HTTP) forwarding to 80(HTTP)\nAvailability Zones: us-east-1a, us-east-1b, "));

        AppDriver.check(a, R.id.lbalanceTableLayout, "web|");
        AppDriver.click(a, R.id.ec2_lbalance_hc_button);
        assertTrue(((RadioButton) AppDriver.dialog().findViewById(R.id.lbalance_protocol_tcp)).isChecked());
        assertEquals(View.GONE, AppDriver.dialog().findViewById(R.id.tableRow2).getVisibility());
        assertEquals("80", ((EditText) AppDriver.dialog().findViewById(R.id.lbalance_port)).getText().toString());
        choose(R.id.lbalance_protocol_http);
        assertEquals(View.VISIBLE, AppDriver.dialog().findViewById(R.id.tableRow2).getVisibility());
        typeInDialog(R.id.lbalance_port, "8080");
        typeInDialog(R.id.lbalance_path, "/ping");
        typeInDialog(R.id.lbalance_ht, "3");
        AppDriver.ok();
        assertEquals("{Target: HTTP:8080/ping, Interval: 30, Timeout: 5, UnhealthyThreshold: 2, HealthyThreshold: 3, }",
                lb().getHealthCheck().toString());

        AppDriver.check(a, R.id.lbalanceTableLayout, "web|");
        AppDriver.click(a, R.id.ec2_lbalance_az_button);
        typeInDialog(R.id.editName, "us-east-1a\n\nus-east-1c");
        AppDriver.ok();
        assertEquals(Arrays.asList("us-east-1a", "us-east-1c"), lb().getAvailabilityZones());
        assertTrue(row(), row().endsWith("Availability Zones: us-east-1a, us-east-1c\n||"));

        AppDriver.check(a, R.id.lbalanceTableLayout, "web|");
        AppDriver.click(a, R.id.ec2_lbalance_delete_button);
        AppDriver.ok();
        assertEquals(0, AppDriver.rows(a, R.id.lbalanceTableLayout).size());
        assertEquals(0, elb().describeLoadBalancers().getLoadBalancerDescriptions().size());
    }

    /** Register and deregister; a registered instance is not offered again, and with none left Ok tells so. */
    @Test
    public void registerAndDeregisterInstances() throws Exception {
        String instance = runInstanceIn("us-east-1a");
        LBalanceInstancesActivity ic = open(R.id.ec2_lbalance_ic_button);
        AppDriver.click(ic, R.id.ec2_tag_create_button);
        assertEquals(View.GONE, AppDriver.dialog().findViewById(R.id.tableRow1).getVisibility());
        AppDriver.ok();
        assertEquals(instance, lb().getInstances().get(0).getInstanceId());
        String rows = AppDriver.rows(ic, R.id.instancesTableLayout).toString();
        assertTrue(rows, rows.startsWith("[" + instance + "|Availability Zone: us-east-1a\nState: "));

        AppDriver.click(ic, R.id.ec2_tag_create_button);
        assertEquals(0, ((Spinner) AppDriver.dialog().findViewById(R.id.spinnerInstance)).getCount());
        AppDriver.ok();
        assertEquals("Error adding instance", AppDriver.toast());

        AppDriver.check(ic, R.id.instancesTableLayout, instance);
        AppDriver.click(ic, R.id.ec2_tag_delete_button);
        AppDriver.ok();
        assertEquals(0, AppDriver.rows(ic, R.id.instancesTableLayout).size());
        assertEquals(0, lb().getInstances().size());
    }

    @Test
    public void addAndRemoveListeners() throws Exception {
        LBalanceListenersActivity lc = open(R.id.ec2_lbalance_lc_button);
        assertEquals(Arrays.asList("HTTP|LB Port: 80\nInstance Protocol: HTTP\nInstance Port: 80\n||"),
                AppDriver.rows(lc, R.id.listenersTableLayout));
        AppDriver.click(lc, R.id.ec2_tag_create_button);
        AppDriver.select((Spinner) AppDriver.dialog().findViewById(R.id.spinnerLBProt), "TCP");
        AppDriver.select((Spinner) AppDriver.dialog().findViewById(R.id.spinnerILBProt), "SSL");
        typeInDialog(R.id.editLBPort, "8443");
        typeInDialog(R.id.editILBPort, "443");
        AppDriver.ok();
        assertEquals(2, lb().getListenerDescriptions().size());
        assertTrue(AppDriver.rows(lc, R.id.listenersTableLayout)
                .contains("TCP|LB Port: 8443\nInstance Protocol: SSL\nInstance Port: 443\n||"));

        AppDriver.check(lc, R.id.listenersTableLayout, "HTTP|");
        AppDriver.check(lc, R.id.listenersTableLayout, "TCP|");
        AppDriver.click(lc, R.id.ec2_tag_delete_button);
        AppDriver.ok();
        assertEquals(0, AppDriver.rows(lc, R.id.listenersTableLayout).size());
        assertEquals(0, lb().getListenerDescriptions().size());
    }

    /** A balancer made through the SDK, checked in the pane, and the screen that the button starts. */
    private <T extends android.app.Activity> T open(int button) throws Exception {
        elb().createLoadBalancer(new CreateLoadBalancerRequest("web",
                Arrays.asList(new Listener("HTTP", 80, 80)), Arrays.asList("us-east-1a")));
        AppDriver.click(a, R.id.ec2_lbalance_button);
        AppDriver.check(a, R.id.lbalanceTableLayout, "web|");
        AppDriver.click(a, button);
        return AppDriver.next(a);
    }

    private static AmazonElasticLoadBalancingClient elb() {
        return AWSAndroidDemo.clientManager.lb();
    }

    private static LoadBalancerDescription lb() {
        return elb().describeLoadBalancers().getLoadBalancerDescriptions().get(0);
    }

    private String row() {
        return AppDriver.rows(a, R.id.lbalanceTableLayout).get(0);
    }
}
