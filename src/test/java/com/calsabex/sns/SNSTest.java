/*
 * Tests the SNS screen and a topic's own subscriptions screen against an SNS client reset before
 * every test. The tests go through the subscription, topic and publish dialogs and compare the
 * tables and toasts with the client's listings. Published messages are checked in a JSON dump that
 * the local service serves over HTTP. Topic ARNs are built as ACCOUNT plus the topic name, so
 * ACCOUNT must match the ARNs that the service issues.
 */
package com.calsabex.sns;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.*;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AppDriver;
import com.calsabex.R;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SNS screen (subscriptions and topics panes) and a topic's own subscriptions (TopicActivity). */
@RunWith(RobolectricTestRunner.class)
public class SNSTest {
    /**
     * Prefix of topic ARNs for us-east-1; its account number is also the owner shown in the table
     * rows.
     */
    static final String ACCOUNT = "arn:aws:sns:us-east-1:123456789012:";

    SNSActivity sns;

    @Before
    public void start() throws Exception {
        AppDriver.resetStub();
        sns = AppDriver.connect("us-east-1", "Amazon SNS");
    }

    static AmazonSNSClient stub() {
        return AWSAndroidDemo.clientManager.sns();
    }

    /**
     * AppDriver.type looks up a field id within a view, so the dialog's decor view is passed to
     * it.
     */
    static View dialogView() {
        return AppDriver.dialog().getWindow().getDecorView();
    }

    /** Fills the subscription dialog (the topic only where its row is shown) and presses Ok. */
    static void subscribe(String topic, String protocol, String endpoint) {
        Dialog d = AppDriver.dialog();
        // Pass null when the dialog comes from a topic's screen, where the topic row is hidden and
        // the topic is already known.
        if (topic != null)
            AppDriver.type(dialogView(), R.id.topic, topic);
        // The protocol is chosen by its spinner text as shown, such as "EMail" or "SMS".
        AppDriver.select((Spinner) d.findViewById(R.id.protocol), protocol);
        AppDriver.type(dialogView(), R.id.endpoint, endpoint);
        AppDriver.ok();
    }

    void showTopics() {
        AppDriver.click(sns, R.id.sns_topics_button);
        // The panes take turns: showing topics must also hide the subscriptions pane.
        assertEquals(View.VISIBLE, sns.findViewById(R.id.sns_topics_pane).getVisibility());
        assertEquals(View.GONE, sns.findViewById(R.id.sns_subs_pane).getVisibility());
    }

    @Test
    public void subscriptionsAreListedCreatedAndDeleted() {
        stub().createTopic(new CreateTopicRequest("alerts"));
        // After connecting, the subscriptions pane is the one shown.
        assertEquals(View.VISIBLE, sns.findViewById(R.id.sns_subs_pane).getVisibility());
        assertEquals(List.of(), AppDriver.rows(sns, R.id.subsTableLayout));

        AppDriver.click(sns, R.id.sns_sub_create_button);
        subscribe(ACCOUNT + "alerts", "EMail", "ops@example.com");
        List<String> rows = AppDriver.rows(sns, R.id.subsTableLayout);
        assertEquals(1, rows.size());
        // The subscription ARN is the topic ARN plus ':' and a generated part, so only its prefix
        // is compared.
        assertTrue(rows.get(0), rows.get(0).startsWith(ACCOUNT + "alerts|Protocol: EMail\nEndpoint: ops@example.com\n"
                + "Subscription ARN: " + ACCOUNT + "alerts:"));

        AppDriver.check(sns, R.id.subsTableLayout, "ops@example.com");
        AppDriver.click(sns, R.id.sns_sub_delete_button);
        AppDriver.ok();
        assertEquals(List.of(), AppDriver.rows(sns, R.id.subsTableLayout));
        assertTrue(stub().listSubscriptions().getSubscriptions().isEmpty());
    }

