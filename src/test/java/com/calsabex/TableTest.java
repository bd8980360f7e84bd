/*
 * Tests the Table rules on the account list: header sorting, a date-sorted column, paging with
 * Previous/Next, and the phone action row that folds extra buttons into "...". The tablet tests
 * use a wide qualifier under which each column is its own cell, read by index. Tests without that
 * qualifier run in the default layout, where AppDriver.rows reads each row as joined text.
 */
package com.calsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The shared table and action row rules, on the account list. */
@RunWith(RobolectricTestRunner.class)
public class TableTest {
    /**
     * The qualifier gives a 1280dp by 800dp landscape screen.
     */
    static final String TABLET = "w1280dp-h800dp-land";

    static void clickHeader(AccountsActivity a, int column) {
        // Child 0 of the table is the header row, and clicking one of its cells sorts by that
        // column.
        TableRow header = (TableRow) ((TableLayout) a.findViewById(R.id.accountsTableLayout)).getChildAt(0);
        AppDriver.click(header.getChildAt(column));
    }

    static List<String> column(AccountsActivity a, int column) {
        TableLayout t = (TableLayout) a.findViewById(R.id.accountsTableLayout);
        List<String> values = new ArrayList<String>();
        for (int i = 1; i < t.getChildCount(); i++)
            values.add(((TextView) ((TableRow) t.getChildAt(i)).getChildAt(column)).getText().toString());
        return values;
    }

    @Test
    @Config(qualifiers = TABLET)
    public void sortingKeepsActionsOnTheCheckedRow() throws Exception {
        // "Charlie" is stored first, so sorting must move "Alpha" above it.
        RuntimeEnvironment.getApplication().getSharedPreferences("cred", Context.MODE_PRIVATE).edit()
                .putString("acname", "Charlie").putString("acr", "K1").putString("scr", "S1")
                .putString("acname0", "Alpha").putString("acr0", "K2").putString("scr0", "S2").commit();
        AccountsActivity accounts = AppDriver.launch(AccountsActivity.class, null);
        clickHeader(accounts, 1);
        // Column 1 holds the account name.
        assertEquals(Arrays.asList("Alpha", "Charlie"), column(accounts, 1));
        AppDriver.check(accounts, R.id.accountsTableLayout, "Alpha");
        AppDriver.click(accounts, R.id.account_edit_button);
        AccountEditActivity editor = AppDriver.next(accounts);
        // The editor opens on Alpha even though sorting moved it to the first row, so checked rows
        // are tied to their accounts, not to their display positions.
        assertEquals("Alpha", ((EditText) editor.findViewById(R.id.createAccountName)).getText().toString());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void dateColumnSortsByDate() {
        AppDriver.storeAccount("Test", AppDriver.KEY, AppDriver.SECRET);
        AccountsActivity accounts = AppDriver.launch(AccountsActivity.class, null);
        // The layout is re-inflated so the hand-built Table below fills fresh views.
        accounts.setContentView(R.layout.accounts);
        // Column 3 is declared as DATE, so it compares as dates rather than as text.
        Table table = new Table(accounts, R.id.accountsTableLayout, Pair.create(3, Table.SortingType.DATE));
        // As plain text the order would be "10 Dec", "20 Jan", "5 Jan" (b, c, a); by date it is b
        // (Dec 2012), then a, then c.
        table.AddRow("a", "k", "5 Jan 2013 15:04:05 GMT");
        table.AddRow("b", "k", "10 Dec 2012 08:00:00 GMT");
        table.AddRow("c", "k", "20 Jan 2013 09:00:00 GMT");
        table.UpdateUI();
        clickHeader(accounts, 3);
        assertEquals(Arrays.asList("b", "a", "c"), column(accounts, 1));
        // A second click on the same header reverses the order.
        clickHeader(accounts, 3);
        assertEquals(Arrays.asList("c", "a", "b"), column(accounts, 1));
    }

    @Test
    public void exactlyTwoPagesEndWithNoNext() {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("cred", Context.MODE_PRIVATE).edit();
        // i = 0 uses the unsuffixed keys and i = 1..199 use suffixes "0".."198", giving 200
        // accounts named A0 to A199.
        for (int i = 0; i < 200; i++) {
            String n = i == 0 ? "" : String.valueOf(i - 1);
            e.putString("acname" + n, "A" + i).putString("acr" + n, "K").putString("scr" + n, "S");
        }
        e.commit();
        AccountsActivity accounts = AppDriver.launch(AccountsActivity.class, null);
        // Previous items, the table, Next items
        ViewGroup page = (ViewGroup) accounts.findViewById(R.id.accountsTableLayout).getParent().getParent();
        View prev = page.getChildAt(0), next = page.getChildAt(2);
        assertEquals(View.VISIBLE, next.getVisibility());
        AppDriver.click(next);
        List<String> rows = AppDriver.rows(accounts, R.id.accountsTableLayout);
        // The second page starts at A100 and holds PageSize rows; with 200 accounts it is the last
        // page.
        assertEquals(Table.PageSize, rows.size());
        assertTrue(rows.get(0).startsWith("A100|"));
        // On the last page, Next is GONE rather than merely invisible, while Previous is shown.
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, prev.getVisibility());
    }

    @Test
    public void phoneActionsRowKeepsTwoButtonsAndFoldsTheRest() {
        AppDriver.storeAccount("Test", AppDriver.KEY, AppDriver.SECRET);
        AccountsActivity accounts = AppDriver.launch(AccountsActivity.class, null);
        LinearLayout actions = (LinearLayout) accounts.findViewById(R.id.actions);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < actions.getChildCount(); i++)
            if (actions.getChildAt(i).getVisibility() == View.VISIBLE)
                shown.add(((TextView) actions.getChildAt(i)).getText().toString());
        // With no row checked, only Login and Add stay visible beside the "..." button.
        assertEquals(Arrays.asList("Login", "Add", "..."), shown);

        // The last child of the action row is the "..." button.
        AppDriver.click(actions.getChildAt(actions.getChildCount() - 1));
        AlertDialog menu = (AlertDialog) AppDriver.dialog();
        // Edit and Remove are hidden but disabled while no row is checked, so they are not offered.
        assertEquals(Arrays.asList("Password", "Get keys"), Arrays.asList(shadowOf(menu).getItems()).stream()
                .map(Object::toString).collect(java.util.stream.Collectors.toList()));
        // Item 0, Password, opens the dialog that contains the editPass field.
        shadowOf(menu).clickOnItem(0);
        AppDriver.idle();
        assertNotNull(AppDriver.dialog().findViewById(R.id.editPass));
    }
}
