/*
 * Robolectric tests for the password that guards Connect and Accounts. Before each test, one
 * account is stored under the unsuffixed keys. The tests fill the managed password dialogs through
 * AppDriver.dialog, press their positive button, and then check the toast, the "pass" preference,
 * or whether the main screen started the account list.
 */
package com.calsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The password that guards Connect and Accounts. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    SharedPreferences cred;

    @Before
    public void setUp() {
        cred = RuntimeEnvironment.getApplication().getSharedPreferences("cred", Context.MODE_PRIVATE);
        AppDriver.storeAccount("Test", AppDriver.KEY, AppDriver.SECRET);
    }

    @Test
    public void setAPasswordOnlyWhenBothEntriesMatch() {
        AccountsActivity accounts = AppDriver.launch(AccountsActivity.class, null);
        AppDriver.click(accounts, R.id.account_pass_button);
        AppDriver.type(AppDriver.dialog(), R.id.editPass, "one");
        AppDriver.type(AppDriver.dialog(), R.id.editPassRep, "two");
        AppDriver.ok();
        // Mismatched entries produce only a toast and no "pass" key is stored.
        assertEquals("Passwords do not match", AppDriver.toast());
        assertFalse(cred.contains("pass"));

        // The dialog built on the first show is shown again and still holds "one" in editPass, so
        // only the repeat field is retyped.
        AppDriver.click(accounts, R.id.account_pass_button);
        AppDriver.type(AppDriver.dialog(), R.id.editPassRep, "one");
        AppDriver.ok();
        assertEquals("one", cred.getString("pass", null));
    }

    @Test
    public void accountsAskForThePasswordFirst() {
        // The password is written directly under the "pass" key, bypassing the dialog.
        cred.edit().putString("pass", "secret").commit();
        AWSAndroidDemo main = AppDriver.launch(AWSAndroidDemo.class, null);
        AppDriver.click(main, R.id.main_accounts_button);
        AppDriver.type(AppDriver.dialog(), R.id.editName, "wrong");
        AppDriver.ok();
        assertEquals("Authentication failed", AppDriver.toast());
        // After a wrong password, no activity has been started.
        assertNull(shadowOf(main).getNextStartedActivity());

        AppDriver.click(main, R.id.main_accounts_button);
        AppDriver.type(AppDriver.dialog(), R.id.editName, "secret");
        AppDriver.ok();
        // getNextStartedActivity consumes each start it returns, and the failed attempt started
        // nothing, so the intent seen here comes from the correct password.
        assertEquals(AccountsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
