/*
 * Robolectric tests for the ticket list screen and its history tab, covering both online and
 * offline use. Each test drives the app the way a user would, from the home screen into
 * TicketsActivity. It then sends a connectivity broadcast and runs the services that broadcast
 * starts. Static helpers build Ticket fixtures, write them into StoredData and open ticket rows.
 * The tests then check on-screen text and the persisted tickets, queue, history, encryption sets,
 * service days and token tables. Tests that seed StoredData must call store() before
 * openMyTickets(), because the screen reads stored data when it opens.
 */
package com.mivivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.mivivio.android.HomeActivity;
import com.mivivio.android.TicketPagerActivity;
import com.mivivio.android.TicketsActivity;
import com.mivivio.db.DbOpenHelper;
import com.mivivio.db.EncryptionSetDbAdapter;
import com.mivivio.db.ServiceDayDbAdapter;
import com.mivivio.db.TokensDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.AppException;
import com.mivivio.models.Ticket;
import com.mivivio.services.GetTokensService;
import com.mivivio.services.TicketSyncService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.AgencyServer;

/** Jobs 11 and 13: My tickets and the ticket history tab. */
public class TicketsTest extends AppTestBase {

    /**
     * The Robolectric application, used as the context wherever no activity exists yet.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Buys a ticket for this device on the purchase site. */
    static void buy(String fare) throws Exception {
        // Payments are accepted only while this purchase runs; the finally block turns them off
        // again even if the purchase throws, so no other test starts with payments on.
        AgencyServer.acceptPayments(true);
        try {
            // The query carries this device's id as Utilities reports it, the same id that
            // ticket() stamps on its fixtures.
            buyOnPurchaseSite("https://tickets.mivivio.example/mnr/?deviceid=" + Utilities.getDeviceId(app()), fare);
        } finally {
            AgencyServer.acceptPayments(false);
        }
    }

