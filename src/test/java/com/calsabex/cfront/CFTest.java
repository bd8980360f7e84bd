/*
 * Drives the CloudFront screen through its own buttons and dialogs, then checks both the rows it
 * lists and what the CloudFront client reports afterwards. Every test starts from resetStub, a
 * fresh connect and an S3 bucket named media, whose endpoint name the bucket origin spinner is
 * expected to offer. The helpers stack: create opens the dialog and fills the fields all kinds
 * share, then s3Origin or the custom-origin steps finish it with Ok. The helper only narrows the
 * selection to one row, and details opens the next activity for that row and joins its caption and
 * body into one string.
 */
package com.calsabex.cfront;

import static com.calsabex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amazonaws.services.cloudfront.AmazonCloudFrontClient;
import com.amazonaws.services.cloudfront.model.DistributionConfig;
import com.amazonaws.services.cloudfront.model.GetDistributionConfigRequest;
import com.amazonaws.services.cloudfront.model.ListDistributionsRequest;
import com.amazonaws.services.cloudfront.model.ListStreamingDistributionsRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CloudFront from the screen that Connect starts: download and streaming distributions. */
@RunWith(RobolectricTestRunner.class)
public class CFTest {
    /**
     * Child 0 of this table is not a distribution row, which is why only starts unchecking at
     * index 1.
     */
    static final int TABLE = R.id.deliveriesTableLayout;
    /**
     * Set fresh in start and used by every helper that clicks buttons or reads the table.
     */
    CFActivity cf;

    @Before
    public void start() throws Exception {
        // The reset comes before connect so the activity first loads from the reset state.
        resetStub();
        cf = connect("us-east-1", "Amazon CF");
        // The bucket is made before any create dialog opens, because s3Origin picks
        // media.s3.amazonaws.com from the bucket spinner.
        AWSAndroidDemo.clientManager.s3().createBucket("media");
    }

    static void set(int id, String text) {
        // Types into the decor view of the currently open dialog, so it only works between opening
        // a dialog and pressing Ok.
        type(dialog().getWindow().getDecorView(), id, text);
    }

    /**
     * A true value picks a download distribution and false a streaming one, as the Streaming row
     * made by create(false, ...) shows.
     */
    static void toggle(int id, boolean on) {
        ((ToggleButton) dialog().findViewById(id)).setChecked(on);
    }

    /** Opens the create dialog and fills what every kind shares; the caller picks the origin and presses Ok. */
    void create(boolean download, String cnames, String comment) {
        // The dialog must be open before toggle and set can find their views in it.
        click(cf, R.id.cf_create_button);
        // The toggle comes first because it changes which rows the dialog shows; for streaming,
        // tableRow10 is GONE.
        toggle(R.id.toggleDownload, download);
        set(R.id.editCNames, cnames);
        set(R.id.editComments, comment);
    }

    void s3Origin() {
        // The origin is chosen by its S3 endpoint name, and Ok submits the dialog.
        select((Spinner) dialog().findViewById(R.id.spinnerS3Bucket), "media.s3.amazonaws.com");
        ok();
    }

    /** Checks the one row that shows the text, unchecking the others. */
    void only(String text) {
        TableLayout t = (TableLayout) cf.findViewById(TABLE);
        // Each data row nests its checkbox as the first child of the row's first LinearLayout.
        for (int i = 1; i < t.getChildCount(); i++)
            ((CheckBox) ((LinearLayout) ((TableRow) t.getChildAt(i)).getChildAt(0)).getChildAt(0)).setChecked(false);
        // With every box cleared, exactly one row is selected, so the action buttons act on that
        // row alone.
        check(cf, TABLE, text);
    }

    /**
     * Returns the caption, a newline, then the details text, so one regex can cover both.
     */
    String details(String row) throws Exception {
        only(row);
        click(cf, R.id.cf_details_button);
        Activity info = next(cf);
        return ((TextView) info.findViewById(R.id.InstanceEditCaption)).getText() + "\n"
                + ((TextView) info.findViewById(R.id.InstanceEditDetails)).getText();
    }

    static String row(List<String> rows, String containing) {
        for (String r : rows)
            if (r.contains(containing))
                return r;
        // When no row matches, the message lists every row so the failure shows what was there.
        throw new AssertionError(containing + " is not listed: " + rows);
    }

