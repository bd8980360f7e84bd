package com.calsabex.s3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calsabex.AppDriver;
import com.calsabex.R;

import java.io.File;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Steps a user takes on the S3 screens, shared by the S3 tests. */
final class S3Steps {
    /** Creates a bucket through the Create dialog of the buckets screen. */
    static void createBucket(S3Activity s3, String name) {
        AppDriver.click(s3, R.id.s3_bucket_create_button);
        type(AppDriver.dialog(), R.id.editName, name);
        AppDriver.ok();
    }

    static void type(Dialog d, int id, String text) {
        AppDriver.type(d.getWindow().getDecorView(), id, text);
    }

    /** Presses Cancel on the dialog shown last. */
    static void cancel() {
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
    }

    /** Checks the bucket's row and opens the dialog of the given button. */
    static Dialog bucketDialog(S3Activity s3, String bucket, int button) {
        AppDriver.check(s3, R.id.bucketsTableLayout, bucket);
        AppDriver.click(s3, button);
        return AppDriver.dialog();
    }

    /** The files screen of the bucket, opened from the buckets screen. */
    static S3FilesActivity openFiles(S3Activity s3, String bucket) throws Exception {
        AppDriver.check(s3, R.id.bucketsTableLayout, bucket);
        AppDriver.click(s3, R.id.s3_bucket_files_button);
        return AppDriver.next(s3);
    }

    /**
     * In the FileDialog that `parent` started, walks folder by folder (".." up, "name/" down) to
     * the target, then picks it: a file by its name, a directory with "Select this directory".
     * The parent goes through what Android does to it meanwhile: paused and stopped while the
     * dialog is up, then restarted, handed the result, and resumed.
     */
    static void choose(Activity parent, File target, boolean directory) throws Exception {
        Instrumentation system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        system.callActivityOnPause(parent);
        Activity fd = AppDriver.next(parent);
        system.callActivityOnStop(parent);
        ViewGroup root = (ViewGroup) ((ViewGroup) fd.findViewById(android.R.id.content)).getChildAt(0);
        TextView path = (TextView) root.getChildAt(0);
        ListView list = null;
        Button select = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof ListView)
                list = (ListView) v;
            else if (v instanceof Button)
                select = (Button) v;
        }
        Path goal = target.getCanonicalFile().toPath();
        for (int step = 0; step < 100 && !fd.isFinishing(); step++) {
            Path here = new File(path.getText().toString()).toPath();
            if (directory && here.equals(goal)) {
                AppDriver.click(select);
                continue;
            }
            String item = "..";
            if (goal.startsWith(here)) {
                Path rel = here.relativize(goal);
                item = rel.getName(0) + (rel.getNameCount() > 1 || directory ? "/" : "");
            }
            int pos = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (item.equals(list.getAdapter().getItem(i)))
                    pos = i;
            assertTrue(item + " is not offered in " + here, pos >= 0);
            shadowOf(list).performItemClick(pos);
            AppDriver.idle();
        }
        system.callActivityOnRestart(parent);
        system.callActivityOnStart(parent);
        shadowOf(parent).receiveResult(fd.getIntent(), shadowOf(fd).getResultCode(), shadowOf(fd).getResultIntent());
        system.callActivityOnResume(parent);
        AppDriver.idle();
    }

    /** Lets the worker thread of an upload or download finish: waits (bounded) for its toast. */
    static String awaitToast(int shownBefore) throws InterruptedException {
        for (int i = 0; i < 600 && ShadowToast.shownToastCount() == shownBefore; i++) {
            Thread.sleep(50);
            AppDriver.idle();
        }
        AppDriver.idle();
        return AppDriver.toast();
    }
}
