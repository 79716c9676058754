/*
 * Tests the screen that pages through a single ticket: activating it, its security-token image,
 * its barcode and its information page. Helpers seed an encryption key, open the wallet's first
 * ticket on a chosen page, and tap the ticket to collect the resulting alert. One test decodes the
 * drawn barcode with ZXing's Aztec reader and decrypts its payload with the seeded key and IV to
 * check the field layout. Another checks that pausing and resuming neither leaves timer threads
 * running nor loses a barcode whose background work finished around a pause.
 */
package com.mivivio;

import static com.mivivio.TicketsTest.activated;
import static com.mivivio.TicketsTest.app;
import static com.mivivio.TicketsTest.store;
import static com.mivivio.TicketsTest.ticket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.HybridBinarizer;
import com.mivivio.android.TicketBarcodeFragment;
import com.mivivio.android.TicketPagerActivity;
import com.mivivio.android.TicketsActivity;
import com.mivivio.db.EncryptionSetDbAdapter;
import com.mivivio.db.TokensDbAdapter;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 12: one ticket, its activation, security token, barcode and information pages. */
public class TicketPagerTest extends AppTestBase {
    /**
     * Base64 AES key and IV inserted as the only encryption set. The barcode test decodes them to
     * decrypt the symbol's payload.
     */
    private static final String KEY = "q83vEjRWeJCrze8SNFZ4kA==";
    private static final String IV = "AAECAwQFBgcICQoLDA0ODw==";

    private static void insertKey(int id) {
        EncryptionSetDbAdapter db = new EncryptionSetDbAdapter(app());
        db.open();
        // The validity window reaches far into the future, so this set counts as current for the
        // activation and barcode tests.
        db.insertEncryptionSet(id, 1, "AES", KEY, IV, "2020-01-01T00:00:00", "2099-01-01T00:00:00", "2020-01-01T00:00:00");
        db.close();
    }

    /** Opens the wallet's first ticket on the given page, as the wallet's list does. */
    private static ActivityController<TicketPagerActivity> openFirst(List<Ticket> wallet, int page) {
        // The ticket list is stored the way the wallet stores it, and the first ticket is made
        // current before the pager starts, because the intent carries only a position and a page.
        store(wallet, Collections.<Ticket>emptyList());
        RuntimeData.getInstance().setCurrentTicket(wallet.get(0));
        Intent intent = new Intent(app(), TicketPagerActivity.class).putExtra("ticketPosition", 0).putExtra("activationPage", page);
        ActivityController<TicketPagerActivity> c = Robolectric.buildActivity(TicketPagerActivity.class, intent).setup();
        idleUntil(() -> true);
        return c;
    }

    /** Taps the ticket to activate it; returns the alert's title and message. */
    private static String activate(Ticket... wallet) {
        ActivityController<TicketPagerActivity> c = openFirst(Arrays.asList(wallet), 1);
        // Clearing earlier dialogs makes the latest alert the one raised by this tap. If the tap
        // raised none, reading its title fails.
        ShadowAlertDialog.reset();
        c.get().findViewById(R.id.ticket_content).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String alert = shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
        // Each call tears its activity down, so several calls in one test do not leave pagers
        // running.
        c.pause().stop().destroy();
        return alert;
    }

    private static String s(int id) {
        return app().getString(id);
    }

    @Test
    public void activatedTicketShowsTokenAndTimerAndReachesTheServer() throws Exception {
        TicketsTest.buy("OWP");
        TicketsActivity tickets = TicketsTest.openMyTickets(true);
        TicketPagerActivity pager = TicketsTest.open(tickets, R.id.tickets_list, 0).get();
        assertTrue(screenText(pager).contains(s(R.string.ticket_msg_inactive)));
        pager.findViewById(R.id.ticket_content).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.activate_ticket_title), shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming activation queues the ticket for the server and closes this pager, which then
        // restarts itself with the next activity.
        idleUntil(() -> pager.isFinishing());
        assertEquals(1, StoredData.getInstance(pager).getTicketsQueueSize());

        ActivityController<TicketPagerActivity> c = Robolectric.buildActivity(TicketPagerActivity.class, shadowOf(pager).getNextStartedActivity()).setup();
        TicketPagerActivity active = c.get();
        // Active state is reached when the content becomes an image and a timer line of minutes
        // and seconds between 00:00 and 49:59 appears.
        idleUntil(() -> active.findViewById(R.id.ticket_content) instanceof ImageView && screenText(active).matches("(?s).*\n[0-4]\\d:\\d\\d\n.*"));
        screenshot(active, new File("target/screens/active-ticket.png"));
        assertTrue(screenText(active).contains(s(R.string.ticket_msg_active) + "\nOne-Way Peak\nAdult - $15.25\nActive : "));
        TokensDbAdapter tokens = new TokensDbAdapter(active);
        tokens.open();
        Bitmap today = tokens.getTokenByDate(Utilities.getTokenDate(Calendar.getInstance()));
        tokens.close();
        Bitmap shown = ((BitmapDrawable) ((ImageView) active.findViewById(R.id.ticket_content)).getDrawable()).getBitmap();
        // The image shown must be today's token bitmap from the token database.
        assertTrue(today.sameAs(shown));

