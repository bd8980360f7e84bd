/*
 * Robolectric tests that drive the account list and its editor as a user would, through AppDriver,
 * against the local AWS stub. Each test first resets the stub and opens the "cred" preferences.
 * Most tests then seed accounts straight into those preferences and launch an activity.
 * AppDriver.next builds whichever activity was started last, and AppDriver.returnTo hands a
 * finished editor's result back to the list. The checks read the table rows and the keys the app
 * wrote back to "cred".
 */
package com.calsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The account list and editor, from the main screen, against the AWS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * These are the same "cred" preferences the app reads and writes, so tests seed them before
     * launch and read them afterwards to see what the app stored.
     */
    SharedPreferences cred;

    @Before
    public void setUp() throws Exception {
        // The reset is a POST that is retried every 200 ms until the stub answers, giving up after
        // about 150 failed tries.
        AppDriver.resetStub();
        cred = RuntimeEnvironment.getApplication().getSharedPreferences("cred", Context.MODE_PRIVATE);
    }

    /**
     * The first account goes under the unsuffixed keys and the second under suffix "0", so an
     * account added next is expected under suffix "1". commit() writes synchronously, so the data
     * is in place before any activity is launched.
     */
    void storeTwo() {
        cred.edit().putString("acname", "First").putString("acr", "K1").putString("scr", "S1")
                .putString("acname0", "Second").putString("acr0", "K2").putString("scr0", "S2").commit();
    }

    /** Enters "Added" with the stand-in's keys in the editor that Add opens, and presses Ok. */
    AccountEditActivity addThroughTheEditor(AccountsActivity accounts) throws Exception {
        // Add only starts the editor; next() then builds the editor from the intent that Add
        // started.
        AppDriver.click(accounts, R.id.account_add_button);
        AccountEditActivity editor = AppDriver.next(accounts);
        AppDriver.type(editor, R.id.createAccountName, "Added");
        AppDriver.type(editor, R.id.createAccountAKey, AppDriver.KEY);
        AppDriver.type(editor, R.id.createAccountSKey, AppDriver.SECRET);
        AppDriver.click(editor, R.id.buttonOk);
        // The editor is returned still finishing, so the caller can deliver its result to the
        // list, or to a recreated list.
        return editor;
    }

    @Test
    public void mainScreenWithNoAccountOpensTheAccountListAndItsEditor() throws Exception {
        AWSAndroidDemo main = AppDriver.launch(AWSAndroidDemo.class, null);
        // With no account stored, the Connect button is disabled.
        assertFalse(main.findViewById(R.id.main_ec2_button).isEnabled());
        // The main screen has already started the account list, and the list has in turn started
        // its editor, which is prefilled with "Account".
        AccountsActivity accounts = AppDriver.next(main);
        AccountEditActivity editor = AppDriver.next(accounts);
        assertEquals("Account", ((EditText) editor.findViewById(R.id.createAccountName)).getText().toString());
    }

    @Test
    public void accountListIsReadFromStoredAccounts() {
        storeTwo();
        AccountsActivity accounts = AppDriver.launch(AccountsActivity.class, null);
        List<String> rows = AppDriver.rows(accounts, R.id.accountsTableLayout);
        assertEquals(2, rows.size());
        // rows() joins each cell's text with '|', so a row begins "name|" followed by the
        // multi-line key text; startsWith ignores the cells that come after.
        assertTrue(rows.get(0).startsWith("First|Access key: K1\nSecret key: S1"));
        assertTrue(rows.get(1).startsWith("Second|Access key: K2\nSecret key: S2"));
    }

    @Test
    public void removeAnAccount() {
        storeTwo();
        AccountsActivity accounts = AppDriver.launch(AccountsActivity.class, null);
        // Checking "Second" selects the account stored under suffix "0".
        AppDriver.check(accounts, R.id.accountsTableLayout, "Second");
        AppDriver.click(accounts, R.id.account_remove_button);
        assertEquals(1, AppDriver.rows(accounts, R.id.accountsTableLayout).size());
        // Removing it leaves "First" under the unsuffixed keys and drops the suffixed entry.
        assertEquals("First", cred.getString("acname", null));
        assertFalse(cred.contains("acname0"));
    }

    @Test
    public void addAnAccountAfterTheKeysAreChecked() throws Exception {
        storeTwo();
        AccountsActivity accounts = AppDriver.launch(AccountsActivity.class, null);
        AccountEditActivity editor = addThroughTheEditor(accounts);
        // returnTo asserts that the editor is finishing before delivering its result code and
        // intent to the list.
        AppDriver.returnTo(accounts, editor);
        // Index 2 is the third row, after the two seeded accounts.
        assertTrue(AppDriver.rows(accounts, R.id.accountsTableLayout).get(2).startsWith("Added|"));
        // With entries under the unsuffixed keys and under "0", the new account is stored under
        // suffix "1".
        assertEquals("Added", cred.getString("acname1", null));
        assertEquals(AppDriver.KEY, cred.getString("acr1", null));
    }

    @Test
    public void anAccountEnteredWhileTheListIsRecreatedIsAdded() throws Exception {
        storeTwo();
        AccountsActivity accounts = AppDriver.launch(AccountsActivity.class, null);
        AccountEditActivity editor = addThroughTheEditor(accounts);
        // The list is made anew (e.g. after a rotation) and gets the result before it resumes.
        ActivityController<AccountsActivity> again = Robolectric.buildActivity(AccountsActivity.class).create().start();
        shadowOf(again.get()).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Resuming only after receiveResult checks that a result delivered before onResume is not
        // lost.
        again.resume();
        assertEquals(3, AppDriver.rows(again.get(), R.id.accountsTableLayout).size());
        assertEquals("Added", cred.getString("acname1", null));
    }

    @Test
    public void editAnAccount() throws Exception {
        storeTwo();
        AccountsActivity accounts = AppDriver.launch(AccountsActivity.class, null);
        AppDriver.check(accounts, R.id.accountsTableLayout, "Second");
        AppDriver.click(accounts, R.id.account_edit_button);
        AccountEditActivity editor = AppDriver.next(accounts);
        // The editor is prefilled from the checked row, here the account stored under suffix "0".
        assertEquals("K2", ((EditText) editor.findViewById(R.id.createAccountAKey)).getText().toString());
        AppDriver.type(editor, R.id.createAccountName, "Renamed");
        AppDriver.click(editor, R.id.buttonOk);
        AppDriver.returnTo(accounts, editor);
        // Renaming keeps the row count at 2 and rewrites acname0, so an edit replaces the entry in
        // place rather than appending a new one.
        assertEquals(2, AppDriver.rows(accounts, R.id.accountsTableLayout).size());
        assertEquals("Renamed", cred.getString("acname0", null));
    }

    @Test
    public void keysThatCannotBeCheckedKeepTheEditorOpen() throws Exception {
        // The editor is launched directly with name, acr and scr extras instead of being opened
        // from the list.
        AccountEditActivity editor = AppDriver.launch(AccountEditActivity.class,
                new android.content.Intent().putExtra("name", "A").putExtra("acr", "K").putExtra("scr", "S"));
        // During the click only, the proxy port points at port 1, so the key check cannot reach
        // AWS.
        AppDriver.unreachable(() -> AppDriver.click(editor, R.id.buttonOk));
        // The toast text doubles as the failure message, so an unexpected text shows up in the
        // report.
        assertTrue(AppDriver.toast(), AppDriver.toast().startsWith("Failed to connect to AWS using provided credentials: "));
        // Because the editor stays open, no result is handed back to the list.
        assertFalse(editor.isFinishing());
    }
}
