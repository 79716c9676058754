/*
 * Robolectric tests of the account screens against the local AgencyServer: saved cards under
 * Manage wallet, device registration per ANDROID_ID, and stored value balances. Each test creates
 * a new account through the login screen and buys tickets by posting to the purchase site as a
 * browser would. It then walks the screens by clicking views, and follows started intents with
 * next(). idleUntil is handed the condition each step waits for, such as server answers reaching
 * the UI. Payments succeed only while a test has turned acceptPayments on.
 */
package com.mivivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivivio.android.AccountSettingsActivity;
import com.mivivio.android.LoginActivity;
import com.mivivio.android.RegistrationManagementActivity;
import com.mivivio.android.SavedPaymentsActivity;
import com.mivivio.android.StoredValueActivity;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;
import com.mivivio.services.GetTicketsService;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.AgencyServer;

/** Jobs 7-9: saved payments, device registration and stored value, from Account settings. */
public class AccountServicesTest extends AppTestBase {
    /**
     * Every account made by newAccount gets this password, and openWallet answers the wallet
     * prompt with it.
     */
    private static final String PASSWORD = "secret1";

    @Before
    public void phone() {
        // a phone has an ANDROID_ID (Robolectric's has none): the device registration screen sends it
        setAndroidId("a1b2c3d4" + System.nanoTime());
    }

    @After
    public void noPayments() {
        // Turning payments off after each test means the next test starts refusing them unless it
        // turns them on itself.
        AgencyServer.acceptPayments(false);
    }

    /**
     * Writes the secure ANDROID_ID that the app reads. Callers add a nanoTime suffix, so no
     * earlier registration matches the new id.
     */
    private static void setAndroidId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Registers a new account on the login screen, which logs it in; returns its e-mail. */
    private static String newAccount() {
        // The nanoTime part makes every address unique, so registration never collides with an
        // account the server already holds.
        String email = "ann" + System.nanoTime() + "@example.com";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This click comes before the registration-only fields (confirm password, first and last
        // name) are filled.
        login.findViewById(R.id.text_layout).performClick();
        ((EditText) login.findViewById(R.id.email_edit)).setText(email);
        ((EditText) login.findViewById(R.id.password_edit)).setText(PASSWORD);
        ((EditText) login.findViewById(R.id.confirm_password_edit)).setText(PASSWORD);
        ((EditText) login.findViewById(R.id.first_name_edit)).setText("Ann");
        ((EditText) login.findViewById(R.id.last_name_edit)).setText("Rider");
        login.findViewById(R.id.login_or_register).performClick();
        // The login screen finishes once registration and login have gone through.
        idleUntil(login::isFinishing);
        return email;
    }

    /** The purchase site's page for this device and the logged-in account, built as TicketPurchaseFragment does. */
    private static String pageUrl(boolean withAccount) {
        // The activity is built but not set up; it only serves as a Context for the Utilities
        // calls.
        Activity a = Robolectric.buildActivity(LoginActivity.class).get();
        // authtoken is added only when withAccount is true, so pageUrl(false) gives a guest
        // purchase that saves no card.
        return Utilities.getTicketsUrl(a) + Utilities.getTransitId(a) + "/?deviceid=" + Utilities.getDeviceId(a)
                + (withAccount ? "&authtoken=" + StoredData.getInstance(a).getUserData().getAuthToken() : "");
    }

    /** Pays on the purchase site with a card of the given type (the browser's POST). */
    private static void buyWithCard(String pageUrl, String cardType, String number) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(pageUrl).openConnection();
        // Redirects are not followed so the response's Location header can be read; a paid order
        // redirects to a URL ending in /finished.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The card type is URL-encoded because a value such as "American Express" contains a
        // space, which becomes "American+Express".
        c.getOutputStream().write(("fare=OWO&from=1&to=4&cardname=Ann+Rider&cardnumber=" + number + "&cardtype="
                + URLEncoder.encode(cardType, StandardCharsets.UTF_8)).getBytes());
        assertTrue(c.getHeaderField("Location").endsWith("/finished"));
    }

