package com.mivivio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AgencyServer;

/** What the tests share: the server replacement, waiting for the app's threads, the phone's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Runs once per test class, before any test's screen talks to the server.
     */
    @BeforeClass
    public static void startServer() {
        AgencyServer.start();
    }

    /** Handles the main looper's messages until the condition holds (the app's services are real threads). */
    public static void idleUntil(BooleanSupplier condition) {
        // Twenty-second budget; fail() throws, so this loop cannot outlast it.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Messages posted by the app's threads run only here, so idle before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // Gives the app's threads time to make progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the IntentServices the app has started, as the phone would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains the queue, so services started by the services run here also run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The named class must be an IntentService, or the call to handleIntent fails.
            Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(c, intent).create().handleIntent();
        }
    }

    /** The text of every shown TextView (buttons and fields too) of the activity's window. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View v, StringBuilder sb) {
        // An invisible view hides its whole subtree, so its children are skipped too.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so the result holds no blank lines.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectText(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /**
     * The browser's part on the purchase site (under Robolectric the WebView fetches nothing): posts the
     * page's form for the fare, Grand Central to Harlem-125th Street, and returns where the site sends
     * the browser next.
     */
    public static String buyOnPurchaseSite(String pageUrl, String fare) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(pageUrl).openConnection();
        // The redirect is not followed, so its Location header is returned; null when the site
        // does not redirect.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("fare=" + fare + "&from=1&to=4&cardname=Ann+Rider&cardnumber=4111111111111111&cardtype=Visa").getBytes());
        // Reading a header sends the request and waits for the response.
        return c.getHeaderField("Location");
    }

    /** Draws the activity's window into a PNG. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not laid out yet measures 0, and createBitmap rejects a zero size, so it
        // becomes at least 1 x 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