        runStartedServices(); // the ticket screen's TicketSyncService sends the queued activation
        assertEquals(0, StoredData.getInstance(active).getTicketsQueueSize());
        c.pause().stop().destroy();
        TicketsActivity refreshed = TicketsTest.openMyTickets(true);
        assertTrue(screenText(refreshed).contains("Active\nOne-Way Peak\nAdult - $15.25\n"));
        assertTrue(screenText(refreshed).contains("\n1/1 activation\n"));
    }

    @Test
    public void activationRulesEachGiveTheirAlert() {
        // With no encryption set stored, activation is refused before any other rule is checked.
        assertEquals(s(R.string.no_encryption_title) + ": " + s(R.string.no_encryption_msg), activate(ticket("8200001", "No keys yet")));
        insertKey(1);
        String confirm = s(R.string.activate_ticket_title) + ": " + s(R.string.activate_ticket_msg);
        assertEquals(confirm, activate(ticket("8200002", "Plain")));

        Ticket low = ticket("8200003", "Stored value, $1.25 left");
        low.setStoredValue(true);
        low.setTicketAmount(1.25f);
        // A stored-value ticket with 1.25 left is refused and one with 1.5 is accepted. A
        // non-stored-value ticket at 1.25 passes, so the amount rule applies only to stored value.
        assertEquals(s(R.string.stored_value) + ": " + s(R.string.stored_value_too_low), activate(low));
        low.setTicketAmount(1.5f);
        assertEquals(confirm, activate(low));
        Ticket cheap = ticket("8200004", "Not stored value, $1.25");
        cheap.setTicketAmount(1.25f);
        assertEquals(confirm, activate(cheap));
        Ticket open = ticket("8200010", "No expiration date");
        open.setExpirationDateTime(null);
        assertEquals(confirm, activate(open));

        // Three earlier activations, 600, 500 and 400 minutes ago, reach the activation limit even
        // though the ticket is marked inactive again.
        Ticket overused = activated(activated(activated(ticket("8200005", "Used 3 times"), 600), 500), 400);
        overused.setType("inactive");
        assertEquals(s(R.string.activate_max_title) + ": " + s(R.string.activate_max_msg), activate(overused));
        Ticket future = ticket("8200006", "Valid from tomorrow");
        future.getValidStartDateTime().add(Calendar.DATE, 1);
        assertEquals(s(R.string.activate_time_title) + ": " + s(R.string.activate_time_msg), activate(future));
        Ticket recent = activated(ticket("8200007", "Activated 50 minutes ago"), 50);
        recent.setType("inactive");
        // For a ticket activated 50 minutes ago the reset message must contain the number 130
        // between its two fixed parts.
        assertEquals(s(R.string.activate_reset_title) + ": " + s(R.string.activate_reset_msg_one) + "130" + s(R.string.spaced_minutes)
                + s(R.string.activate_reset_msg_two), activate(recent));
        // With another ticket active five minutes ago, the confirmation changes to a warning about
        // the other active ticket.
        assertEquals("Alert: There is another active ticket. Are you sure you want to activate this ticket?",
                activate(ticket("8200008", "Plain"), activated(ticket("8200009", "Active"), 5)));
    }

    @Test
    public void expiredKeyIsNoCurrentKey() {
        EncryptionSetDbAdapter db = new EncryptionSetDbAdapter(app());
        db.open();
        // This set's validity window has already ended, so it does not count as a current key.
        db.insertEncryptionSet(2, 1, "AES", KEY, IV, "2020-01-01T00:00:00", "2021-01-01T00:00:00", "2020-01-01T00:00:00");
        db.close();
        assertEquals(s(R.string.no_encryption_title) + ": " + s(R.string.no_encryption_msg), activate(ticket("8200010", "Only an expired key")));
    }

    @Test
    public void barcodeIsAnAztecSymbolOfTheEncryptedTicketFields() throws Exception {
        insertKey(40);
        Ticket t = activated(ticket("8300001", "Barcode"), 5);
        t.setActivationType("App");
        Locale device = Locale.getDefault();
        // The expected payload still reads "23.00" with a dot, so the ticket encoding must not
        // follow the default locale.
        Locale.setDefault(Locale.GERMANY); // a comma for the decimal point
        ActivityController<TicketPagerActivity> c = openFirst(Arrays.asList(t), 0);
        View root = barcodePage(c).getView();
        idleUntil(() -> barcode(root) != null);
        screenshot(c.get(), new File("target/screens/barcode.png"));
        Bitmap b = barcode(root).copy(Bitmap.Config.ARGB_8888, false);
        c.pause().stop().destroy();
        // The default locale is restored before any assertion can fail, so later tests see the
        // device's locale again.
        Locale.setDefault(device);

        // A four-pixel white border is added around the bitmap, because the Aztec detector needs a
        // light quiet zone around the symbol.
        int quiet = 4, w = b.getWidth() + 2 * quiet, h = b.getHeight() + 2 * quiet;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 0xffffffff);
        for (int y = 0; y < b.getHeight(); y++) {
            b.getPixels(pixels, (y + quiet) * w + quiet, w, 0, y, b.getWidth(), 1);
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        AztecDetectorResult symbol = new Detector(image.getBlackMatrix()).detect();
        int base = 14 + 4 * symbol.getNbLayers();
        // Module count from the layer count: compact symbols are 11 + 4L across. For example, L =
        // 2 gives base 22 and 19 modules. Full symbols add a centre line and reference-grid lines:
        // L = 4 gives base 30 and 31 + 2*((15 - 1)/15) = 31 modules.
        int modules = symbol.isCompact() ? base - 3 : base + 1 + 2 * ((base / 2 - 1) / 15);
        String text = new Decoder().decode(symbol).getText();
        // zint's default error correction (23%): its encoding is not always the shortest, so a layer more than the
        // smallest symbol for the data may be needed; drawn square, whole pixels a module
        int smallest = Encoder.encode(text.getBytes("ISO-8859-1"), 23, 0).getLayers();
        assertTrue(symbol.getNbLayers() == smallest || symbol.getNbLayers() == smallest + 1);
        assertEquals(b.getWidth(), b.getHeight());
        // Width divisible by the module count means each module is drawn as a whole number of
        // pixels.
        assertEquals(0, b.getWidth() % modules);

        // The first 16 characters are a readable prefix. The rest is Base64 of the
        // AES/CBC/PKCS5-encrypted ticket fields.
        assertEquals("CC356mnr$$$14$$$", text.substring(0, 16));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(KEY, 0), "AES"), new IvParameterSpec(Base64.decode(IV, 0)));
        String data = new String(aes.doFinal(Base64.decode(text.substring(16), 0)), "UTF-8");
        String head = "mnr$$$8300001$$$1$" + Utilities.getDeviceId(app()).substring(0, 8) + "13$$$23.00$$$0WEB$4$$$1A$$1$$$0"
                + t.getPurchaseDateTime().getTimeInMillis() / 1000 + t.getActivationDateTime().getTimeInMillis() / 1000;
        // The head is 18 characters, then 8 of the device id, then 31 fixed field characters, then
        // two 10-digit epoch-second values for purchase and activation: 77 characters in all.
        assertEquals(head, data.substring(0, 77));
        // Characters 77 to 86 are the generation time in epoch seconds. It must lie within a
        // minute of now, so the barcode is built at display time.
        long generated = Long.parseLong(data.substring(77, 87));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - generated) < 60);
        // The fixed trailer ends in 25 '#' characters.
        assertEquals("$$$$$$1$1$0$0$0$" + "#".repeat(25), data.substring(87));
    }

    @Test
    public void pausingAnActiveTicketStopsItsTimersAndKeepsTheBarcode() {
        insertKey(41);
        ActivityController<TicketPagerActivity> c = openFirst(Arrays.asList(activated(ticket("8300002", "Paused"), 5)), 0);
        View root = barcodePage(c).getView();
        idleUntil(() -> barcode(root) != null);
        // The baseline counts the timer threads already alive once the barcode is shown. Repeated
        // pause and resume must not leave the count higher.
        int timers = timerThreads();
        for (int i = 0; i < 5; i++) {
            c.pause().resume();
        }
        idleUntil(() -> timerThreads() <= timers);

        // switching apps after the barcode is made but before it is shown
        List<Runnable> background = new ArrayList<Runnable>();
        // AsyncTask work is collected instead of run. The barcode task can then run by hand after
        // the resume and deliver its result after the activity is paused again.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        c.pause().resume();
        idleUntil(() -> !background.isEmpty());
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.get(0).run();
        c.pause();
        // Even when delivered while paused, the barcode must still end up on the page.
        idleUntil(() -> barcode(root) != null);
        c.stop().destroy();
    }

    private static Fragment barcodePage(ActivityController<TicketPagerActivity> c) {
        Fragment page = null;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            // Keeps the last barcode fragment the manager lists. The result is null if there is
            // none.
            page = f instanceof TicketBarcodeFragment ? f : page;
        }
        return page;
    }

    /** Live threads of scheduled pools, idle or at work. */
    private static int timerThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            // A thread counts when any frame of its stack names ScheduledThreadPoolExecutor.
            n += Arrays.toString(stack).contains("ScheduledThreadPoolExecutor") ? 1 : 0;
        }
        return n;
    }

    /** The barcode page's generated symbol: its only image without an id. */
    private static Bitmap barcode(View v) {
        // Depth-first search that returns the first bitmap-backed image without an id. Ids mark
        // the page's other images, so they are skipped.
        if (v instanceof ImageView && v.getId() == View.NO_ID && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Bitmap b = barcode(((ViewGroup) v).getChildAt(i));
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
