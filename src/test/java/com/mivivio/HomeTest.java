package com.mivivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mivivio.android.HomeActivity;
import com.mivivio.android.LoginActivity;
import com.mivivio.android.MapImageFragment;
import com.mivivio.android.OfflineMapsFragment;
import com.mivivio.android.SettingsActivity;
import com.mivivio.android.TicketPurchaseActivity;
import com.mivivio.android.TicketsActivity;
import com.mivivio.android.TripPlannerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTestBase {

    private static void assertOpens(Activity home, int button, Class<?> screen) {
        home.findViewById(button).performClick();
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

        home.findViewById(R.id.system_map).performClick();
        idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof MapImageFragment);
        home.onBackPressed();
        idleUntil(() -> home.findViewById(R.id.offline_maps) != null);
        home.findViewById(R.id.offline_maps).performClick();
        idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof OfflineMapsFragment);
        assertTrue(AppTestBase.screenText(home).length() > 0);
    }
}