    @Test
    public void createListAndDetailsOfEachKind() throws Exception {
        // Two CNAMEs go on separate lines; the details later show them as
        // "cdn.example.com,static.example.com," with a comma after each.
        create(true, "cdn.example.com\nstatic.example.com", "site");
        set(R.id.editRoot, "index.html");
        s3Origin();
        create(true, "app.example.com", "app");
        // Setting toggleOrigin off switches the dialog to a custom origin with a DNS name and HTTP
        // and HTTPS ports.
        toggle(R.id.toggleOrigin, false);
        set(R.id.editOriginDNS, "www.example.org");
        set(R.id.editHTTPPort, "8080");
        // With toggleProtPolicy off, the details later report the protocol policy match-viewer.
        toggle(R.id.toggleProtPolicy, false);
        set(R.id.editHTTPSPort, "8443");
        ok();
        create(false, "media.example.com", "video");
        // For streaming the dialog hides tableRow10 before the origin is picked.
        assertEquals(View.GONE, dialog().findViewById(R.id.tableRow10).getVisibility());
        s3Origin();

        // Each row reads kind|text||, and (?s) lets .* run across the newlines in that text.
        List<String> rows = rows(cf, TABLE);
        assertEquals(rows.toString(), 3, rows.size());
        // The streaming row comes first even though it was made last, and its domain starts with s
        // where download domains start with d.
        assertTrue(rows.get(0), rows.get(0).matches("(?s)Streaming\\|Domain Name: s[a-z0-9]+\\.cloudfront\\.net\nComment: video\n"
                + "Origin: media\\.s3\\.amazonaws\\.com\nStatus: Deployed\nState: Enabled\nLast Modified: .* GMT\n\\|\\|"));
        // The two download rows are found by their comment, since their order is not asserted.
        assertTrue(row(rows, "site"), row(rows, "site").matches("(?s)Download\\|Domain Name: d[a-z0-9]+\\.cloudfront\\.net\nComment: site\n"
                + "Origin: media\\.s3\\.amazonaws\\.com\nStatus: Deployed\nState: Enabled\n.*"));
        assertTrue(row(rows, "app"), row(rows, "app").contains("Origin: www.example.org\n"));

        String s3 = details("site");
        assertTrue(s3, s3.matches("(?s)Distribution E[A-Z0-9]+ details\nDistribution ID: E[A-Z0-9]+\nDistribution Status: Enabled\n"
                + "Delivery Method: Download\nDomain Name: d[a-z0-9]+\\.cloudfront\\.net\nOrigin: media\\.s3\\.amazonaws\\.com\n"
                + "Default Root Object: index\\.html\nCNAMEs: cdn\\.example\\.com,static\\.example\\.com,\nComments: site\nLast Modified: .*"));
        String custom = details("app");
        assertTrue(custom, custom.contains("\nOrigin: www.example.org\nProtocol Policy: match-viewer\nHTTPS Port: 8443\nHTTP Port: 8080\n"));
        // "Streaming" appears only in the streaming row, so only selects that one.
        String streaming = details("Streaming");
        assertTrue(streaming, streaming.contains("\nDelivery Method: Streaming\n") && streaming.contains("\nOrigin Bucket: media.s3.amazonaws.com\n"
                + "State: Deployed\nCNAMEs: media.example.com,\n"));
    }

    @Test
    public void editCNamesCommentAndRoot() throws Exception {
        create(true, "cdn.example.com", "site");
        set(R.id.editRoot, "index.html");
        s3Origin();
        only("site");
        // The edit dialog reuses the create layout with tableRow0, tableRow3 and tableRow4 hidden.
        click(cf, R.id.cf_edit_button);
        for (int row : new int[] {R.id.tableRow0, R.id.tableRow3, R.id.tableRow4})
            assertEquals(View.GONE, dialog().findViewById(row).getVisibility());
        // CNAMEs come back one per line, each with a trailing newline.
        assertEquals("cdn.example.com\n", ((TextView) dialog().findViewById(R.id.editCNames)).getText().toString());
        assertEquals("index.html", ((TextView) dialog().findViewById(R.id.editRoot)).getText().toString());
        set(R.id.editCNames, "www.example.com\nimg.example.com");
        set(R.id.editComments, "edited");
        set(R.id.editRoot, "home.html");
        ok();

        assertTrue(rows(cf, TABLE).toString(), rows(cf, TABLE).get(0).contains("Comment: edited\n"));
        AmazonCloudFrontClient client = AWSAndroidDemo.clientManager.cfront();
        // The test made just one distribution, so the first summary is the edited one.
        String id = client.listDistributions(new ListDistributionsRequest()).getDistributionList().getDistributionSummaries().get(0).getId();
        DistributionConfig held = client.getDistributionConfig(new GetDistributionConfigRequest(id)).getDistributionConfig();
        // Newline-separated text becomes a two-item CNAME list in the order it was typed.
        assertEquals(Arrays.asList("www.example.com", "img.example.com"), held.getCNAME());
        assertEquals("home.html", held.getDefaultRootObject());
        // The edit leaves the origin and the enabled state as they were.
        assertEquals("media.s3.amazonaws.com", held.getS3Origin().getDNSName());
        assertTrue(held.isEnabled());
    }

