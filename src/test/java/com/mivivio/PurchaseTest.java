/*
 * Drives the ticket purchase screen end to end under Robolectric against the AgencyServer
 * replacement. Each test starts from the home screen with openPurchase, then uses follow to feed
 * URLs to the web view's client as links or redirects would. It checks the results through the
 * stored user, the ticket wallet fetched from the server, the token database, alert dialogs and
 * started activities or services. AgencyServer's payment switch is shared server state, so it is
 * turned off again after every test.
 */
package com.mivivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.mivivio.android.HomeActivity;
import com.mivivio.android.LoginFragment;
import com.mivivio.android.TicketPurchaseActivity;
import com.mivivio.android.TicketsActivity;
import com.mivivio.db.TokensDbAdapter;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;
import com.mivivio.models.UserData;
import com.mivivio.services.GetTicketsService;
import com.mivivio.services.GetTokensService;
import com.mivivio.services.RegisterAccountService;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AgencyServer;

public class PurchaseTest extends AppTestBase {
    /**
     * The start page URL is this prefix plus the device id, with "&authtoken=" and the stored
     * token appended only when a user is logged in.
     */
    private static final String SITE = "https://tickets.mivivio.example/mnr/?deviceid=";

    @After
    public void declinePayments() {
        // Payments stay declined unless a test switches them on, so a test that does not call
        // acceptPayments(true) sees a declined payment.
        AgencyServer.acceptPayments(false);
    }

    private static String register() {
        // System.nanoTime() gives each run a fresh address, so registration does not collide with
        // an account left on the server by an earlier test.
        String email = "ann" + System.nanoTime() + "@example.com";
        new RegisterAccountService(RuntimeEnvironment.getApplication(), null, email, "secret1", "Ann", "Rider").run();
        return email;
    }

    private static UserData user() {
        return StoredData.getInstance(RuntimeEnvironment.getApplication()).getUserData();
    }