    private static AccountSettingsActivity accountSettings(String email) {
        AccountSettingsActivity a = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // The email appears only after the account data has loaded, which is the point at which
        // the screen is usable.
        idleUntil(() -> screenText(a).contains(email));
        return a;
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the intent. The check confirms which screen was started,
        // and the new activity is built from that same intent so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static AlertDialog dialog() {
        // message() and answer() both act on this latest dialog, so each refers to whatever dialog
        // was shown last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
    }

    /** Manage wallet: the password prompt, then the wallet screen once the cards are listed. */
    private static SavedPaymentsActivity openWallet(AccountSettingsActivity settings, String password, int cards) {
        settings.findViewById(R.id.manage_wallet).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText(password);
        answer(DialogInterface.BUTTON_POSITIVE);
        // peek leaves the intent in place so next() can still take it.
        idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        SavedPaymentsActivity wallet = next(settings, SavedPaymentsActivity.class);
        // Waits for exactly the expected number of rows. getChildCount counts only the rows laid
        // out, so this holds only while every card fits on screen.
        idleUntil(() -> walletList(wallet) != null && walletList(wallet).getChildCount() == cards && screenText(wallet).length() > 0);
        return wallet;
    }

    private static ListView walletList(Activity wallet) {
        return (ListView) wallet.findViewById(R.id.saved_payments_list);
    }

