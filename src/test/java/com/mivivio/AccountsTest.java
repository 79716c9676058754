/*
 * Drives the account screens against the test server that AppTestBase starts, covering
 * registration, login, the offline error dialog and password reset. Helpers create accounts
 * directly through RegisterAccountService and LoginService, open screens by clicking a
 * HomeActivity button and building the intent Robolectric recorded, and type or click while idling
 * the main looper. Results are read from the StoredData user, which both the screens and the
 * services write, and from the latest AlertDialog's message. Because that user is shared, a helper
 * that runs a service leaves it changed, so each test has to keep track of whether a user is
 * logged in.
 */
package com.mivivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.mivivio.android.AccountSettingsActivity;
import com.mivivio.android.ForgotPasswordFragment;
import com.mivivio.android.HomeActivity;
import com.mivivio.android.LoginActivity;
import com.mivivio.helpers.StoredData;
import com.mivivio.models.UserData;
import com.mivivio.services.LoginService;
import com.mivivio.services.RegisterAccountService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccountsTest extends AppTestBase {

    /**
     * The nanosecond clock makes each address new within a run, so registrations do not hit an
     * account made earlier on the same server.
     */
    static String newEmail() {
        return "ann" + System.nanoTime() + "@example.com";
    }

    /**
     * The stored user is written by both screens and services, so it shows the result of the most
     * recent login or registration.
     */
    static UserData user() {
        return StoredData.getInstance(RuntimeEnvironment.getApplication()).getUserData();
    }

    /** An account made through the app's own service; the phone is left logged out unless asked. */
    static String newAccount(String password, boolean stayLoggedIn) {
        String email = newEmail();
        // run() is called on the test thread, so registration has finished before the next line
        // checks that the stored user is logged in.
        new RegisterAccountService(RuntimeEnvironment.getApplication(), null, email, password, "Ann", "Rider").run();
        assertTrue(user().isLoggedIn());
        if (!stayLoggedIn) {
            // The empty UserData is committed, so later screens start logged out while the account
            // stays on the server.
            StoredData.setUserData(new UserData());
            StoredData.getInstance(RuntimeEnvironment.getApplication()).commitUserData();
        }
        return email;
    }

    /** Whether the server takes these credentials (through the app's LoginService, which keeps the answer). */
    static boolean serverAccepts(String email, String password) {
        // Runs synchronously; on success it replaces the stored user with this account.
        new LoginService(RuntimeEnvironment.getApplication(), null, email, password).run();
        // The email check is needed because isLoggedIn alone would also be true for some other
        // user already stored.
        return user().isLoggedIn() && user().getEmail().equals(email);
    }

    /**
     * A new HomeActivity is built for each call, and the click's intent is recorded rather than
     * started.
     */
    static <T extends Activity> T openFromHome(int button, Class<T> screen) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building the target from the recorded intent passes along any extras the home screen put
        // in it.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs main-thread work posted by the click, but it does not wait for service
        // threads, so callers use idleUntil for server replies.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits for an alert, returns its message and closes it. */
    static String alertMessage() {
        // The isShowing check lets a later call skip an alert that was already dismissed, because
        // the latest dialog stays recorded after it closes.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Pressing the positive button closes the alert so the next alert can be told apart from
        // this one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    static boolean nothingSent(FragmentActivity a) {
        // Both checks hold only if no request started and no alert ever appeared, so this passes
        // only when input was refused before anything was sent.
        return a.getSupportFragmentManager().findFragmentByTag("progressDialog") == null && ShadowAlertDialog.getLatestAlertDialog() == null;
    }

    /**
     * Callers click text_layout first to switch the login screen to the form that has the confirm
     * and name fields.
     */
    static void fillRegistration(Activity login, String email, String password, String confirm) {
        type(login, R.id.email_edit, email);
        type(login, R.id.password_edit, password);
        type(login, R.id.confirm_password_edit, confirm);
        type(login, R.id.first_name_edit, "Ann");
        type(login, R.id.last_name_edit, "Rider");
    }

    @Test
    public void registerFromHomeLogsIn() {
        LoginActivity login = openFromHome(R.id.account, LoginActivity.class);
        click(login, R.id.text_layout);
        String email = newEmail();
        fillRegistration(login, email, "secret1", "secret1");
        click(login, R.id.login_or_register);
        // The screen finishes only after the registration reply comes back on another thread.
        idleUntil(login::isFinishing);
        assertTrue(user().isLoggedIn());
        assertEquals(email, user().getEmail());
        assertEquals("Rider", user().getLastName());
        // The same account button now leads to settings instead of login, which shows the new
        // login was kept.
        openFromHome(R.id.account, AccountSettingsActivity.class);
    }

    @Test
    public void registerRefusesDifferingPasswordsAndTakenEmail() {
        LoginActivity login = openFromHome(R.id.account, LoginActivity.class);
        click(login, R.id.text_layout);
        String email = newEmail();
        fillRegistration(login, email, "secret1", "secret2");
        click(login, R.id.login_or_register);
        assertEquals(login.getString(R.string.password_error_msg), alertMessage());
        assertFalse(serverAccepts(email, "secret1"));

        // The account is made while the screen stays open, and it is left logged out so the later
        // isLoggedIn check means something.
        String taken = newAccount("other", false);
        fillRegistration(login, taken, "secret1", "secret1");
        click(login, R.id.login_or_register);
        // The server's own refusal text is shown as the alert message.
        assertEquals("E-mail address already registered", alertMessage());
        assertFalse(login.isFinishing());
        assertFalse(user().isLoggedIn());
    }

    @Test
    public void loginFromHome() {
        String email = newAccount("secret1", false);
        LoginActivity login = openFromHome(R.id.account, LoginActivity.class);
        type(login, R.id.email_edit, email);
        // The password is empty here, and the email is empty on the next try. nothingSent must
        // hold after both, because an alert from either click would still be recorded.
        click(login, R.id.login_or_register);
        type(login, R.id.email_edit, "");
        type(login, R.id.password_edit, "secret1");
        click(login, R.id.login_or_register);
        assertTrue(nothingSent(login));

        type(login, R.id.email_edit, email);
        type(login, R.id.password_edit, "wrong");
        click(login, R.id.login_or_register);
        // The screen stays open after a wrong password so the user can try again.
        assertEquals("Incorrect password", alertMessage());
        assertFalse(login.isFinishing());

        type(login, R.id.password_edit, "secret1");
        click(login, R.id.login_or_register);
        idleUntil(login::isFinishing);
        assertTrue(user().isLoggedIn());
        assertEquals(email, user().getEmail());
    }

    @Test
    public void offlineLoginErrorShowsAgainAfterTheBackKeyClosedIt() {
        LoginActivity login = openFromHome(R.id.account, LoginActivity.class);
        // With no active network the app sees no connection, so no request reaches the server.
        shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        type(login, R.id.email_edit, newEmail());
        type(login, R.id.password_edit, "secret1");
        String title = login.getString(R.string.base_service_error_title);
        // Two passes check that the error dialog appears again after the back key closed the first
        // one.
        for (int i = 0; i < 2; i++) {
            // Clearing the recorded dialogs keeps the second pass from matching the dialog shown
            // in the first.
            ShadowDialog.reset();
            click(login, R.id.login_or_register);
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Other dialogs may be shown as well, so the check looks for any showing dialog with
            // the service error title.
            assertTrue("error " + (i + 1), shown.stream().anyMatch(d -> d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
            for (Dialog d : shown) {
                // Each dialog is closed with the back key, which is the way of closing under test,
                // instead of a button.
                d.onBackPressed();
            }
        }
    }

    @Test
    public void forgotPasswordFromLoginAndChangePassword() {
        String email = newAccount("secret1", false);
        LoginActivity login = openFromHome(R.id.account, LoginActivity.class);
        click(login, R.id.forgot_password_layout);
        assertTrue(login.getSupportFragmentManager().findFragmentByTag(ForgotPasswordFragment.TAG).isVisible());
        // An address unique to this run that no account uses.
        type(login, R.id.email_edit, "nobody" + System.nanoTime() + "@example.com");
        click(login, R.id.send_reset);
        assertEquals("No account with that e-mail address", alertMessage());
        type(login, R.id.email_edit, email);
        click(login, R.id.send_reset);
        assertEquals(login.getString(R.string.forgot_password_sent), alertMessage());
        // Asking for a reset does not log the user in.
        assertFalse(user().isLoggedIn());

        // The old password still works after a reset request, and this login also makes the
        // account button open settings.
        assertTrue(serverAccepts(email, "secret1"));
        AccountSettingsActivity settings = openFromHome(R.id.account, AccountSettingsActivity.class);
        click(settings, R.id.change_password);
        click(settings, R.id.forgot_password_layout);
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag(ForgotPasswordFragment.TAG).isVisible());
        type(settings, R.id.email_edit, email);
        click(settings, R.id.send_reset);
        assertEquals(settings.getString(R.string.forgot_password_sent), alertMessage());
    }
}