    /** Home -> Buy tickets: the purchase screen once its start page is loaded. */
    private static TicketPurchaseActivity openPurchase() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.buy_tickets).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        TicketPurchaseActivity purchase = Robolectric.buildActivity(TicketPurchaseActivity.class, intent).setup().get();
        // The start page URL is set later, by work the activity queues, so the test waits for it
        // before reading the web view.
        idleUntil(() -> purchase.getStartPageUrl() != null);
        // The shadow web view keeps no history of its own, so the start page is pushed here and
        // going back has an entry to return to.
        shadowOf(webView(purchase)).pushEntryToHistory(purchase.getStartPageUrl());
        return purchase;
    }

    private static WebView webView(TicketPurchaseActivity purchase) {
        return (WebView) purchase.findViewById(R.id.web_view);
    }

    /** What the page's link or the site's redirect hands to the app, as the browser would (it keeps the history). */
    private static void follow(TicketPurchaseActivity purchase, String url) {
        WebView webView = webView(purchase);
        String before = shadowOf(webView).getLastLoadedUrl();
        // The client must intercept every URL handed to it. When it loads something instead, the
        // new URL becomes a history entry, just as a browser would record it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        if (!shadowOf(webView).getLastLoadedUrl().equals(before)) {
            shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
        }
        // Work the client posted to the main looper, such as dialogs or started activities, runs
        // here before the caller makes its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Ticket> wallet() {
        // The service runs synchronously on this thread and refreshes the stored ticket list from
        // the server, so the wallet always reflects the server's state.
        new GetTicketsService(RuntimeEnvironment.getApplication(), null).run();
        return StoredData.getInstance(RuntimeEnvironment.getApplication()).getTickets();
    }

    private static String dialogText(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void buyTicketEndToEnd() throws Exception {
        register();
        String token = user().getAuthToken();
        TicketPurchaseActivity purchase = openPurchase();
        String page = shadowOf(webView(purchase)).getLastLoadedUrl();
        // A registered user is logged in, so the start URL carries the stored auth token.
        assertEquals(SITE + Utilities.getDeviceId(purchase) + "&authtoken=" + token, page);
        int before = wallet().size();

        AgencyServer.acceptPayments(true);
        String next = buyOnPurchaseSite(page, "RTO");
        // A successful purchase redirects to the finished page and starts GetTokensService with
        // the token-of-the-day flag.
        follow(purchase, next);
        assertEquals("https://api.mivivio.example/finished", shadowOf(webView(purchase)).getLastLoadedUrl());
        Intent tokens = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(GetTokensService.class.getName(), tokens.getComponent().getClassName());
        assertTrue(tokens.getBooleanExtra(GetTokensService.KEY_GET_TOKEN_OF_DAY, false));
        // Running the queued service stores a token under today's token date, which the database
        // check below expects.
        runStartedServices();
        TokensDbAdapter db = new TokensDbAdapter(purchase);
        db.open();
        assertTrue(db.hasDate(Utilities.getTokenDate(Calendar.getInstance())));
        db.close();

        // This link must open the tickets screen and finish the purchase screen. The wallet grows
        // by exactly one ticket, the last one, whose description matches the "RTO" product bought
        // above.
        follow(purchase, "mivivio://ticketshome/");
        assertEquals(TicketsActivity.class.getName(), shadowOf(purchase).getNextStartedActivity().getComponent().getClassName());
        assertTrue(purchase.isFinishing());
        List<Ticket> tickets = wallet();
        assertEquals(before + 1, tickets.size());
        Ticket bought = tickets.get(tickets.size() - 1);
        assertEquals("Round-Trip Off-Peak", bought.getTicketTypeDesc());
        assertEquals("1111", bought.getCreditCard());
    }

    @Test
    public void siteAlertsAndDeclinedPayment() throws Exception {
        TicketPurchaseActivity purchase = openPurchase();
        String page = shadowOf(webView(purchase)).getLastLoadedUrl();
        // No account is registered in this test, so the start URL has no auth token.
        assertEquals(SITE + Utilities.getDeviceId(purchase), page);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        int before = wallet().size();

        // Payments are still declined here. The result is an alert, an unchanged wallet and page,
        // and no service started.
        follow(purchase, buyOnPurchaseSite(page, "OWP"));
        assertEquals("Payment declined: The payment was not accepted. No ticket was issued.", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(before, wallet().size());
        assertEquals(page, shadowOf(webView(purchase)).getLastLoadedUrl());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        String generic = purchase.getString(R.string.generic_error_title) + ": " + purchase.getString(R.string.generic_error_msg);
        // An alert link that lacks a title, a message or both falls back to the generic error
        // title and message.
        for (String url : new String[] { "mivivio://alert/", "mivivio://alert/title=Card", "mivivio://alert/message=Check+the+card" }) {
            follow(purchase, url);
            assertEquals(url, generic, dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        }
        // Both '+' and "%20" decode to spaces, giving "Choose two stations".
        follow(purchase, "mivivio://alert/title=Stations&message=Choose%20two+stations");
        assertEquals("Stations: Choose two stations", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void onlyOwnSitePagesSetTheTokenAndBackGoesToStartPage() {
        TicketPurchaseActivity purchase = openPurchase();
        String start = purchase.getStartPageUrl();
        String setToken = "mivivio://setauthtoken/token=T0KEN42&emailaddress=eve@example.com";
        // Three foreign pages: a different host, plain http on the right host, and a host that
        // only begins with the site's host name. A set-token link from any of them must leave the
        // user logged out.
        for (String foreign : new String[] { "https://www.example.org/mnr/", "http://tickets.mivivio.example/mnr/", "https://tickets.mivivio.example.example.org/" }) {
            follow(purchase, foreign);
            assertEquals(foreign, webView(purchase).getUrl());
            follow(purchase, setToken);
            assertFalse(foreign, user().isLoggedIn());
        }
        // Back goes from the last foreign page straight to the start page and keeps the screen
        // open.
        purchase.onBackPressed();
        assertEquals(start, webView(purchase).getUrl());
        assertFalse(purchase.isFinishing());

        follow(purchase, setToken);
        assertTrue(user().isLoggedIn());
        assertEquals("T0KEN42", user().getAuthToken());
        assertEquals("eve@example.com", user().getEmail());
        // Accepting the token on the site's own page also reloads the web view exactly once.
        assertEquals(1, shadowOf(webView(purchase)).getReloadInvocations());

        follow(purchase, "https://api.mivivio.example/finished");
        // From the finished page, back closes the screen rather than returning to an earlier page.
        purchase.onBackPressed();
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void failedTokenCheckOffersLogin() throws Exception {
        String email = register();
        UserData expired = user();
        // Storing a token the server does not know makes the start-page token check fail.
        expired.setAuthToken("expired-token");
        StoredData.setUserData(expired);
        StoredData.getInstance(RuntimeEnvironment.getApplication()).commitUserData();

        TicketPurchaseActivity purchase = openPurchase();
        // After the failed check the user is logged out, the start URL has no token, and an
        // invalid-token alert is shown.
        assertEquals(SITE + Utilities.getDeviceId(purchase), shadowOf(webView(purchase)).getLastLoadedUrl());
        assertFalse(user().isLoggedIn());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(purchase.getString(R.string.authtoken_invalid_title), shadowOf(alert).getTitle());
        // The positive button leads to the login form inside the same activity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> purchase.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof LoginFragment);

        ((EditText) purchase.findViewById(R.id.email_edit)).setText(email);
        ((EditText) purchase.findViewById(R.id.password_edit)).setText("secret1");
        purchase.findViewById(R.id.login_or_register).performClick();
        // A successful login finishes this screen and starts a new purchase screen. That screen's
        // start URL carries the token just issued.
        idleUntil(purchase::isFinishing);
        Intent again = shadowOf(purchase).getNextStartedActivity();
        TicketPurchaseActivity loggedIn = Robolectric.buildActivity(TicketPurchaseActivity.class, again).setup().get();
        idleUntil(() -> loggedIn.getStartPageUrl() != null);
        assertEquals(SITE + Utilities.getDeviceId(purchase) + "&authtoken=" + user().getAuthToken(), loggedIn.getStartPageUrl());
        assertTrue(user().isLoggedIn());
    }
}
