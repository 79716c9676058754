/*
 * Covers the system map, maps read from external storage, map loading finishing while the screen
 * is paused or already left, and the double-tap help panel with its links. Maps are read from the
 * ImageView in whatever fragment sits in fragment_content. Loading runs on
 * AsyncTask.SERIAL_EXECUTOR, and holdTasks blocks that executor so a test can change the lifecycle
 * before the load finishes. Help is checked through screenText and the intents Robolectric
 * records.
 */
package com.mivivio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.android.HomeActivity;
import com.mivivio.android.MapImageFragment;
import com.mivivio.android.OfflineMapsFragment;
import com.mivivio.android.WebviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MapsHelpTest extends AppTestBase {

    private static Fragment content(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Waits for the map screen's image and returns it. */
    private static Bitmap shownMap(HomeActivity home) {
        // Each condition is needed: the fragment appears first, then its view, and the image is
        // set only after the background load.
        idleUntil(() -> content(home) instanceof MapImageFragment && content(home).getView() != null
                && ((ImageView) content(home).getView().findViewById(R.id.map_image)).getDrawable() != null);
        return ((BitmapDrawable) ((ImageView) content(home).getView().findViewById(R.id.map_image)).getDrawable()).getBitmap();
    }

    /**
     * The PNG is blank, since only its width and height are used to tell the files apart.
     */
    private static void saveMap(File dir, String name, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void systemAndOfflineMaps() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.system_map).performClick();
        Bitmap systemMap = shownMap(home);
        Bitmap mainMap = BitmapFactory.decodeResource(home.getResources(), R.drawable.main_map);
        // sameAs compares pixels, so the screen must show the bundled main_map resource.
        assertTrue(systemMap.sameAs(mainMap));
        screenshot(home, new File("target/screens/system_map.png"));
        home.onBackPressed();

        File maps = new File(Environment.getExternalStorageDirectory(), "MiviVio/maps");
        // mkdirs returns true only if the directory did not exist yet, so the test starts with an
        // empty maps folder.
        assertTrue(maps.mkdirs());
        // The two files have different sizes, so the shown image shows which file was opened.
        saveMap(maps, "harlem.png", 40, 30);
        saveMap(maps, "hudson.png", 60, 20);
        idleUntil(() -> home.findViewById(R.id.offline_maps) != null);
        home.findViewById(R.id.offline_maps).performClick();
        idleUntil(() -> content(home) instanceof OfflineMapsFragment);
        ListView list = (ListView) content(home).getView().findViewById(R.id.maps_list);
        List<String> names = new ArrayList<String>();
        View hudson = null;
        // Rows are built from the adapter instead of read from the list's children, and the hudson
        // row is kept so it can be clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.map_label)).getText().toString());
            hudson = names.get(i).equals("hudson.png") ? row : hudson;
        }
        // Sorting removes any dependence on the order the app lists the files in.
        names.sort(null);
        assertEquals(List.of("harlem.png", "hudson.png"), names);
        hudson.performClick();
        Bitmap offline = shownMap(home);
        // The 60x20 hudson file read at half size gives 30x10.
        assertEquals(30, offline.getWidth()); // read at half size
        assertEquals(10, offline.getHeight());
    }

    /** Holds the app's background tasks until the returned gate opens. */
    private static CountDownLatch holdTasks() {
        // A single-count latch serves as the gate.
        CountDownLatch gate = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so every task queued after this one waits until
        // the gate opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return gate;
    }

    @Test
    public void mapReadWhilePausedOrAfterLeaving() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        CountDownLatch gate = holdTasks();
        home.findViewById(R.id.system_map).performClick();
        idleUntil(() -> content(home) instanceof MapImageFragment && content(home).getView() != null);
        // The pause comes before the gate opens, so the map finishes loading while the activity is
        // paused.
        controller.pause();
        gate.countDown();
        // The progress dialog leaves when the load finishes, which shows the result was handled
        // during the pause.
        idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
        controller.resume();
        // After resuming, the map must still be the full system map.
        assertTrue(shownMap(home).sameAs(BitmapFactory.decodeResource(home.getResources(), R.drawable.main_map)));

        home.onBackPressed();
        idleUntil(() -> home.findViewById(R.id.system_map) != null);
        gate = holdTasks();
        home.findViewById(R.id.system_map).performClick();
        idleUntil(() -> content(home) instanceof MapImageFragment && content(home).getView() != null);
        gate.countDown();
        // This task is queued behind the map load, so waiting on it means the load's background
        // work is done. Its result is still waiting on the main looper, which is not idled here.
        CountDownLatch read = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
        read.await();
        home.onBackPressed(); // the progress dialog
        home.onBackPressed(); // the map screen, left before its task reports
        idleUntil(() -> home.findViewById(R.id.system_map) != null);
        // Leaving before the result arrived must still bring the home buttons back on screen.
        assertTrue(home.findViewById(R.id.system_map).isShown());
    }

    /** Two quick taps on the bottom bar. */
    private static void doubleTap(Activity screen) {
        View bar = screen.findViewById(R.id.mivivio_bar);
        long start = SystemClock.uptimeMillis();
        // Two down/up pairs 60 ms apart (0, 60, 120 and 180 ms from the same start) at one point
        // on the bar make a quick double tap.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(start, start + 60 * i, actions[i], 20, 10, 0));
        }
    }

    /**
     * Depth-first search that returns the first match. A null text matches any view of the type,
     * while a given text needs the type to be a TextView.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().contains(text))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Intent tapHelpLine(HomeActivity home, String text) {
        // Clicks the first TextView whose text contains the given piece, then returns the intent
        // the click recorded.
        find(home.getWindow().getDecorView(), TextView.class, text).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void doubleTapShowsTheScreensHelp() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        doubleTap(home);
        // On the home screen the help shows the general text without the help header.
        assertTrue(screenText(home).contains(home.getString(R.string.help_general)));
        assertFalse(screenText(home).contains(home.getString(R.string.help_header)));
        ((View) find(home.getWindow().getDecorView(), TextView.class, home.getString(R.string.help_general_header)).getParent()).performClick();
        assertFalse(screenText(home).contains(home.getString(R.string.help_general)));

        home.findViewById(R.id.system_map).performClick();
        shownMap(home);
        doubleTap(home);
        // screenText puts a newline after each TextView, so this checks that the maps help
        // directly follows the header.
        assertTrue(screenText(home).contains(home.getString(R.string.help_header) + "\n" + home.getString(R.string.help_maps)));

        Intent email = tapHelpLine(home, "support@");
        // The email line opens a chooser that wraps a SEND intent addressed to support.
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        Intent send = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] { "support@mivivio.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent dial = tapHelpLine(home, "555-0100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(212) 555-0100", dial.getData().toString());
        // The web line opens the app's own WebviewActivity, not an outside browser.
        Intent web = tapHelpLine(home, "www.");
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(WebviewActivity.class, web).setup().get();
        WebView webView = find(page.getWindow().getDecorView(), WebView.class, null);
        assertNotNull(webView);
        // Under Robolectric the WebView fetches nothing, so only the last URL it was asked to load
        // is checked.
        assertEquals("http://www.mivivio.example/help", shadowOf(webView).getLastLoadedUrl());

        home.onBackPressed();
        // After back, the maps help text is no longer shown.
        assertFalse(screenText(home).contains(home.getString(R.string.help_maps)));
    }
}
