/*
 * Tests the S3 buckets screen, comparing the dialogs against what the S3 client afterwards stores.
 * start() resets the client and connects to us-east-1 before every test, and buckets are made
 * through the screen's Create dialog. The website, logging and notification dialogs follow one
 * sequence. The test opens the dialog for a checked bucket, ticks Enabled, fills the fields,
 * presses Ok and checks the stored configuration. It then edits and cancels, reopens to see the
 * stored values again, and finally unticks the box to check that the setting is removed.
 */
package com.calsabex.s3;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.*;
import com.amazonaws.services.s3.model.BucketNotificationConfiguration.TopicConfiguration;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AppDriver;
import com.calsabex.R;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The buckets screen (S3Activity): buckets, website, logging and notification dialogs. */
@RunWith(RobolectricTestRunner.class)
public class S3BucketsTest {
    S3Activity s3;

    @Before
    public void start() throws Exception {
        // Resetting before connecting gives each test an empty account, which the zero-bucket
        // assertion at the start of the first test relies on.
        AppDriver.resetStub();
        s3 = AppDriver.connect("us-east-1", "Amazon S3");
    }

    /**
     * Goes through AWSAndroidDemo.clientManager, so assertions read from the client that the app's
     * manager hands out.
     */
    static AmazonS3Client stub() {
        return AWSAndroidDemo.clientManager.s3();
    }

    /**
     * Throws ClassCastException if the view isn't a TextView, and NullPointerException if the
     * dialog has no view with that id.
     */
    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * All three settings dialogs keep their on/off box under the same id, so this one lookup
     * serves each of them.
     */
    static CheckBox enabled(Dialog d) {
        return (CheckBox) d.findViewById(R.id.Enabled);
    }

    /** Opens the dialog, edits a field and the box, cancels, then opens it again: it shows what is stored. */
    void reopenAfterCancel(int button, int field) {
        AppDriver.click(s3, button);
        // Unticking the box and typing "edited" must both be thrown away by Cancel; the callers
        // then assert the previously stored values.
        enabled(AppDriver.dialog()).setChecked(false);
        S3Steps.type(AppDriver.dialog(), field, "edited");
        S3Steps.cancel();
        // Callers go on asserting on the Dialog they got before this method, which works only if
        // reopening shows that same dialog instance again.
        AppDriver.click(s3, button);
    }