    private static View cardRow(Activity wallet, String last4) {
        ListView list = walletList(wallet);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by the last four digits shown; null means no row shows them.
            if (((TextView) list.getChildAt(i).findViewById(R.id.card_number_text)).getText().toString().equals(last4)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static int logo(View row) {
        // The logo is identified by the drawable resource it was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.credit_card_image)).getDrawable()).getCreatedFromResId();
    }

    private static void openCard(Activity wallet, String last4) {
        ListView list = walletList(wallet);
        int position = list.indexOfChild(cardRow(wallet, last4));
        // The child index is used as the adapter position and id, which holds only while the list
        // is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, position);
        // The delete button exists only on the card details view, so its presence shows the
        // details have opened.
        idleUntil(() -> wallet.findViewById(R.id.delete_payment_button) != null);
    }

    @Test
    public void manageWalletListsOpensAndDeletesACard() throws Exception {
        String email = newAccount();
        AgencyServer.acceptPayments(true);
        buyOnPurchaseSite(pageUrl(true), "OWP");
        // One account purchase must leave exactly one saved card, a Visa ending 1111.
        SavedPaymentsActivity wallet = openWallet(accountSettings(email), PASSWORD, 1);
        assertEquals(R.drawable.visa_logo, logo(cardRow(wallet, "1111")));

        openCard(wallet, "1111");
        screenshot(wallet, new File("target/screens/saved-payment.png"));
        String details = screenText(wallet);
        // A card used once shows status Valid and Times used 1.
        assertTrue(details, details.contains("1111\nStatus\nValid\n") && details.contains("Times used\n1\n"));
        wallet.findViewById(R.id.delete_payment_button).performClick();
        // Delete first asks for confirmation; the card is removed only on the positive answer.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.confirm_message), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Once the last card is gone, the no_payments view is shown instead of rows.
        idleUntil(() -> walletList(wallet) != null && wallet.findViewById(R.id.no_payments).isShown());
        assertEquals(0, walletList(wallet).getChildCount());
    }

    @Test
    public void walletListsTheAccountsCardsWithTheirLogosAndDeletesOnlyTheConfirmedOne() throws Exception {
        String email = newAccount();
        AgencyServer.acceptPayments(true);
        buyWithCard(pageUrl(true), "Visa", "4111111111111111");
        // The same card bought twice is listed once, with Times used 2 as checked below.
        buyWithCard(pageUrl(true), "Visa", "4111111111111111");
        buyWithCard(pageUrl(true), "MasterCard", "5555555555554444");
        buyWithCard(pageUrl(true), "American Express", "378282246310005");
        buyWithCard(pageUrl(true), "Discover", "6011111111111117");
        buyWithCard(pageUrl(false), "Visa", "4012888888881881"); // a guest purchase saves no card
        AccountSettingsActivity settings = accountSettings(email);
        // Four distinct account cards give four rows; the guest Visa ending 1881 is absent.
        SavedPaymentsActivity wallet = openWallet(settings, PASSWORD, 4);
        assertEquals(R.drawable.visa_logo, logo(cardRow(wallet, "1111")));
        assertEquals(R.drawable.mastercard_logo, logo(cardRow(wallet, "4444")));
        assertEquals(R.drawable.amex_logo, logo(cardRow(wallet, "0005")));
        assertEquals(R.drawable.discover_logo, logo(cardRow(wallet, "1117")));
        assertNull(cardRow(wallet, "1881"));

        openCard(wallet, "1111");
        assertTrue(screenText(wallet).contains("Times used\n2\n"));
        wallet.onBackPressed();
        // Back returns from the details to the list, which must show all four rows again.
        idleUntil(() -> walletList(wallet) != null && walletList(wallet).getChildCount() == 4);

        openCard(wallet, "4444");
        wallet.findViewById(R.id.delete_payment_button).performClick();
        // Answering no keeps the card; only the second, confirmed delete removes it, leaving 3
        // rows.
        answer(DialogInterface.BUTTON_NEGATIVE);
        wallet.findViewById(R.id.delete_payment_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> walletList(wallet) != null && walletList(wallet).getChildCount() == 3);
        assertNull(cardRow(wallet, "4444"));

        // the server keeps the deletion: a new visit lists the three others
        SavedPaymentsActivity again = openWallet(settings, PASSWORD, 3);
        assertNull(cardRow(again, "4444"));
        assertTrue(cardRow(again, "1111") != null && cardRow(again, "0005") != null && cardRow(again, "1117") != null);
    }

    @Test
    public void wrongWalletPasswordShowsTheServersMessage() {
        AccountSettingsActivity settings = accountSettings(newAccount());
        settings.findViewById(R.id.manage_wallet).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("wrong");
        answer(DialogInterface.BUTTON_POSITIVE);
        // A wrong password shows the server's message in a dialog and starts no wallet screen.
        idleUntil(() -> dialog().isShowing() && message().equals("Incorrect password"));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    private static RegistrationManagementActivity registration(AccountSettingsActivity settings) {
        settings.findViewById(R.id.device_registration).performClick();
        RegistrationManagementActivity r = next(settings, RegistrationManagementActivity.class);
        // The status text is empty until the server's answer arrives.
        idleUntil(() -> ((TextView) r.findViewById(R.id.registered_message_textview)).length() > 0);
        return r;
    }

    private static String status(Activity registration) {
        return ((TextView) registration.findViewById(R.id.registered_message_textview)).getText().toString();
    }

    private static ListView deviceList(RegistrationManagementActivity r) {
        r.findViewById(R.id.view_registered_devices_button).performClick();
        idleUntil(() -> r.findViewById(R.id.registered_device_list) != null);
        return (ListView) r.findViewById(R.id.registered_device_list);
    }

    @Test
    public void registersThisDeviceAndListsTheAccountsDevices() throws Exception {
        AccountSettingsActivity settings = accountSettings(newAccount());
        RegistrationManagementActivity r = registration(settings);
        assertEquals(r.getString(R.string.this_device_not_registered), status(r));
        r.findViewById(R.id.register_device_button).performClick();
        idleUntil(() -> status(r).equals(r.getString(R.string.this_device_is_registered)));
        // Once registered, the register button is disabled so the device can't be registered
        // twice.
        assertFalse(r.findViewById(R.id.register_device_button).isEnabled());

        ListView list = deviceList(r);
        idleUntil(() -> list.getChildCount() > 0);
        screenshot(r, new File("target/screens/registered-devices.png"));
        assertEquals(1, list.getChildCount());
        String registered = ((TextView) list.getChildAt(0).findViewById(R.id.registration_date)).getText().toString();
        // The shown registration time must be within 120000 ms, that is two minutes, of now,
        // allowing for the format's minute precision.
        assertTrue(registered, Math.abs(AppConstants.FULL_DATE_TIME_FORMAT.parse(registered).getTime() - System.currentTimeMillis()) < 120000);
    }

    @Test
    public void registrationStatusIsPerDeviceAndKeptByTheServer() {
        AccountSettingsActivity settings = accountSettings(newAccount());
        RegistrationManagementActivity first = registration(settings);
        first.findViewById(R.id.register_device_button).performClick();
        idleUntil(() -> !first.findViewById(R.id.register_device_button).isEnabled());

        // the account on a second phone: its status comes from the server's list, which lacks it
        setAndroidId("e5f6a7b8" + System.nanoTime());
        // The same settings screen opens registration again, which now reads the new ANDROID_ID.
        RegistrationManagementActivity second = registration(settings);
        assertEquals(second.getString(R.string.this_device_not_registered), status(second));
        assertTrue(second.findViewById(R.id.register_device_button).isEnabled());
        second.findViewById(R.id.register_device_button).performClick();
        idleUntil(() -> status(second).equals(second.getString(R.string.this_device_is_registered)));
        ListView list = deviceList(second);
        idleUntil(() -> list.getChildCount() > 0);
        assertEquals(2, list.getChildCount());
        // With two devices, only the first row is labelled primary and the second row's label is
        // empty.
        assertEquals(second.getString(R.string.primary), ((TextView) list.getChildAt(0).findViewById(R.id.primary_device)).getText().toString());
        assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.primary_device)).getText().toString());

        RegistrationManagementActivity reopened = registration(settings);
        // After reopening, the second id reads as registered, which shows the server kept the
        // registration.
        assertEquals(reopened.getString(R.string.this_device_is_registered), status(reopened));
        assertFalse(reopened.findViewById(R.id.register_device_button).isEnabled());
    }

