/*
 * Tests the settings and account settings screens against the server replacement, reusing
 * AccountsTest's helpers to open screens from home, type, click and read alerts. The helpers here
 * find the fragment currently in the content container, register a user name through its dialog,
 * wait until an account page has finished its token check, and log out through the toolbar menu.
 * The tests cover user name persistence and clashes, logging in before account settings, changing
 * e-mail and password, refusing bad input, and handling an expired token. Other test classes reuse
 * the static helpers.
 */
package com.mivivio;

import static com.mivivio.AccountsTest.alertMessage;
import static com.mivivio.AccountsTest.click;
import static com.mivivio.AccountsTest.newAccount;
import static com.mivivio.AccountsTest.openFromHome;
import static com.mivivio.AccountsTest.serverAccepts;
import static com.mivivio.AccountsTest.type;
import static com.mivivio.AccountsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivivio.android.AccountSettingsActivity;
import com.mivivio.android.AccountSettingsFragment;
import com.mivivio.android.BaseActivity;
import com.mivivio.android.LoginFragment;
import com.mivivio.android.SettingsActivity;
import com.mivivio.android.SettingsFragment;
import com.mivivio.helpers.StoredData;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

    static Fragment shown(BaseActivity a) {
        // Returns the fragment currently in the content container, or null when the container
        // holds none.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    static String shownUsername(SettingsActivity settings) {
        return ((TextView) settings.findViewById(R.id.username_textview)).getText().toString();
    }

    /** Types a name in the user-name dialog and taps register. */
    static void chooseUsername(SettingsActivity settings, String name) {
        click(settings, R.id.username_textview);
        // The dialog opened by tapping the user name is taken as the most recent dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.username_edit)).setText(name);
        dialog.findViewById(R.id.register).performClick();
    }

    /** The token check is done and the screen shows the account's e-mail and that it is not verified yet. */
    static boolean showsAccount(BaseActivity a, String email) {
        String text = screenText(a);
        // The "progressDialog" fragment is present while the token check runs, so its absence
        // marks the check as done.
        return a.getSupportFragmentManager().findFragmentByTag("progressDialog") == null && text.contains(email)
                && text.contains(a.getString(R.string.email_pending));
    }

    static void logoutFromToolbar(BaseActivity a) {
        // The toolbar must be the one in the layout. The logout menu action must be handled and
        // must ask for confirmation with the logout message.
        assertSame(a.findViewById(R.id.toolbar), a.getToolbar());
        assertTrue(a.getToolbar().getMenu().performIdentifierAction(R.id.menu_logout, 0));
        assertEquals(a.getString(R.string.logout_msg), alertMessage());
    }

    @Test
    public void settingsKeepSplitFlapAndReserveUsername() {
        SettingsActivity settings = openFromHome(R.id.settings, SettingsActivity.class);
        CheckBox splitFlap = (CheckBox) settings.findViewById(R.id.enable_split_flap);
        boolean was = splitFlap.isChecked();
        // The checkbox is toggled from whatever state it held before, so the test does not depend
        // on the starting value.
        splitFlap.performClick();
        String name = "rider" + System.nanoTime();
        chooseUsername(settings, name);
        // Registering the name completes asynchronously, so the test waits until the screen shows
        // it.
        idleUntil(() -> shownUsername(settings).equals(name));

        SettingsActivity again = openFromHome(R.id.settings, SettingsActivity.class);
        // A fresh settings screen must show both the toggled checkbox and the registered name, so
        // both are kept in storage.
        assertEquals(!was, ((CheckBox) again.findViewById(R.id.enable_split_flap)).isChecked());
        assertEquals(name, shownUsername(again));
    }

    @Test
    public void usernameHeldByAnotherDeviceIsRefused() {
        SettingsActivity settings = openFromHome(R.id.settings, SettingsActivity.class);
        String name = "rider" + System.nanoTime();
        chooseUsername(settings, name);
        idleUntil(() -> shownUsername(settings).equals(name));

        // Replacing the stored device id and clearing the stored user name makes the app look like
        // a second device to the server.
        settings.getSharedPreferences("MiviVio", Context.MODE_PRIVATE).edit().putString("deviceId", "other-" + System.nanoTime())
                .putString("username", "").commit();
        SettingsActivity other = openFromHome(R.id.settings, SettingsActivity.class);
        chooseUsername(other, name);
        // The server still holds the name for the first device, so the second device gets the
        // refusal message and no name is shown.
        assertEquals(other.getString(R.string.username_invalid_msg2), alertMessage());
        assertEquals("", shownUsername(other));
    }

    @Test
    public void accountSettingsFromSettingsLogInFirst() throws Exception {
        String email = newAccount("secret1", false);
        SettingsActivity settings = openFromHome(R.id.settings, SettingsActivity.class);
        click(settings, R.id.account_settings);
        // No one is logged in, so asking for account settings shows the login form first.
        assertTrue(shown(settings) instanceof LoginFragment);
        type(settings, R.id.email_edit, email);
        type(settings, R.id.password_edit, "secret1");
        click(settings, R.id.login_or_register);
        // After login the same activity swaps in the account settings page, showing the e-mail as
        // not yet verified.
        idleUntil(() -> shown(settings) instanceof AccountSettingsFragment && showsAccount(settings, email));
        assertEquals(settings.getString(R.string.account_settings), settings.getToolbar().getTitle());
        screenshot(settings, new File("target/screens/settings-account.png"));

        logoutFromToolbar(settings);
        // Logging out from the settings activity returns to the settings page rather than closing
        // the activity.
        idleUntil(() -> shown(settings) instanceof SettingsFragment);
        assertFalse(user().isLoggedIn());
    }

    @Test
    public void accountSettingsFromHome() {
        String email = newAccount("secret1", true);
        AccountSettingsActivity account = openFromHome(R.id.account, AccountSettingsActivity.class);
        idleUntil(() -> showsAccount(account, email));

        // The first tap opens the change-email form and the second submits it. The same pattern is
        // used for the password below.
        click(account, R.id.change_email);
        String newEmail = AccountsTest.newEmail();
        type(account, R.id.password_edit, "secret1");
        type(account, R.id.new_email_edit, newEmail);
        click(account, R.id.change_email);
        idleUntil(() -> shown(account) instanceof AccountSettingsFragment && showsAccount(account, newEmail));

        click(account, R.id.change_password);
        type(account, R.id.new_password_edit, "secret2");
        type(account, R.id.confirm_password_edit, "secret2");
        click(account, R.id.change_password);
        idleUntil(() -> shown(account) instanceof AccountSettingsFragment);

        logoutFromToolbar(account);
        // In the standalone account activity, logging out finishes the activity.
        idleUntil(account::isFinishing);
        assertFalse(user().isLoggedIn());
        // The old address and the old password must both be refused; only the new address with the
        // new password is accepted.
        assertFalse(serverAccepts(email, "secret1"));
        assertFalse(serverAccepts(newEmail, "secret1"));
        assertTrue(serverAccepts(newEmail, "secret2"));
    }

    @Test
    public void accountSettingsRefuseWrongInputAndExpiredToken() {
        String email = newAccount("secret1", true);
        AccountSettingsActivity account = openFromHome(R.id.account, AccountSettingsActivity.class);
        idleUntil(() -> showsAccount(account, email));
        click(account, R.id.change_password);
        type(account, R.id.new_password_edit, "secret2");
        type(account, R.id.confirm_password_edit, "secret3");
        click(account, R.id.change_password);
        // Mismatched new and confirmation passwords are rejected on the device with an alert.
        assertEquals(account.getString(R.string.password_error_msg), alertMessage());
        account.onBackPressed();

        click(account, R.id.change_email);
        type(account, R.id.password_edit, "wrong");
        type(account, R.id.new_email_edit, AccountsTest.newEmail());
        click(account, R.id.change_email);
        // A wrong current password makes the server refuse the change, and the account keeps its
        // original credentials.
        assertEquals("Email change failed.", alertMessage());
        assertTrue(serverAccepts(email, "secret1"));

        user().setAuthToken("expired");
        StoredData.getInstance(account).commitUserData();
        AccountSettingsActivity expired = openFromHome(R.id.account, AccountSettingsActivity.class);
        // With an unknown token, opening account settings logs the user out and finishes the
        // activity.
        idleUntil(expired::isFinishing);
        assertFalse(user().isLoggedIn());
    }
}