    /** Home -> My tickets; then the connectivity broadcast, and the sync it starts, run as the phone would. */
    static TicketsActivity openMyTickets(boolean online) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.my_tickets).performClick();
        // The tickets screen is built from the intent the home screen actually started, so it
        // receives the same extras a real tap would give it.
        TicketsActivity tickets = Robolectric.buildActivity(TicketsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Offline is simulated by clearing the active network before the broadcast, so the screen
        // finds no connection when it handles the broadcast.
        if (!online) {
            shadowOf(tickets.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        // goOnline runs in both cases; with no network it takes the screen down its offline path
        // instead of syncing.
        goOnline(tickets);
        return tickets;
    }

    static void goOnline(TicketsActivity tickets) throws Exception {
        // Sends the system connectivity action so that any receiver the screen registered reacts
        // as it would to a real network change.
        tickets.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The order matters: services started by the broadcast run first, then the test waits for
        // the fragment tagged progressDialog to go away, then runs any services started in the
        // meantime.
        idleUntil(() -> true);
        runStartedServices();
        idleUntil(() -> tickets.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
        runStartedServices();
    }

    /** Opens a row of a ticket list and returns the started ticket screen. */
    static ActivityController<TicketPagerActivity> open(TicketsActivity tickets, int list, int position) {
        ListView l = tickets.findViewById(list);
        // Builds the row view with the adapter and clicks it, so the list's item-click listener
        // receives the same position and id a touch would give it.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
        // Returns the controller rather than the activity so callers can drive its lifecycle
        // later, as the history test does when it destroys the pager.
        ActivityController<TicketPagerActivity> pager = Robolectric.buildActivity(TicketPagerActivity.class, shadowOf(tickets).getNextStartedActivity()).setup();
        idleUntil(() -> true);
        return pager;
    }

    /** A round-trip ticket as the wallet gives it: bought now, valid for 30 days, never activated. */
    static Ticket ticket(String group, String desc) {
        Calendar now = Calendar.getInstance();
        Calendar never = Calendar.getInstance();
        // The activation time is set to a fixed constant instant instead of null; activated()
        // replaces it with a real time.
        never.setTimeInMillis(946684800000L);
        Calendar expires = Calendar.getInstance();
        // Expiry is 30 days after now; the offline test subtracts 31 days from it, which leaves
        // the ticket one day past its expiry.
        expires.add(Calendar.DATE, 30);
        Ticket t = new Ticket();
        t.setType("inactive");
        // Ids are the group plus "-1", so group "8100004" gives the id "8100004-1" that the
        // assertions look for.
        t.setId(group + "-1");
        t.setTransitId("mnr");
        t.setTicketGroupId(group);
        t.setMemberId("1");
        t.setDeviceId(Utilities.getDeviceId(app()));
        t.setSellerId("WEB");
        t.setFareCode("13");
        t.setSzType("1");
        t.setTicketAmount(23f);
        t.setDepartId(4);
        t.setArriveId(46);
        t.setTicketTypeDesc(desc);
        t.setRiderTypeDesc("Adult");
        t.setPurchaseDateTime(now);
        t.setValidStartDateTime(now);
        t.setExpirationDateTime(expires);
        t.setActivationDateTime(never);
        // The offline test relies on these limits: a ticket activated 10 minutes ago shows as
        // Active, and one activated 120 minutes ago shows as Ready again.
        t.setActivationCountMax(2);
        t.setActivationLiveTime(45);
        t.setActivationResetTime(180);
        return t;
    }

    /**
     * Changes the given ticket in place and returns it. For example, minutesAgo 120 sets the
     * activation time to 120 minutes before now and raises the activation count from 0 to 1.
     */
    static Ticket activated(Ticket t, int minutesAgo) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MINUTE, -minutesAgo);
        t.setType("active");
        t.setActivationDateTime(when);
        // Keeps the activated millis equal to the activation time just set, so the two fields
        // never disagree.
        t.setActivatedMillis(when.getTimeInMillis());
        t.setActivationCount(t.getActivationCount() + 1);
        t.setEventType("activate");
        return t;
    }

    /**
     * Copies both lists before handing them over, so StoredData never holds the fixed-size lists
     * that Arrays.asList returns; each commit persists its list.
     */
    static void store(List<Ticket> tickets, List<Ticket> queue) {
        StoredData.setTickets(new ArrayList<Ticket>(tickets));
        StoredData.getInstance(app()).commitTickets();
        StoredData.setTicketsQueue(new ArrayList<Ticket>(queue));
        StoredData.getInstance(app()).commitTicketsQueue();
    }

    @Test
    public void myTicketsGoesOnlineAndShowsTheWallet() throws Exception {
        buy("OWP");
        // Seeds one runtime error before the screen opens; the last assertion expects the sync to
        // leave the error list empty.
        AppException error = new AppException();
        error.setErrorType(7);
        error.setErrorDetail("No security token was stored for the activation date.");
        error.setErrorDateTime(Calendar.getInstance());
        RuntimeData.getInstance().setAppExceptions(new ArrayList<AppException>(Arrays.asList(error)));

        TicketsActivity tickets = openMyTickets(true);
        screenshot(tickets, new File("target/screens/my-tickets.png"));
        // The expected row text runs status, fare name, rider and price, validity, purchase date,
        // then the activation count.
        assertTrue(screenText(tickets).contains("Ready\nOne-Way Peak\nAdult - $15.25\nValid for one trip within 60 days\nPurchased "
                + AppConstants.DATE_FORMAT.format(Calendar.getInstance().getTime()) + "\n0/1 activation\n"));
        ListView list = tickets.findViewById(R.id.tickets_list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ticket_image).getVisibility());
        assertEquals(1, StoredData.getInstance(tickets).getTickets().size());

        // Going online must also fill the local tables: a current AES encryption set, the service
        // days, and security tokens.
        EncryptionSetDbAdapter keys = new EncryptionSetDbAdapter(tickets);
        keys.open();
        assertNotNull(keys.getCurrentEncryptionSet("AES"));
        keys.close();
        ServiceDayDbAdapter days = new ServiceDayDbAdapter(tickets);
        days.open();
        assertEquals(10800, days.getAllServiceDays().get(0).getStartSeconds());
        days.close();
        TokensDbAdapter tokens = new TokensDbAdapter(tickets);
        tokens.open();
        Calendar day = Calendar.getInstance();
        // The loop checks today and the next two days: the date advances after each check, for i =
        // 0, 1 and 2.
        for (int i = 0; i < 3; i++, day.add(Calendar.DATE, 1)) {
            assertTrue(tokens.hasDate(Utilities.getTokenDate(day)));
        }
        tokens.close();
        assertTrue(RuntimeData.getInstance().getAppExceptions().isEmpty());
    }

    @Test
    public void offlineShowsStoredTicketsSortedAndMovesExpiredOnesToHistory() throws Exception {
        Ticket ready = ticket("8100001", "Never activated");
        Ticket lapsed = activated(ticket("8100002", "Activated 2 hours ago"), 120);
        Ticket active = activated(ticket("8100003", "Activated 10 minutes ago"), 10);
        Ticket expired = ticket("8100004", "Expired yesterday");
        expired.getExpirationDateTime().add(Calendar.DATE, -31);
        // Only the active ticket is queued, and it should still be queued afterwards because
        // offline no sync can send it.
        store(Arrays.asList(ready, lapsed, expired, active), Arrays.asList(active));

        TicketsActivity tickets = openMyTickets(false);
        String screen = screenText(tickets);
        assertTrue(screen, screen.contains("Active\nActivated 10 minutes ago\n"));
        assertTrue(screen, screen.contains("Ready\nActivated 2 hours ago\n"));
        ListView list = tickets.findViewById(R.id.tickets_list);
        // Only three rows remain because the expired ticket is moved out of the list; the
        // never-activated ticket is expected last, at position 2.
        assertEquals(3, list.getCount());
        assertEquals("8100001-1", ((Ticket) list.getItemAtPosition(2)).getId());
        List<Ticket> history = StoredData.getInstance(tickets).getTicketHistory();
        // The expired ticket is expected at the end of the history, flagged as history.
        assertEquals("8100004-1", history.get(history.size() - 1).getId());
        assertTrue(history.get(history.size() - 1).isHistory());
        assertEquals(1, StoredData.getInstance(tickets).getTicketsQueueSize());
    }

    @Test
    public void historyTabRefreshesAndItsTicketsCannotBeActivated() throws Exception {
        buy("OWP");
        TicketsActivity tickets = openMyTickets(true);
        // activated on the train two hours ago while offline: the queued event reaches the server on the next sync
        Ticket ticket = activated(StoredData.getInstance(tickets).getTickets().get(0), 120);
        // The queue gets a Gson round-trip copy of the ticket, so the queue and the ticket list
        // never share one object.
        store(Arrays.asList(ticket), Arrays.asList(new Gson().fromJson(new Gson().toJson(ticket), Ticket.class)));
        goOnline(tickets);
        // After the sync the queue is empty and the used ticket has left the ticket list.
        assertEquals(0, StoredData.getInstance(tickets).getTicketsQueueSize());
        assertEquals(0, ((ListView) tickets.findViewById(R.id.tickets_list)).getCount());

        // The first child of the sliding tabs view holds the tab views; child 1 is the history
        // tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) tickets.findViewById(R.id.sliding_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        ListView history = tickets.findViewById(R.id.history_list);
        idleUntil(() -> history.getCount() == 1);
        assertTrue(screenText(tickets).contains(AppConstants.DATE_FORMAT.format(ticket.getPurchaseDateTime().getTime())
                + "\nOne-Way Peak\nValid for one trip within 60 days\n"));

        ActivityController<TicketPagerActivity> c = open(tickets, R.id.history_list, 0);
        TicketPagerActivity pager = c.get();
        idleUntil(() -> screenText(pager).contains("Trip1\nActivated On: "));
        String screen = screenText(pager);
        assertTrue(screen, screen.contains(tickets.getString(R.string.ticket_msg_cannot_activate)));
        assertTrue(screen, screen.contains(AppConstants.TIME_FORMAT.format(ticket.getActivationDateTime().getTime()) + "\nDeactivated on:"));
        // Having no click listener on the ticket content is what makes a history ticket impossible
        // to activate from this screen.
        assertFalse(pager.findViewById(R.id.ticket_content).hasOnClickListeners());
        // Takes the pager through the rest of its lifecycle once the checks are done.
        c.pause().stop().destroy();
    }

    @Test
    public void syncKeepsATicketQueuedWhileItsRequestWasOnItsWay() throws Exception {
        buy("OWP");
        TicketsActivity tickets = openMyTickets(true);
        Ticket sent = activated(StoredData.getInstance(tickets).getTickets().get(0), 5);
        // This ticket counts as already sent: it is both stored and queued when the sync begins.
        store(Arrays.asList(sent), Arrays.asList(sent));
        // another ticket is activated on the phone while the sync's request is being sent
        Thread sync = Thread.currentThread();
        PrintStream log = ShadowLog.stream;
        // Replaces the Robolectric log stream with one that swallows every line. When the sync
        // logs "CHECKPOINT 1", the hook appends a freshly activated ticket to the stored queue, as
        // a rider would mid-request.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                if (Thread.currentThread() == sync && line.contains("CHECKPOINT 1")) {
                    List<Ticket> queue = StoredData.getInstance(app()).getTicketsQueue();
                    queue.add(activated(ticket("8100005", "Activated during the sync"), 0));
                    StoredData.setTicketsQueue(queue);
                    StoredData.getInstance(app()).commitTicketsQueue();
                }
            }
        };
        try {
            app().startService(new Intent(app(), TicketSyncService.class));
            runStartedServices();
        } finally {
            // Restores the original log stream even if the service throws, so the hook cannot fire
            // in other tests.
            ShadowLog.stream = log;
        }
        List<Ticket> queue = StoredData.getInstance(tickets).getTicketsQueue();
        // The sent ticket leaves the queue, while the ticket added during the request stays queued
        // alone.
        assertEquals(1, queue.size());
        assertEquals("8100005-1", queue.get(0).getId());
        // Clears the remaining queue entry, since nothing will ever send it.
        StoredData.getInstance(tickets).removeTicketsQueue();
    }

    @Test
    public void tokenStoreKeepsEachDaysTokenEncryptedUnderItsOwnKey() throws Exception {
        app().startService(new Intent(app(), GetTokensService.class));
        runStartedServices();
        Calendar day = Calendar.getInstance();
        String today = Utilities.getTokenDate(day);
        day.add(Calendar.DATE, 1);
        String tomorrow = Utilities.getTokenDate(day);
        // Reads the raw rows directly. ORDER BY date puts today first only if getTokenDate strings
        // sort in day order.
        SQLiteDatabase db = new DbOpenHelper(app()).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT image FROM tokens WHERE date IN (?, ?) ORDER BY date", new String[] { today, tomorrow });
        c.moveToFirst();
        String todays = c.getString(0);
        c.moveToNext();
        String tomorrows = c.getString(0);
        c.close();
        byte[] stored = Base64.decode(todays, Base64.NO_WRAP);
        // A PNG file starts with an 8-byte signature that contains the letters PNG, so their
        // absence in the stored bytes shows the image is not kept as plain PNG.
        assertFalse(new String(stored, 0, 8, "ISO-8859-1").contains("PNG"));

        TokensDbAdapter tokens = new TokensDbAdapter(app());
        tokens.open();
        // Through the adapter, today's row decrypts into a 480 by 160 bitmap.
        Bitmap token = tokens.getTokenByDate(today);
        assertEquals(480, token.getWidth());
        assertEquals(160, token.getHeight());
        // tomorrow's ciphertext under today's date does not decrypt with today's key
        db.execSQL("UPDATE tokens SET image = ? WHERE date = ?", new Object[] { tomorrows, today });
        assertNull(tokens.getTokenByDate(today));
        // reading a day drops the days before it
        assertNotNull(tokens.getTokenByDate(tomorrow));
        // Reading tomorrow's token removed today's row.
        assertFalse(tokens.hasDate(today));
        tokens.close();
        db.close();
    }
}