    /** Enable, disable and delete are offered as the row's state allows, and each asks with its own title. */
    @Test
    public void disableEnableDelete() throws Exception {
        create(true, "cdn.example.com", "site");
        s3Origin();
        create(false, "media.example.com", "video");
        s3Origin();
        // The same disable steps are run once for each kind.
        for (String kind : new String[] {"Download", "Streaming"}) {
            only(kind);
            // A new distribution is enabled, so only Disable is on.
            assertState(true, false, false);
            click(cf, R.id.cf_disable_button);
            assertEquals("Are you sure you want to disable distribution?", title());
            ok();
            assertTrue(row(rows(cf, TABLE), kind).contains("State: Disabled\n"));
            only(kind);
            // After disabling, Enable and Delete turn on and Disable turns off.
            assertState(false, true, true);
        }
        // The last pass of the loop left only the Streaming row checked, so Enable acts on it.
        click(cf, R.id.cf_enable_button);
        assertEquals("Are you sure you want to enable distribution?", title());
        ok();
        assertTrue(row(rows(cf, TABLE), "Streaming").contains("State: Enabled\n"));
        only("Download");
        // The Download row is still disabled, which is what lets Delete apply.
        click(cf, R.id.cf_delete_button);
        assertEquals("Are you sure you want to delete distribution?", title());
        ok();

        List<String> rows = rows(cf, TABLE);
        assertEquals(rows.toString(), 1, rows.size());
        AmazonCloudFrontClient client = AWSAndroidDemo.clientManager.cfront();
        // The client confirms the download distribution is gone and the streaming one remains.
        assertEquals(0, client.listDistributions(new ListDistributionsRequest()).getDistributionList().getDistributionSummaries().size());
        assertEquals(1, client.listStreamingDistributions(new ListStreamingDistributionsRequest())
                .getStreamingDistributionList().getStreamingDistributionSummaries().size());
    }

    /** With no CNAMEs typed, none is sent: the distribution holds an empty CNAME list. */
    @Test
    public void noCNamesSendsNone() throws Exception {
        create(true, "", "bare");
        s3Origin();
        AmazonCloudFrontClient client = AWSAndroidDemo.clientManager.cfront();
        String id = client.listDistributions(new ListDistributionsRequest()).getDistributionList().getDistributionSummaries().get(0).getId();
        // An empty CNAME field yields a CNAME list of size 0.
        assertEquals(0, client.getDistributionConfig(new GetDistributionConfigRequest(id)).getDistributionConfig().getCNAME().size());
    }

    /** An edit dialog left with the back key leaves Create in create mode. */
    @Test
    public void createAfterEditLeftWithBackKey() throws Exception {
        create(true, "cdn.example.com", "site");
        s3Origin();
        only("site");
        click(cf, R.id.cf_edit_button);
        // The back key dismisses the edit dialog, and idle runs the work that was queued on the
        // main looper.
        dialog().onBackPressed();
        idle();
        click(cf, R.id.cf_create_button);
        // tableRow0 is hidden in edit mode, so seeing it visible again shows Create is back in
        // create mode.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.tableRow0).getVisibility());
    }

    /** A custom origin needs its HTTP port: without it the create is refused with a toast and nothing is made. */
    @Test
    public void customOriginWithoutPortIsRefused() throws Exception {
        create(true, "app.example.com", "app");
        // The HTTP port field is left untouched while a custom origin is chosen.
        toggle(R.id.toggleOrigin, false);
        set(R.id.editOriginDNS, "www.example.org");
        ok();
        assertTrue(toast(), toast().startsWith("Error creating distribution: "));
        // After the refused create, no row appears and the client lists no distribution.
        assertEquals(0, rows(cf, TABLE).size());
        assertEquals(0, AWSAndroidDemo.clientManager.cfront().listDistributions(new ListDistributionsRequest())
                .getDistributionList().getDistributionSummaries().size());
    }

    /**
     * Asserts the enabled flags of the Disable, Enable and Delete buttons for the current
     * selection.
     */
    void assertState(boolean disable, boolean enable, boolean delete) {
        assertEquals(disable, cf.findViewById(R.id.cf_disable_button).isEnabled());
        assertEquals(enable, cf.findViewById(R.id.cf_enable_button).isEnabled());
        assertEquals(delete, cf.findViewById(R.id.cf_delete_button).isEnabled());
    }

    static String title() {
        // Reads the open AlertDialog's title through its Robolectric shadow.
        return shadowOf((AlertDialog) dialog()).getTitle().toString();
    }
}
