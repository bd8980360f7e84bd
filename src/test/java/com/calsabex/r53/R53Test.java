/*
 * Drives the Route 53 screens that Connect opens for us-east-1 and "Amazon R53", checking both the
 * table rows and what the client's r53() holds. withZone creates a hosted zone through its dialog;
 * recordSets checks a zone row and opens the record sets screen; recordSet fills whichever record
 * set dialog was shown last, so a create or edit button must be clicked just before it. held and
 * aliasTargets read the record sets back from the client for the first zone, and each test makes
 * just one zone.
 */
package com.calsabex.r53;

import static com.calsabex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.services.route53.model.ListResourceRecordSetsRequest;
import com.amazonaws.services.route53.model.ResourceRecordSet;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Route 53 from the screen that Connect starts: hosted zones and their record sets. */
@RunWith(RobolectricTestRunner.class)
public class R53Test {
    @Before
    public void reset() throws Exception {
        resetStub();
    }

    /** Types into a field of the dialog shown last. */
    static void set(int id, String text) {
        // The text goes through the decor view of the dialog's window, so the id is looked up
        // among the dialog's views rather than the activity's.
        type(dialog().getWindow().getDecorView(), id, text);
    }

    static R53Activity withZone(String name, String comment) throws Exception {
        R53Activity r53 = connect("us-east-1", "Amazon R53");
        click(r53, R.id.r53_hz_create_button);
        set(R.id.editName, name);
        set(R.id.editComment, comment);
        ok();
        return r53;
    }

    static RecordSetsActivity recordSets(R53Activity r53, String zone) throws Exception {
        // The zone row must be checked before Edit; next then gives the record sets screen that
        // Edit starts.
        check(r53, R.id.domainsTableLayout, zone);
        click(r53, R.id.r53_hz_edit_button);
        return next(r53);
    }

    /** Fills the record set dialog shown last and presses Ok. */
    static void recordSet(String name, String type, String alias, String ttl, String value, String weight, String sid) {
        Dialog d = dialog();
        set(R.id.editName, name);
        // The type is passed to select with " -" appended, which is the form the spinner's entries
        // take, so "A" chooses the entry "A -".
        select((Spinner) d.findViewById(R.id.editType), type + " -");
        ((CheckBox) d.findViewById(R.id.editAlias)).setChecked(alias != null);
        // The alias box is set just above whatever the alias is, because the dialog can come back
        // with the boxes from its last use; a null alias clears it and skips the target field, and
        // the weight box below works the same way.
        if (alias != null)
            set(R.id.editAliasTarget, alias);
        set(R.id.editTTL, ttl);
        set(R.id.editValue, value);
        ((CheckBox) d.findViewById(R.id.editWeightSet)).setChecked(weight != null);
        if (weight != null) {
            set(R.id.editWeight, weight);
            set(R.id.editSID, sid);
        }
        ok();
    }

    @Test
    public void hostedZonesListCreateDetailsDelete() throws Exception {
        R53Activity r53 = withZone("example.com", "my zone");
        List<String> rows = rows(r53, R.id.domainsTableLayout);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("example.com.|") && rows.get(0).contains("Comment: my zone"));

        check(r53, R.id.domainsTableLayout, "example.com.");
        click(r53, R.id.r53_hz_details_button);
        R53InfoActivity info = next(r53);
        // The client gives the id as /hostedzone/ followed by the id, while the screen shows it
        // without that prefix.
        String id = AWSAndroidDemo.clientManager.r53().listHostedZones().getHostedZones().get(0).getId().replace("/hostedzone/", "");
        assertEquals("Hosted Zone " + id + " details", ((TextView) info.findViewById(R.id.InstanceEditCaption)).getText().toString());
        String details = ((TextView) info.findViewById(R.id.InstanceEditDetails)).getText().toString();
        assertEquals("Domain Name: example.com.\nHosted Zone ID: " + id + "\nComment: my zone\n", details);
        assertEquals("Delegation Set", ((TextView) info.findViewById(R.id.InstanceEditTagsCaption)).getText().toString());
        String ns = ((TextView) info.findViewById(R.id.InstanceEditTagsDetails)).getText().toString();
        // The delegation set lists one name server per line, four lines in all.
        assertEquals(ns, 4, ns.split("\n").length);