    @Test
    public void topicsAreListedCreatedPublishedToAndDeleted() throws Exception {
        showTopics();
        assertEquals(List.of(), AppDriver.rows(sns, R.id.topicsTableLayout));
        AppDriver.click(sns, R.id.sns_topic_create_button);
        AppDriver.type(dialogView(), R.id.topic, "news");
        AppDriver.type(dialogView(), R.id.display, "Daily news");
        AppDriver.ok();
        assertEquals(List.of(ACCOUNT + "news|Owner: 123456789012\nDisplay name: Daily news\n||"),
                AppDriver.rows(sns, R.id.topicsTableLayout));

        AppDriver.check(sns, R.id.topicsTableLayout, "news");
        AppDriver.click(sns, R.id.sns_topic_publish_button);
        AppDriver.type(dialogView(), R.id.subject, "Headline");
        AppDriver.type(dialogView(), R.id.message, "Robots run the stand-in");
        AppDriver.ok();
        // A null toast means publishing showed no error.
        assertNull(AppDriver.toast());
        // Message and subject must appear side by side, in that order, in the service's JSON dump.
        assertTrue(stubData().contains("\"Robots run the stand-in\", \"Headline\""));

        AppDriver.click(sns, R.id.sns_topic_delete_button);
        AppDriver.ok();
        assertEquals(List.of(), AppDriver.rows(sns, R.id.topicsTableLayout));
        assertTrue(stub().listTopics().getTopics().isEmpty());
    }

    /** The stand-in's own record of its state (moto's data.json), where published messages show. */
    static String stubData() throws Exception {
        // The port comes from the aws.stub.port system property and defaults to 4566;
        // Proxy.NO_PROXY sends the loopback request directly even if a proxy is configured.
        URL url = new URL("http://127.0.0.1:" + System.getProperty("aws.stub.port", "4566") + "/moto-api/data.json");
        // try-with-resources closes the stream even if reading throws.
        try (InputStream in = url.openConnection(Proxy.NO_PROXY).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aTopicsOwnSubscriptionsAreListedCreatedAndDeleted() throws Exception {
        // A second topic lets the test show that the new subscription attaches only to news.
        stub().createTopic(new CreateTopicRequest("other"));
        stub().createTopic(new CreateTopicRequest("news"));
        showTopics();
        AppDriver.check(sns, R.id.topicsTableLayout, ACCOUNT + "news|");
        AppDriver.click(sns, R.id.sns_topic_subs_button);
        TopicActivity topic = AppDriver.next(sns);
        assertEquals("Topic " + ACCOUNT + "news subscriptions",
                ((TextView) topic.findViewById(R.id.SgroupEditCaption)).getText().toString());
        assertEquals(List.of(), AppDriver.rows(topic, R.id.subsTableLayout));

        AppDriver.click(topic, R.id.sns_sub_create_button);
        // Opened from a topic's screen, the dialog hides its topic row, which is why subscribe
        // receives null below.
        assertEquals(View.GONE, AppDriver.dialog().findViewById(R.id.tableRow1).getVisibility());
        subscribe(null, "SMS", "+15555550100");
        List<String> rows = AppDriver.rows(topic, R.id.subsTableLayout);
        assertEquals(1, rows.size());
        // On this screen the first cell is the subscription ARN, which begins with the news topic
        // ARN and ':'; the details cell that follows ends with the owner.
        assertTrue(rows.get(0), rows.get(0).startsWith(ACCOUNT + "news:")
                && rows.get(0).endsWith("|Protocol: SMS\nEndpoint: +15555550100\nOwner: 123456789012\n||"));
        // The other topic must still have no subscriptions.
        assertTrue(stub().listSubscriptionsByTopic(new ListSubscriptionsByTopicRequest(ACCOUNT + "other"))
                .getSubscriptions().isEmpty());

        AppDriver.check(topic, R.id.subsTableLayout, "+15555550100");
        AppDriver.click(topic, R.id.sns_sub_delete_button);
        AppDriver.ok();
        assertEquals(List.of(), AppDriver.rows(topic, R.id.subsTableLayout));
        assertTrue(stub().listSubscriptions().getSubscriptions().isEmpty());
    }

    @Test
    public void refusedRequestsShowTheirErrors() {
        AppDriver.click(sns, R.id.sns_sub_create_button);
        // Subscribing to a topic that was never created must end in an error toast.
        subscribe(ACCOUNT + "missing", "EMail", "ops@example.com");
        assertTrue(AppDriver.toast(), AppDriver.toast().startsWith("Error creating subscription "));

        showTopics();
        AppDriver.click(sns, R.id.sns_topic_create_button);
        // A name containing spaces is refused; the error toast and the still-empty topic list show
        // that nothing was created.
        AppDriver.type(dialogView(), R.id.topic, "no spaces allowed");
        AppDriver.ok();
        assertTrue(AppDriver.toast(), AppDriver.toast().startsWith("Error creating topic. "));
        assertTrue(stub().listTopics().getTopics().isEmpty());
    }
}