    @Test
    public void bucketsAreListedCreatedAndDeleted() throws Exception {
        // An empty table here depends on the reset done in start().
        assertEquals(0, AppDriver.rows(s3, R.id.bucketsTableLayout).size());
        S3Steps.createBucket(s3, "alpha-box");
        S3Steps.createBucket(s3, "beta-box");
        List<String> rows = AppDriver.rows(s3, R.id.bucketsTableLayout);
        assertEquals(2, rows.size());
        // alpha-box is expected first; the creation date after its label is left unchecked because
        // it changes each run.
        assertTrue(rows.get(0), rows.get(0).startsWith("alpha-box|Owner: webfile\nCreation date: "));

        AppDriver.check(s3, R.id.bucketsTableLayout, "alpha-box");
        AppDriver.click(s3, R.id.s3_bucket_delete_button);
        AppDriver.ok();
        rows = AppDriver.rows(s3, R.id.bucketsTableLayout);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).startsWith("beta-box|"));
        // Counting through the client confirms that the bucket was really deleted, not only
        // removed from the table.
        assertEquals(1, stub().listBuckets().size());
    }

    @Test
    public void aBadBucketNameIsRefusedWithAToast() {
        // The name contains capitals, an underscore and a space; creation is expected to fail with
        // an error toast and leave the bucket count at zero.
        S3Steps.createBucket(s3, "No_Such Name");
        assertTrue(AppDriver.toast(), AppDriver.toast().startsWith("Error creating bucket "));
        assertEquals(0, stub().listBuckets().size());
    }

    @Test
    public void websiteIsShownEnabledAndDisabled() {
        S3Steps.createBucket(s3, "site-box");
        Dialog d = S3Steps.bucketDialog(s3, "site-box", R.id.s3_bucket_web_button);
        assertFalse(enabled(d).isChecked());
        assertEquals("", text(d, R.id.IndexDocument));
        // The endpoint is shown even while the website is off, built from the bucket name and the
        // region us-east-1.
        assertEquals("http://site-box.s3-website-us-east-1.amazonaws.com/", text(d, R.id.Endpoint));

        enabled(d).setChecked(true);
        S3Steps.type(d, R.id.IndexDocument, "index.html");
        S3Steps.type(d, R.id.ErrorDocument, "oops.html");
        AppDriver.ok();
        assertEquals("index.html", stub().getBucketWebsiteConfiguration("site-box").getIndexDocumentSuffix());
        String policy = stub().getBucketPolicy("site-box").getPolicyText();
        // Enabling the website is expected to also write a bucket policy allowing s3:GetObject on
        // every key in the bucket.
        assertTrue(policy, policy.contains("\"Action\": \"s3:GetObject\"") && policy.contains("arn:aws:s3:::site-box/*"));

        reopenAfterCancel(R.id.s3_bucket_web_button, R.id.IndexDocument);
        assertTrue(enabled(d).isChecked());
        assertEquals("index.html", text(d, R.id.IndexDocument));
        assertEquals("oops.html", text(d, R.id.ErrorDocument));
        enabled(d).setChecked(false);
        AppDriver.ok();
        // Unticking the box deletes the website configuration, so the client then returns null for
        // it.
        assertNull(stub().getBucketWebsiteConfiguration("site-box"));
    }

    @Test
    public void aWebsiteKeepsTheBucketsOwnPolicy() {
        S3Steps.createBucket(s3, "site-box");
        // A Deny statement with Sid "Mine" is written straight to the client before the dialog is
        // used.
        stub().setBucketPolicy(new SetBucketPolicyRequest("site-box", "{\"Statement\":[{\"Sid\":\"Mine\",\"Effect\":"
                + "\"Deny\",\"Principal\":\"*\",\"Action\":\"s3:*\",\"Resource\":\"arn:aws:s3:::site-box/*\"}]}"));
        Dialog d = S3Steps.bucketDialog(s3, "site-box", R.id.s3_bucket_web_button);
        enabled(d).setChecked(true);
        S3Steps.type(d, R.id.IndexDocument, "index.html");
        AppDriver.ok();
        // No error document was typed, so none is stored.
        assertNull(stub().getBucketWebsiteConfiguration("site-box").getErrorDocument());
        // Only the survival of the pre-existing statement is checked, not what else the policy now
        // holds.
        assertTrue(stub().getBucketPolicy("site-box").getPolicyText().contains("\"Sid\":\"Mine\""));
    }

    @Test
    public void loggingIsShownEnabledAndDisabled() {
        S3Steps.createBucket(s3, "site-box");
        S3Steps.createBucket(s3, "logs-box");
        Dialog d = S3Steps.bucketDialog(s3, "site-box", R.id.s3_bucket_log_button);
        assertFalse(enabled(d).isChecked());
        enabled(d).setChecked(true);
        S3Steps.type(d, R.id.TargetBucket, "logs-box");
        S3Steps.type(d, R.id.TargetPrefix, "site/");
        AppDriver.ok();
        BucketLoggingConfiguration logging = stub().getBucketLoggingConfiguration("site-box");
        assertEquals("logs-box", logging.getDestinationBucketName());
        assertEquals("site/", logging.getLogFilePrefix());
        // Enabling logging is expected to grant the LogDelivery group both Write and ReadAcp on
        // the target bucket.
        Set<Grant> grants = stub().getBucketAcl("logs-box").getGrants();
        assertTrue(grants.contains(new Grant(GroupGrantee.LogDelivery, Permission.Write)));
        assertTrue(grants.contains(new Grant(GroupGrantee.LogDelivery, Permission.ReadAcp)));

        reopenAfterCancel(R.id.s3_bucket_log_button, R.id.TargetBucket);
        assertTrue(enabled(d).isChecked());
        assertEquals("logs-box", text(d, R.id.TargetBucket));
        assertEquals("site/", text(d, R.id.TargetPrefix));
        enabled(d).setChecked(false);
        AppDriver.ok();
        // After disabling, a configuration is still returned (otherwise this would throw
        // NullPointerException), but it reports logging as off.
        assertFalse(stub().getBucketLoggingConfiguration("site-box").isLoggingEnabled());
    }

    @Test
    public void notificationIsShownSetToATopicAndCleared() {
        // The topic is made through the SNS client so that its ARN can be typed into the dialog.
        String topic = AWSAndroidDemo.clientManager.sns().createTopic(
                new com.amazonaws.services.sns.model.CreateTopicRequest("lost-objects")).getTopicArn();
        S3Steps.createBucket(s3, "site-box");
        Dialog d = S3Steps.bucketDialog(s3, "site-box", R.id.s3_bucket_not_button);
        assertFalse(enabled(d).isChecked());
        assertEquals("", text(d, R.id.Topic));
        enabled(d).setChecked(true);
        S3Steps.type(d, R.id.Topic, topic);
        AppDriver.ok();
        List<TopicConfiguration> set = stub().getBucketNotificationConfiguration("site-box").getTopicConfigurations();
        assertEquals(1, set.size());
        assertEquals(topic, set.get(0).getTopic());
        // The single configuration subscribes the topic to the reduced-redundancy lost-object
        // event.
        assertEquals("s3:ReducedRedundancyLostObject", set.get(0).getEvent());

        reopenAfterCancel(R.id.s3_bucket_not_button, R.id.Topic);
        assertTrue(enabled(d).isChecked());
        assertEquals(topic, text(d, R.id.Topic));
        enabled(d).setChecked(false);
        AppDriver.ok();
        // Clearing leaves an empty topic list rather than no configuration, and reopening the
        // dialog then shows the box unticked.
        assertTrue(stub().getBucketNotificationConfiguration("site-box").getTopicConfigurations().isEmpty());
        AppDriver.click(s3, R.id.s3_bucket_not_button);
        assertFalse(enabled(d).isChecked());
    }
}
