/*
 * Base of the RDS test classes: before each test it calls resetStub, and its static helpers open
 * the RDS screen, put instances and snapshots straight into the client, and reach into the dialog
 * shown last. shown, title, fill, choose and shown(int) all work on that last dialog, so they only
 * make sense after a click that opens one.
 */
package com.calsabex.rds;

import static com.calsabex.AppDriver.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.CreateDBInstanceRequest;
import com.amazonaws.services.rds.model.CreateDBSnapshotRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the RDS tests: an emptied stand-in, the screen that Connect opens, things put into the stand-in, dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class Rds {
    @Before
    public void resetStandIn() throws Exception {
        resetStub();
    }

    static RDSActivity open() throws Exception {
        return connect("us-east-1", "Amazon RDS");
    }

    static AmazonRDSClient client() {
        return AWSAndroidDemo.clientManager.rds();
    }

    /** A MySQL instance in the stand-in, as another console would leave it. */
    static void instance(String id, int storage) {
        // Engine version and zone are set here so that rows and details can be checked for 5.5.20
        // and us-east-1a.
        client().createDBInstance(new CreateDBInstanceRequest(id, storage, "db.m1.small", "mysql", "admin", "secret99")
                .withEngineVersion("5.5.20").withAvailabilityZone("us-east-1a"));
    }

    static void snapshot(String id, String instance) {
        client().createDBSnapshot(new CreateDBSnapshotRequest(id, instance));
    }

    static AlertDialog shown() {
        return (AlertDialog) dialog();
    }

    static String title() {
        // AlertDialog has no public getter for its title, so the title is read through
        // Robolectric's shadow.
        return org.robolectric.Shadows.shadowOf(shown()).getTitle().toString();
    }

    static void fill(int id, String text) {
        ((EditText) shown().findViewById(id)).setText(text);
    }

    static void choose(int id, String item) {
        select((Spinner) shown().findViewById(id), item);
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE, which tests compare for the rows a dialog shows or
     * hides.
     */
    static int shown(int id) {
        return shown().findViewById(id).getVisibility();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