    @Test
    public void socialAccountOpensDeviceRegistrationAndStoredValue() {
        String email = newAccount();
        UserData google = StoredData.getInstance(RuntimeEnvironment.getApplication()).getUserData();
        google.setLoggedInGoogle(true); // as the Google sign-in leaves it
        StoredData.setUserData(google);
        // The change is committed so screens that load user data from storage see a Google login.
        StoredData.getInstance(RuntimeEnvironment.getApplication()).commitUserData();
        AccountSettingsActivity settings = accountSettings(email);
        // A Google account has no password here, so Change password is hidden.
        assertFalse(settings.findViewById(R.id.change_password).isShown());
        assertEquals(settings.getString(R.string.this_device_not_registered), status(registration(settings)));
        storedValue(settings);
    }

    private static StoredValueActivity storedValue(AccountSettingsActivity settings) {
        settings.findViewById(R.id.stored_value).performClick();
        return next(settings, StoredValueActivity.class);
    }

    private static String balance(Activity sv) {
        return ((TextView) sv.findViewById(R.id.dollar_value)).getText().toString();
    }

    /** Chooses the amount and presses Add value; answers the confirmation with the given button. */
    private static void addValue(Activity sv, int choice, int button) {
        ((Spinner) sv.findViewById(R.id.value_spinner)).setSelection(choice);
        // Idling the main looper lets the spinner's selection callback run before the button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        sv.findViewById(R.id.button).performClick();
        answer(button);
    }

