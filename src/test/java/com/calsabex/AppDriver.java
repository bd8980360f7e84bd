package com.calsabex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: drives the app under Robolectric as a user does, against the AWS stand-in
 * (stubs/aws_stub.py) that the build starts and that http.proxyHost/http.proxyPort point at.
 */
public final class AppDriver {
    public static final String KEY = "AKIDEXAMPLE";
    public static final String SECRET = "secretkey";
    static final String STUB = "http://127.0.0.1:" + System.getProperty("aws.stub.port", "4566");

    /** Empties the stand-in's state, waiting for it to come up first. */
    public static void resetStub() throws Exception {
        post("/moto-api/reset");
    }

    /** A plain request to the stand-in itself (not through it as a proxy). */
    public static void post(String path) throws Exception {
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(STUB + path).openConnection(Proxy.NO_PROXY);
                c.setRequestMethod("POST");
                assertTrue(c.getResponseCode() < 300);
                return;
            } catch (IOException e) {
                if (i > 150)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Runs a step with the stand-in out of reach (the proxy pointed at a closed port). */
    public static void unreachable(Runnable step) {
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            step.run();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** Runs what the main looper has queued, AsyncTasks included. */
    public static void idle() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** Builds and shows the activity that `from` started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", i != null);
        return launch((Class<T>) Class.forName(i.getComponent().getClassName()), i);
    }

    /** Hands the finished child's result to the parent, as the system does. */
    public static void returnTo(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    public static void storeAccount(String name, String key, String secret) {
        RuntimeEnvironment.getApplication().getSharedPreferences("cred", Context.MODE_PRIVATE).edit()
                .putString("acname", name).putString("acr", key).putString("scr", secret).commit();
    }

    /** The main screen with a stored account, showing the region and service chosen. */
    public static AWSAndroidDemo mainScreen(String region, String service) {
        storeAccount("Test", KEY, SECRET);
        AWSAndroidDemo main = launch(AWSAndroidDemo.class, null);
        select((Spinner) main.findViewById(R.id.awsregion), region);
        select((Spinner) main.findViewById(R.id.awsservice), service);
        return main;
    }

    /** Logs in through the main screen and returns the service activity that Connect starts. */
    public static <T extends Activity> T connect(String region, String service) throws Exception {
        AWSAndroidDemo main = mainScreen(region, service);
        click(main, R.id.main_ec2_button);
        return next(main);
    }

    public static void select(Spinner s, String containing) {
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().contains(containing)) {
                s.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(containing + " is not offered");
    }

    public static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    public static void click(View v) {
        assertTrue("disabled: " + v, v.isEnabled());
        v.performClick();
        idle();
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the positive button of the dialog shown last. */
    public static void ok() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Each data row of a table as the text it shows (phone layout: check box, then its lines). */
    public static List<String> rows(Activity a, int tableId) {
        TableLayout t = (TableLayout) a.findViewById(tableId);
        List<String> rows = new ArrayList<String>();
        for (int i = 1; i < t.getChildCount(); i++)
            rows.add(text(t.getChildAt(i)));
        return rows;
    }

    /** Checks the box of the first row that shows the text. */
    public static void check(Activity a, int tableId, String text) {
        TableLayout t = (TableLayout) a.findViewById(tableId);
        for (int i = 1; i < t.getChildCount(); i++) {
            TableRow tr = (TableRow) t.getChildAt(i);
            if (text(tr).contains(text)) {
                View c = tr.getChildAt(0);
                ((CheckBox) (c instanceof CheckBox ? c : ((ViewGroup) c).getChildAt(0))).setChecked(true);
                idle();
                return;
            }
        }
        throw new AssertionError(text + " is not listed: " + rows(a, tableId));
    }

    static String text(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(text(((ViewGroup) v).getChildAt(i))).append('|');
        return sb.toString();
    }
}