        click(r53, R.id.r53_hz_delete_button);
        ok();
        assertEquals(0, rows(r53, R.id.domainsTableLayout).size());
        // Ok removes the zone from the client as well as from the table.
        assertEquals(0, AWSAndroidDemo.clientManager.r53().listHostedZones().getHostedZones().size());
    }

    @Test
    public void recordSetsListCreateEditDelete() throws Exception {
        RecordSetsActivity rs = recordSets(withZone("example.com", "c"), "example.com.");
        assertTrue(((TextView) rs.findViewById(R.id.ec2PanelCaption)).getText().toString().endsWith(" record sets"));
        List<String> rows = rows(rs, R.id.domainsTableLayout);
        assertEquals(rows.toString(), 2, rows.size()); // SOA and NS

        click(rs, R.id.r53_rs_create_button);
        recordSet("www.example.com.", "A", null, "300", "10.0.0.1\n10.0.0.2", null, null);
        click(rs, R.id.r53_rs_create_button);
        recordSet("api.example.com.", "CNAME", null, "60", "www.example.com", "10", "blue");
        click(rs, R.id.r53_rs_create_button);
        recordSet("example.com.", "A", "www.example.com.", "", "", null, null);
        rows = rows(rs, R.id.domainsTableLayout);
        // The 2 starting rows plus the 3 sets created make 5.
        assertEquals(rows.toString(), 5, rows.size());
        // Two addresses show one per line, with a blank line before TTL; an unset weight and set
        // ID show as -.
        assertTrue(rows.toString(), rows.contains("www.example.com.|Type: A\nValue: 10.0.0.1\n10.0.0.2\n\nTTL: 300\nWeight: -\nSet ID: -\n||"));
        assertTrue(rows.toString(), rows.contains("api.example.com.|Type: CNAME\nValue: www.example.com\n\nTTL: 60\nWeight: 10\nSet ID: blue\n||"));
        // An alias set has no TTL: it is listed, and so are the sets after it.
        assertTrue(rows.toString(), rows.contains("example.com.|Type: A\nTTL: -\nWeight: -\nSet ID: -\n||"));

        // Edit: the dialog comes filled from the row (the alias box of the last create cleared); Ok replaces the set.
        check(rs, R.id.domainsTableLayout, "api.example.com.");
        click(rs, R.id.r53_rs_edit_button);
        // The edit dialog takes its values from api's row: TTL 60, and the weight box checked
        // because a weight was set.
        assertEquals("60", ((TextView) dialog().findViewById(R.id.editTTL)).getText().toString());
        assertTrue(((CheckBox) dialog().findViewById(R.id.editWeightSet)).isChecked());
        set(R.id.editWeight, "20");
        ok();
        rows = rows(rs, R.id.domainsTableLayout);
        assertTrue(rows.toString(), rows.contains("api.example.com.|Type: CNAME\nValue: www.example.com\n\nTTL: 60\nWeight: 20\nSet ID: blue\n||"));
        // Still 5 rows, since Ok on an edit replaces the set instead of adding one.
        assertEquals(5, rows.size());

        check(rs, R.id.domainsTableLayout, "www.example.com.");
        click(rs, R.id.r53_rs_delete_button);
        ok();
        rows = rows(rs, R.id.domainsTableLayout);
        assertEquals(rows.toString(), 4, rows.size());
        // The www set is gone from the client too, not only from the table.
        for (ResourceRecordSet s : held())
            assertTrue(s.toString(), !s.getName().startsWith("www."));

        // The alias set: the edit dialog comes with its target, and Ok replaces the set; then it is deleted.
        String aliasRow = "example.com.|Type: A\nTTL: -";
        // The prefix "example.com.|Type: A\nTTL: -" picks out the alias row, because the SOA and
        // NS rows share its name but not its type.
        check(rs, R.id.domainsTableLayout, aliasRow);
        click(rs, R.id.r53_rs_edit_button);
        assertTrue(((CheckBox) dialog().findViewById(R.id.editAlias)).isChecked());
        assertEquals("www.example.com.", ((TextView) dialog().findViewById(R.id.editAliasTarget)).getText().toString());
        set(R.id.editAliasTarget, "api.example.com.");
        ok();
        // The toast is the assert message, so a failed change shows its error; the one alias now
        // targets api.example.com.
        assertEquals(toast(), "[api.example.com.]", aliasTargets().toString());
        check(rs, R.id.domainsTableLayout, aliasRow);
        click(rs, R.id.r53_rs_delete_button);
        ok();
        assertEquals(toast(), "[]", aliasTargets().toString());
        // Three rows remain: SOA, NS and api.
        assertEquals(3, rows(rs, R.id.domainsTableLayout).size());
    }

    /** An edit dialog left with the back key: a later create adds its set and deletes none. */
    @Test
    public void createAfterEditLeftWithBackKey() throws Exception {
        RecordSetsActivity rs = recordSets(withZone("example.com", "c"), "example.com.");
        click(rs, R.id.r53_rs_create_button);
        recordSet("www.example.com.", "A", null, "300", "10.0.0.1", null, null);
        check(rs, R.id.domainsTableLayout, "www.example.com.");
        click(rs, R.id.r53_rs_edit_button);
        // The edit dialog is left with back, and idle runs the queued work before the next click.
        dialog().onBackPressed();
        idle();
        click(rs, R.id.r53_rs_create_button);
        recordSet("api.example.com.", "A", null, "300", "10.0.0.2", null, null);
        assertEquals(toast(), 4, held().size());
    }

    /** The record sets that the stand-in holds in the one hosted zone. */
    static List<ResourceRecordSet> held() {
        // The first zone is taken, and its id loses the /hostedzone/ prefix to fit the request.
        String zone = AWSAndroidDemo.clientManager.r53().listHostedZones().getHostedZones().get(0).getId();
        return AWSAndroidDemo.clientManager.r53()
                .listResourceRecordSets(new ListResourceRecordSetsRequest(zone.replace("/hostedzone/", ""))).getResourceRecordSets();
    }

    static List<String> aliasTargets() {
        List<String> targets = new ArrayList<String>();
        // Only sets with an alias target count, each giving its target's DNS name in the order the
        // client lists them.
        for (ResourceRecordSet s : held())
            if (s.getAliasTarget() != null)
                targets.add(s.getAliasTarget().getDNSName());
        return targets;
    }

    /** A failing change is told in a toast and leaves what the stand-in holds as it was. */
    @Test
    public void failuresAreToldAndChangeNothing() throws Exception {
        R53Activity r53 = withZone("example.com", "c");
        RecordSetsActivity rs = recordSets(r53, "example.com.");
        click(rs, R.id.r53_rs_create_button);
        // "five" is not a number of seconds for TTL, so this create fails.
        recordSet("www.example.com.", "A", null, "five", "10.0.0.1", null, null);
        assertTrue(toast(), toast().startsWith("Error creating record set "));
        // Only the SOA and NS rows remain.
        assertEquals(2, rows(rs, R.id.domainsTableLayout).size());
        click(rs, R.id.r53_rs_create_button);
        recordSet("www.example.com.", "A", null, "300", "10.0.0.1", null, null);
        assertEquals(3, rows(rs, R.id.domainsTableLayout).size());

        // A zone that still holds record sets of its own is not deleted.
        click(r53, R.id.r53_hz_delete_button);
        // Delete acts on the zone row that has stayed checked since recordSets, and that zone now
        // holds the www set.
        ok();
        assertTrue(toast(), toast().startsWith("Error deleting hosted zone: "));
        // The zone is still listed on screen and still held by the client.
        assertEquals(1, rows(r53, R.id.domainsTableLayout).size());
        assertEquals(1, AWSAndroidDemo.clientManager.r53().listHostedZones().getHostedZones().size());
    }
}
