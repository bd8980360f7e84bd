/*
 * Checks the RDS instances pane: listing, creating, details, reboot, delete with and without a
 * final snapshot, the CloudWatch chart and events. Most tests start from shopChecked, which puts
 * two instances into the client after the screen opens, reloads so they are listed, and checks
 * shop, so the next button acts on shop. Results are read both from table rows and from the
 * client.
 */
package com.calsabex.rds;

import static com.calsabex.AppDriver.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.Spinner;

import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.rds.model.*;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.R;
import com.calsabex.cwatch.CloudWatchActivity;
import com.calsabex.cwatch.Plot;

import java.util.*;

import org.junit.Test;

public class RdsInstancesTest extends Rds {
    /** The instances pane, showing shop (5 GB) and blog (20 GB); shop is checked. */
    private RDSActivity shopChecked() throws Exception {
        RDSActivity a = open();
        instance("shop", 5);
        instance("blog", 20);
        // The instances were added after the screen was drawn, so a reload is needed before their
        // rows appear.
        click(a, R.id.sdb_reload_button);
        check(a, R.id.instanceTableLayout, "shop");
        return a;
    }

    @Test
    public void listsInstances() throws Exception {
        // Rows follow the order of creation, with shop first and blog second.
        List<String> rows = rows(shopChecked(), R.id.instanceTableLayout);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("shop|Multi-AZ: false\nClass: db.m1.small\nStatus: available\n"
                + "Storage: 5Gb\nEngine: mysql\nZone: us-east-1a\n"));
        assertTrue(rows.get(1), rows.get(1).startsWith("blog|") && rows.get(1).contains("Storage: 20Gb"));
    }

    @Test
    public void createsInstance() throws Exception {
        RDSActivity a = open();
        click(a, R.id.sdb_instance_create_button);
        // The create dialog opens with tableRow1 shown.
        assertEquals(View.VISIBLE, shown(R.id.tableRow1));
        fill(R.id.editName, "shop");
        choose(R.id.spinnerEngine, "mysql");
        choose(R.id.spinnerVersion, "5.1.57");
        choose(R.id.spinnerLicense, "general-public-license");
        choose(R.id.spinnerClass, "db.m1.large");
        choose(R.id.spinnerAZ, "us-east-1c");
        choose(R.id.spinnerSGroup, "default");
        fill(R.id.editSize, "10");
        fill(R.id.editUName, "admin");
        fill(R.id.editUPass, "secret99");
        fill(R.id.editDName, "shopdb");
        fill(R.id.editPort, "3307");
        ok();
        List<String> rows = rows(a, R.id.instanceTableLayout);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("shop|Multi-AZ: false\nClass: db.m1.large\nStatus: available\n"
                + "Storage: 10Gb\nSecurity Groups: default\nEngine: mysql\nZone: us-east-1c\n"));
        // Engine version, license, user, database name and port are not in the row, so they are
        // checked on the instance the client holds.
        DBInstance i = client().describeDBInstances().getDBInstances().get(0);
        assertEquals("5.1.57 general-public-license admin shopdb 3307", i.getEngineVersion() + " " + i.getLicenseModel()
                + " " + i.getMasterUsername() + " " + i.getDBName() + " " + i.getEndpoint().getPort());
    }

    @Test
    public void showsInstanceDetails() throws Exception {
        RDSActivity a = shopChecked();
        click(a, R.id.sdb_instance_view_button);
        InfoActivity info = next(a);
        assertEquals("Instance shop details", text(info, R.id.InstanceEditCaption));
        String details = text(info, R.id.InstanceEditDetails);
        assertTrue(details, details.startsWith("DB Instance Name: shop\nDB Engine: mysql\nDB Engine Version: 5.5.20\n"));
        assertTrue(details, details.contains("Zone: us-east-1a\nMulti-AZ Deployment: No\nDB Storage: 5 GiB\n"
                + "Master Username: admin\n"));
    }

    @Test
    public void rebootsInstance() throws Exception {
        RDSActivity a = shopChecked();
        click(a, R.id.sdb_instance_reboot_button);
        assertEquals("Are you sure you want to reboot instance?", title());
        ok();
        List<String> events = new ArrayList<String>();
        for (Event e : client().describeEvents().getEvents())
            events.add(e.getSourceIdentifier() + ": " + e.getMessage());
        // Only the checked instance is rebooted: shop has the restart event and blog has none.
        assertTrue(events.toString(), events.contains("shop: DB instance restarted"));
        assertFalse(events.contains("blog: DB instance restarted"));
    }

    @Test
    public void deletesInstanceWithFinalSnapshot() throws Exception {
        assertEquals("[shop-final]", delete("Yes").toString());
    }

    @Test
    public void deletesInstanceWithoutFinalSnapshot() throws Exception {
        assertEquals("[]", delete("No").toString());
    }

    /** Deletes shop through the dialog; gives the manual snapshots left. */
    private List<String> delete(String finalSnapshot) throws Exception {
        RDSActivity a = shopChecked();
        click(a, R.id.sdb_instance_delete_button);
        // The final snapshot name is filled in both cases; with "No" it is not kept, so the list
        // comes back empty.
        choose(R.id.spinnerSnap, finalSnapshot);
        fill(R.id.editName, "shop-final");
        ok();
        // Only blog remains, both on screen and in the client.
        assertEquals(1, rows(a, R.id.instanceTableLayout).size());
        assertEquals("blog", client().describeDBInstances().getDBInstances().get(0).getDBInstanceIdentifier());
        List<String> manual = new ArrayList<String>();
        // Identifiers starting with rds: are left out, so only manual snapshots such as shop-final
        // are returned.
        for (DBSnapshot s : client().describeDBSnapshots().getDBSnapshots())
            if (!s.getDBSnapshotIdentifier().startsWith("rds:"))
                manual.add(s.getDBSnapshotIdentifier());
        return manual;
    }

    @Test
    public void drawsCloudWatchChartOfInstance() throws Exception {
        RDSActivity a = shopChecked();
        AmazonCloudWatchClient cw = AWSAndroidDemo.clientManager.cw();
        // The CloudWatch client is pointed at the us-east-1 endpoint, the region connected to,
        // before the data is put.
        cw.setEndpoint("monitoring.us-east-1.amazonaws.com");
        // The loop runs for 20, 15, 10 and 5 minutes ago and stores 30, 25, 20 and 15 percent for
        // shop.
        for (int minutes = 20; minutes > 0; minutes -= 5)
            cw.putMetricData(new PutMetricDataRequest().withNamespace("AWS/RDS").withMetricData(new MetricDatum()
                    .withMetricName("CPUUtilization").withUnit("Percent").withValue(10.0 + minutes)
                    .withDimensions(new Dimension().withName("DBInstanceIdentifier").withValue("shop"))
                    .withTimestamp(new Date(System.currentTimeMillis() - minutes * 60000L))));
        click(a, R.id.sdb_instance_cw_button);
        CloudWatchActivity chart = next(a);
        assertEquals("ClowdWatch statistics for shop", text(chart, R.id.SgroupEditCaption));
        Spinner metrics = chart.findViewById(R.id.cw_spinner);
        // Only the one metric that was put is offered.
        assertEquals("1 CPUUtilization", metrics.getCount() + " " + metrics.getItemAtPosition(0));
        // A one-hour range covers all four points, so a chart is drawn and no toast tells of
        // missing data.
        select((Spinner) chart.findViewById(R.id.cw_range_spinner), "1 hour");
        assertNotEquals("No data to display", toast());
        // The plot gets the averages in time order (their times and the chart's labels are mended elsewhere).
        float[] data = ((Plot) chart.findViewById(R.id.plot)).data;
        List<Float> averages = new ArrayList<Float>();
        // Only odd indexes of data are read and NaN entries are skipped; oldest first, they give
        // 30 from 20 minutes ago down to 15 from 5.
        for (int i = 1; i < data.length; i += 2)
            if (!Float.isNaN(data[i]))
                averages.add(data[i]);
        assertEquals("[30.0, 25.0, 20.0, 15.0]", averages.toString());
    }

    @Test
    public void listsEvents() throws Exception {
        RDSActivity a = shopChecked();
        click(a, R.id.sdb_events_button);
        // The date is checked only by shape: day, three-letter month, year, time and GMT.
        assertTrue(rows(a, R.id.eventTableLayout).get(0).matches(
                "shop\\|Type: db-instance\\nDate: \\d+ \\w{3} \\d{4} [\\d:]{8} GMT\\n"
                + "Message: DB instance created\\n\\|\\|"));
    }
}