    @Test
    public void storedValueShowsTheBalanceAndAddsPaidValue() throws Exception {
        String email = newAccount();
        AgencyServer.acceptPayments(true);
        buyOnPurchaseSite(pageUrl(true), "SV");
        // Payments are turned off so the first add-value attempt below fails.
        AgencyServer.acceptPayments(false);
        StoredValueActivity sv = storedValue(accountSettings(email));
        idleUntil(() -> balance(sv).equals("$20.00"));

        addValue(sv, 1, DialogInterface.BUTTON_POSITIVE);
        // A refused payment shows connection_error_msg and leaves the balance at $20.00.
        idleUntil(() -> dialog().isShowing() && message().equals(sv.getString(R.string.connection_error_msg)));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("$20.00", balance(sv));

        AgencyServer.acceptPayments(true);
        addValue(sv, 1, DialogInterface.BUTTON_POSITIVE);
        // Choice 1 adds $10, taking the balance from $20.00 to $30.00.
        idleUntil(() -> balance(sv).equals("$30.00"));
        screenshot(sv, new File("target/screens/stored-value.png"));
    }

    @Test
    public void storedValueWithAnEmptyWalletAlertsOnceTheDownloadAnswers() {
        StoredValueActivity sv = storedValue(accountSettings(newAccount()));
        String none = sv.getString(R.string.no_stored_value_ticket);
        // Waits for the progress dialog to go and an alert to show, so the check runs only after
        // the download has answered.
        idleUntil(() -> sv.getSupportFragmentManager().findFragmentByTag("progressDialog") == null && dialog() != null && dialog().isShowing());
        assertEquals(none, message());
        // Exactly one alert carries this message, so it is not shown again once the download
        // answers.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && none.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
    }

    @Test
    public void storedValueOffersOnlyStoredValueTicketsAndAddsOnlyConfirmedAmounts() throws Exception {
        String email = newAccount();
        AgencyServer.acceptPayments(true);
        buyOnPurchaseSite(pageUrl(true), "OWP");
        AccountSettingsActivity settings = accountSettings(email);
        StoredValueActivity none = storedValue(settings);
        // it learns the wallet, then shows again: the one ticket is no stored-value ticket
        idleUntil(() -> none.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getTag() == null);
        assertEquals(1, StoredData.getInstance(none).getTickets().size());
        assertEquals(none.getString(R.string.no_stored_value_ticket), message());
        // Without a stored-value ticket the ticket spinner gets no adapter.
        assertNull(((Spinner) none.findViewById(R.id.ticket_spinner)).getAdapter());

        buyOnPurchaseSite(pageUrl(true), "SV");
        buyOnPurchaseSite(pageUrl(true), "SV");
        // Runs the ticket download on the test thread with no handler, so the stored wallet holds
        // both new tickets before the screen opens.
        new GetTicketsService(settings, null).run(); // My tickets refreshes the wallet
        StoredValueActivity sv = storedValue(settings);
        Spinner tickets = (Spinner) sv.findViewById(R.id.ticket_spinner);
        // Only the two SV tickets are offered; the earlier OWP ticket is left out.
        assertEquals(2, tickets.getCount());
        idleUntil(() -> balance(sv).equals("$20.00"));

        tickets.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        addValue(sv, 3, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog declined = dialog();
        ((Spinner) sv.findViewById(R.id.value_spinner)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        sv.findViewById(R.id.button).performClick(); // no amount chosen: nothing to confirm
        // With no amount chosen, pressing the button opens no dialog, so the declined one is still
        // the latest.
        assertSame(declined, dialog());
        addValue(sv, 3, DialogInterface.BUTTON_POSITIVE);
        // Choice 3 adds $50 to the second ticket, taking it from $20.00 to $70.00.
        idleUntil(() -> balance(sv).equals("$70.00"));
        tickets.setSelection(0);
        // The first ticket still shows its own $20.00, so the value was added only to the selected
        // ticket.
        idleUntil(() -> balance(sv).equals("$20.00"));
    }
}
