/*
 * Checks the CloudWatch screen opened from an instance row: the metrics it offers for that
 * instance, the x,y data and axis marks it hands the Plot view for a range and period, the toast
 * and hidden chart when no data falls in range, and the toast for a failed request. Data is put
 * through the CloudWatch client with timestamps counted back from now, so x positions can be
 * checked in whole minutes. The open helper refreshes the instance list, selects the instance and
 * returns the activity that started.
 */
package com.calsabex.ec2;

import static com.calsabex.AppDriver.*;
import static com.calsabex.ec2.Ec2Steps.*;
import static org.junit.Assert.*;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Spinner;

import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.*;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.R;
import com.calsabex.cwatch.CloudWatchActivity;
import com.calsabex.cwatch.Plot;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudWatchTest {
    /**
     * Fixed once per test instance, so every put and every x position share the same reference
     * time.
     */
    final long now = System.currentTimeMillis();
    EC2Activity ec2;
    String id;

    @Before
    public void setUp() throws Exception {
        resetStub();
        ec2 = connect("us-east-1", "Amazon EC2");
        id = runInstance("web").getInstanceId();
    }

    /** Puts a value of an instance's metric into the stand-in, `minutesAgo` before the test began. */
    private void put(String instance, String metric, double value, long minutesAgo) {
        AmazonCloudWatchClient cw = AWSAndroidDemo.clientManager.cw();
        // The endpoint matches the region that connect uses.
        cw.setEndpoint("monitoring.us-east-1.amazonaws.com");
        // Each datum carries an InstanceId dimension, which is what keeps another instance's
        // metrics off this screen.
        cw.putMetricData(new PutMetricDataRequest().withNamespace("AWS/EC2").withMetricData(new MetricDatum()
                .withMetricName(metric).withDimensions(new Dimension().withName("InstanceId").withValue(instance))
                .withValue(value).withUnit("Percent").withTimestamp(new Date(now - minutesAgo * 60000))));
    }

    private CloudWatchActivity open() throws Exception {
        // The instance was launched through the SDK after connect, so the list must be reloaded
        // before it can be selected.
        reload(ec2);
        check(ec2, R.id.instanceTableLayout, "web");
        click(ec2, R.id.ec2_instance_cw_button);
        CloudWatchActivity cw = next(ec2);
        assertEquals("ClowdWatch statistics for " + id, shown(cw, R.id.SgroupEditCaption));
        return cw;
    }

    private static Plot chart(CloudWatchActivity cw, String range, String period) {
        // Range is chosen before period, and the helper expects the plot to be visible afterwards.
        select(cw, R.id.cw_range_spinner, range);
        select(cw, R.id.cw_period_spinner, period);
        Plot plot = (Plot) cw.findViewById(R.id.plot);
        assertEquals(View.VISIBLE, plot.getVisibility());
        return plot;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void metricsOfTheInstanceThenChart() throws Exception {
        put(id, "CPUUtilization", 40, 50);
        put(id, "CPUUtilization", 60, 20);
        put(id, "CPUUtilization", 50, 16);
        put(id, "NetworkIn", 1, 20);
        // The DiskReadOps datum belongs to a different instance, so the spinner offers only two
        // metrics.
        put("i-0ther", "DiskReadOps", 1, 20);
        CloudWatchActivity cw = open();
        Spinner metrics = (Spinner) cw.findViewById(R.id.cw_spinner);
        assertEquals(2, metrics.getCount());
        assertEquals("CPUUtilization", metrics.getItemAtPosition(0));
        assertEquals("NetworkIn", metrics.getItemAtPosition(1));

        Plot plot = chart(cw, "3 hours", "1 minute");
        // x,y pairs over the range: an empty start, points 30 minutes apart with a break between, then one 4 minutes
        // on, joined by a line, and an empty end.
        float[] d = plot.data;
        // Six x,y pairs: an empty start, then 40 at 180-50=130 minutes, then a NaN gap placed at
        // the x of the next point. After that come 60 at 160 minutes and 50 at 164 minutes joined
        // by a line, and an empty end at 180 minutes.
        assertEquals(12, d.length);
        assertTrue(Float.isNaN(d[1]) && Float.isNaN(d[5]) && Float.isNaN(d[11]));
        assertEquals(40f, d[3], 0);
        assertEquals(60f, d[7], 0);
        assertEquals(50f, d[9], 0);
        assertTrue(d[2] > 120 * 60000f && d[2] <= 130 * 60000f);
        assertEquals(30 * 60000f, d[6] - d[2], 0);
        assertEquals(d[6], d[4], 0);
        assertEquals(4 * 60000f, d[8] - d[6], 0);
        assertEquals(180 * 60000f, d[10], 0);
        // A 3-hour range gets six marks in hour-and-minute form.
        assertEquals(6, plot.xmarks.length);
        assertTrue(plot.xmarks[0], plot.xmarks[0].matches("\\d{1,2}:\\d\\d"));

        // On the screen: the chart fills what is left below the spinners and its line is drawn there.
        View screen = cw.getWindow().getDecorView();
        int[] at = new int[2];
        // The window position bounds the pixel scan below to the plot's own rectangle.
        plot.getLocationInWindow(at);
        assertTrue(plot.getMeasuredWidth() + "x" + plot.getMeasuredHeight(), plot.getMeasuredWidth() > 0
                && plot.getMeasuredHeight() > 0 && at[0] + plot.getWidth() <= screen.getWidth()
                && at[1] + plot.getHeight() <= screen.getHeight());
        // The whole screen is drawn into a bitmap, and pixels of the expected line colour are
        // counted inside the plot.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        int line = 0;
        for (int x = at[0]; x < at[0] + plot.getWidth(); x++)
            for (int y = at[1]; y < at[1] + plot.getHeight(); y++)
                if (shot.getPixel(x, y) == Color.rgb(70, 110, 160))
                    line++;
        assertTrue(line > 0);
    }

    @Test
    public void noDataInTheRangeThenWeeksByDayAndTheChartStays() throws Exception {
        // A point three days old lies outside the default range, so the screen toasts and keeps
        // the plot INVISIBLE.
        put(id, "CPUUtilization", 25, 3 * 24 * 60);
        CloudWatchActivity cw = open();
        assertEquals("No data to display", toast());
        assertEquals(View.INVISIBLE, cw.findViewById(R.id.plot).getVisibility());

        Plot plot = chart(cw, "1 week", "1 hour");
        // A week at one hour reaches the point, and its value is the y of the first pair after the
        // empty start.
        assertEquals(25f, plot.data[3], 0);
        assertEquals(7, plot.xmarks.length);
        assertTrue(plot.xmarks[0], plot.xmarks[0].matches("\\d{1,2}/\\d\\d"));

        // Coming back to the screen reloads it (at 1 hour again, with no data): the chart drawn stays.
        float[] drawn = plot.data;
        // The toast is reset so that toast() below reads the one raised by the reload.
        ShadowToast.reset();
        new Instrumentation().callActivityOnPause(cw);
        new Instrumentation().callActivityOnResume(cw);
        idle();
        assertEquals("No data to display", toast());
        plot = (Plot) cw.findViewById(R.id.plot);
        assertEquals(View.VISIBLE, plot.getVisibility());
        // Even though the reload finds no data, the plot keeps the week's array, compared by
        // content, and its seven marks.
        assertArrayEquals(drawn, plot.data, 0);
        assertEquals(7, plot.xmarks.length);
    }

    /** A request that fails on its way, not at the service, is told in a toast. */
    @Test
    public void unreachableServiceIsToldWhenAPeriodIsChosen() throws Exception {
        put(id, "CPUUtilization", 40, 20);
        CloudWatchActivity cw = open();
        // Clients are cleared both inside the block and after it, so any client made inside the
        // block is not reused by later code.
        unreachable(() -> {
            AWSAndroidDemo.clientManager.clearClients();
            select(cw, R.id.cw_period_spinner, "5 minutes");
        });
        AWSAndroidDemo.clientManager.clearClients();
        assertTrue(toast(), toast().startsWith("Error updating statistics: "));
    }
}
