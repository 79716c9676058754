/*
 * Checks HomeActivity navigation and when the station list is downloaded again. Buttons are
 * checked through the intent Robolectric records rather than by starting screens, while the map
 * buttons swap fragments inside fragment_content. Station tests watch the database through
 * StationsDbAdapter, the "localStationsHash" preference and HomeFragment log lines, and use
 * idleUntil to wait for the app's background threads.
 */
package com.mivivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.mivivio.android.HomeActivity;
import com.mivivio.android.HomeFragment;
import com.mivivio.android.LoginActivity;
import com.mivivio.android.MapImageFragment;
import com.mivivio.android.OfflineMapsFragment;
import com.mivivio.android.SettingsActivity;
import com.mivivio.android.TicketPurchaseActivity;
import com.mivivio.android.TicketsActivity;
import com.mivivio.android.TripPlannerActivity;
import com.mivivio.db.StationsDbAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class HomeTest extends AppTestBase {

    private static void assertOpens(Activity home, int button, Class<?> screen) {
        home.findViewById(button).performClick();
        // Reading the next started activity uses up the intent, so each call sees only the intent
        // from its own button.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertOpens(home, R.id.my_tickets, TicketsActivity.class);
        assertOpens(home, R.id.buy_tickets, TicketPurchaseActivity.class);
        assertOpens(home, R.id.trip_planner, TripPlannerActivity.class);
        assertOpens(home, R.id.account, LoginActivity.class);
        assertOpens(home, R.id.settings, SettingsActivity.class);

        // The system map is a fragment swap, not a new activity, so the test waits for the
        // fragment instead of an intent.
        home.findViewById(R.id.system_map).performClick();
        idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof MapImageFragment);
        home.onBackPressed();
        // The home buttons come back only after the back press's fragment transaction runs, so the
        // test waits for the view.
        idleUntil(() -> home.findViewById(R.id.offline_maps) != null);
        home.findViewById(R.id.offline_maps).performClick();
        idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof OfflineMapsFragment);
        assertTrue(AppTestBase.screenText(home).length() > 0);
    }

    /** Taps the navigation (home) icon of the toolbar shown on the screen. */
    static void tapHomeIcon(Activity screen) {
        // The navigation icon is found by type among the toolbar's children, and every ImageButton
        // child is clicked.
        ViewGroup toolbar = (ViewGroup) screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void homeIconReturnsHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tapHomeIcon(home);
        // On the home screen the icon starts nothing and leaves the activity running.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());

        // the trip planner sets its own layout after BaseActivity's
        home.findViewById(R.id.trip_planner).performClick();
        // The planner is built from the intent the home screen recorded.
        Activity planner = Robolectric.buildActivity(TripPlannerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        tapHomeIcon(planner);
        assertEquals(HomeActivity.class.getName(), shadowOf(planner).getNextStartedActivity().getComponent().getClassName());
        // From another screen the icon starts home and finishes the current screen.
        assertTrue(planner.isFinishing());
    }

    @Test
    public void stationsAreFetchedOnlyWhenTheirHashChanged() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StationsDbAdapter stations = new StationsDbAdapter(home);
        stations.open();
        // The first launch fills the table in the background.
        idleUntil(() -> stations.getStationsCount() > 0);
        assertEquals("Grand Central", stations.getStationNameById("1"));

        // unchanged: the table is left as it is
        stations.truncateStations();
        Robolectric.buildActivity(HomeActivity.class).setup();
        idleUntil(() -> ShadowLog.getLogsForTag(HomeFragment.TAG).stream().anyMatch(l -> l.msg.equals("Stations are up to date")));
        assertEquals(0, stations.getStationsCount());

        // changed: fetched again
        home.getSharedPreferences("MiviVio", Activity.MODE_PRIVATE).edit().putString("localStationsHash", "older").commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        idleUntil(() -> stations.getStationsCount() > 0);
        // A high station id shows the whole list was loaded, not only the first rows.
        assertEquals("New Haven", stations.getStationNameById("149"));
        stations.close();
    }

    @Test
    public void stationsFetchedAgainAfterAFailedDownload() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("MiviVio", Activity.MODE_PRIVATE);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Only create runs here, so the runnable posted next is queued before the launch's later
        // steps run the looper.
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).create();
        // the new hash arrives, then the network drops before the stations download
        new Handler(Looper.getMainLooper()).post(() -> {
            long end = System.currentTimeMillis() + 20000;
            // The 20-second limit keeps the wait from hanging the main thread if the hash never
            // arrives.
            while (!sp.contains("localStationsHash") && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            shadowOf(cm).setActiveNetworkInfo(null);
        });
        first.start().postCreate(null).resume().visible();
        idleUntil(() -> ShadowLog.getLogsForTag(HomeFragment.TAG).stream().anyMatch(l -> l.msg.equals("Stations could not be loaded")));
        // The failure alert is closed before the network comes back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(cm).setActiveNetworkInfo(network);

        // A new launch must download again even though the new hash was saved, so a saved hash
        // alone does not count as the stations being stored.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StationsDbAdapter stations = new StationsDbAdapter(home);
        stations.open();
        idleUntil(() -> stations.getStationsCount() > 0);
        stations.close();
    }
}
