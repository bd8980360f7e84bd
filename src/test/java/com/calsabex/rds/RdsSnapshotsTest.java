/*
 * Drives the RDS activity's snapshots pane, checking both what the screen shows and what the RDS
 * client then reports. Each test first calls snapshotsPane, which creates two instances and one
 * manual snapshot before opening the pane, and then works through buttons, dialogs and table rows.
 * Rows come back as text with cells joined by '|'. Assertions therefore compare prefixes of that
 * text, or split it into cells. Where only manual snapshots matter, rows whose names start with
 * "rds:" are dropped before counting.
 */
package com.calsabex.rds;

import static com.calsabex.AppDriver.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.amazonaws.services.rds.model.*;
import com.calsabex.R;

import java.text.*;
import java.util.*;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class RdsSnapshotsTest extends Rds {
    /** The snapshots pane, with instances shop (5 GB) and blog (20 GB) and a snapshot of shop. */
    private RDSActivity snapshotsPane() throws Exception {
        // The activity is opened first and the pane button is clicked only after the instances and
        // snapshot exist, so the listing the pane shows includes them.
        RDSActivity a = open();
        instance("shop", 5);
        instance("blog", 20);
        snapshot("shop-monday", "shop");
        click(a, R.id.sdb_snapshots_button);
        return a;
    }

    /**
     * Keeps only rows whose text doesn't start with "rds:", so those rows never shift counts or
     * positions; an empty table gives an empty list.
     */
    private static List<String> manualSnapshots(RDSActivity a) {
        List<String> rows = new ArrayList<String>();
        for (String row : rows(a, R.id.snapshotTableLayout))
            if (!row.startsWith("rds:"))
                rows.add(row);
        return rows;
    }

    /**
     * Takes the first result of a lookup by identifier, so an empty result throws
     * IndexOutOfBoundsException rather than returning null.
     */
    private static DBSnapshot held(String id) {
        return client().describeDBSnapshots(new DescribeDBSnapshotsRequest().withDBSnapshotIdentifier(id))
                .getDBSnapshots().get(0);
    }

    @Test
    public void listsSnapshots() throws Exception {
        List<String> rows = manualSnapshots(snapshotsPane());
        assertEquals(1, rows.size());
        // The text is compared only up to "Created: ", because the creation time differs on every
        // run.
        assertTrue(rows.get(0), rows.get(0).startsWith("shop-monday|DB Instance: shop\nStatus: available\nStorage: 5Gb\n"
                + "Zone: us-east-1a\nCreated: "));
    }

    @Test
    public void createsSnapshotFromSnapshotsPane() throws Exception {
        RDSActivity a = snapshotsPane();
        click(a, R.id.sdb_snapshot_create_button);
        // Opened from the snapshots pane, the instance picker row is visible, so the source
        // instance has to be chosen in the spinner.
        assertEquals(View.VISIBLE, shown(R.id.tableRow1));
        choose(R.id.spinnerInstance, "blog");
        fill(R.id.editName, "blog-tuesday");
        ok();
        List<String> rows = manualSnapshots(a);
        assertEquals(2, rows.size());
        // The new snapshot is expected second, after shop-monday, with storage 20Gb taken from the
        // blog instance.
        assertTrue(rows.toString(), rows.get(1).startsWith("blog-tuesday|DB Instance: blog\nStatus: available\n"
                + "Storage: 20Gb\n"));
    }

    @Test
    public void createsSnapshotOfCheckedInstanceFromInstancesPane() throws Exception {
        RDSActivity a = snapshotsPane();
        click(a, R.id.sdb_instances_button);
        check(a, R.id.instanceTableLayout, "blog");
        click(a, R.id.sdb_instance_snapshot_button);
        // Started from the instances pane with blog checked, the picker row is hidden and only the
        // snapshot name is filled in.
        assertEquals(View.GONE, shown(R.id.tableRow1));
        fill(R.id.editName, "blog-tuesday");
        ok();
        assertEquals("blog", held("blog-tuesday").getDBInstanceIdentifier());
    }

    @Test
    public void showsSnapshotDetails() throws Exception {
        RDSActivity a = snapshotsPane();
        check(a, R.id.snapshotTableLayout, "shop-monday");
        click(a, R.id.sdb_snapshot_view_button);
        InfoActivity info = next(a);
        assertEquals("Snapshot shop-monday details", text(info, R.id.InstanceEditCaption));
        String details = text(info, R.id.InstanceEditDetails);
        assertTrue(details, details.startsWith("DB Snapshot Name: shop-monday\nDB Instance Name: shop\nDB Engine: mysql\n"
                + "DB Engine Version: 5.5.20\nLicense Model: general-public-license\nMaster Username: admin\n"
                + "Status: available\nZone: us-east-1a\nDB Storage: 5 GiB\nPort: 3306\nSnapshot Created Time: "));
        // 23 is the length of "Snapshot Created Time: ", so the substring begins at the timestamp
        // itself.
        String created = details.substring(details.indexOf("Snapshot Created Time: ") + 23).trim();
        // A timestamp that doesn't match the pattern with US month names throws ParseException and
        // fails the test; one later than now fails the assert.
        Date time = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.US).parse(created);
        assertFalse(created + " is after now", time.after(new Date()));
    }

    @Test
    public void deletesSnapshot() throws Exception {
        RDSActivity a = snapshotsPane();
        check(a, R.id.snapshotTableLayout, "shop-monday");
        click(a, R.id.sdb_snapshot_delete_button);
        // Deletion asks for confirmation first; after accepting it, both the table and the
        // client's full snapshot list must no longer contain shop-monday.
        assertEquals("Are you sure you want to delete snapshot?", title());
        ok();
        assertEquals("[]", manualSnapshots(a).toString());
        assertFalse(client().describeDBSnapshots().getDBSnapshots().toString().contains("shop-monday"));
    }

    @Test
    public void restoresSnapshotIntoNewInstance() throws Exception {
        RDSActivity a = snapshotsPane();
        check(a, R.id.snapshotTableLayout, "shop-monday");
        click(a, R.id.sdb_snapshot_restore_button);
        // Restoring hides these rows of the dialog, so name, class and zone are the only fields
        // this test sets.
        for (int row : new int[] {R.id.tableRow1, R.id.tableRow2, R.id.tableRow3, R.id.tableRow4, R.id.tableRow5,
                R.id.tableRow6, R.id.tableRow7, R.id.tableRow13, R.id.tableRow14})
            assertEquals(View.GONE, shown(row));
        fill(R.id.editName, "shop-copy");
        choose(R.id.spinnerClass, "db.m1.large");
        choose(R.id.spinnerAZ, "us-east-1b");
        ok();
        DBInstance i = client().describeDBInstances(new DescribeDBInstancesRequest().withDBInstanceIdentifier("shop-copy"))
                .getDBInstances().get(0);
        // Engine, port and storage of 5 are expected from the shop snapshot, and class and zone
        // from the dialog; joining them into one string shows every mismatch in a single failure
        // message.
        assertEquals("mysql db.m1.large us-east-1b 3306 5", i.getEngine() + " " + i.getDBInstanceClass() + " "
                + i.getAvailabilityZone() + " " + i.getEndpoint().getPort() + " " + i.getAllocatedStorage());
    }

    /** Tablet layout: the header buttons sort; Storage sorts by number, not as text. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void sortsSnapshotsByStorageAsNumbers() throws Exception {
        RDSActivity a = snapshotsPane();
        // The second snapshot is created after the pane is already showing, and the reload click
        // lists it with the rest.
        snapshot("blog-monday", "blog");
        click(a, R.id.sdb_reload_button);
        TableLayout t = a.findViewById(R.id.snapshotTableLayout);
        // In this wide layout, cell 4 of the header row is expected to be the Storage header, the
        // same index that is read from each row below.
        View storage = ((TableRow) t.getChildAt(0)).getChildAt(4);
        assertEquals("Storage", ((TextView) storage).getText().toString());
        click(storage);
        List<String> order = new ArrayList<String>();
        for (String row : rows(a, R.id.snapshotTableLayout))
            order.add(row.split("\\|")[4]);
        assertEquals("[5Gb, 5Gb, 20Gb, 20Gb]", order.toString());
    }
}
