/*
 * Robolectric tests for the trip planner. They cover choosing stations or a typed address,
 * swapping the two ends, setting the date and time, planning a trip and stepping through its map.
 * They also cover listing nearby stations from a simulated location fix and restoring dialogs
 * after the process ends. Every test opens the planner through the home screen, which fills the
 * stations table first. The helpers find state by two means: the fragment currently in
 * R.id.fragment_content (search, results pager or neither) and the latest dialog ShadowDialog
 * reports. Because the helpers read whatever dialog or fragment is latest, each step must finish
 * before the next begins.
 */
package com.mivivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.mivivio.android.HomeActivity;
import com.mivivio.android.TicketPurchaseActivity;
import com.mivivio.android.TripItineraryActivity;
import com.mivivio.android.TripPagerFragment;
import com.mivivio.android.TripPlannerActivity;
import com.mivivio.android.TripSearchFragment;
import com.mivivio.db.StationsDbAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class TripPlannerTest extends AppTestBase {

    /** Home (its stations check fills the stations table), then the trip planner it opens. */
    private static TripPlannerActivity openPlanner() {
        // Tests that need lifecycle control, such as a restore, use plannerController instead.
        return plannerController().get();
    }

    private static ActivityController<TripPlannerActivity> plannerController() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StationsDbAdapter stations = new StationsDbAdapter(home);
        stations.open();
        // The test waits until the home screen has filled the stations table; before that, the
        // station search would list nothing.
        idleUntil(() -> stations.getStationsCount() > 0);
        stations.close();
        home.findViewById(R.id.trip_planner).performClick();
        // The planner is built from the intent the home screen started, and setup takes it through
        // create, start and resume.
        return Robolectric.buildActivity(TripPlannerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /**
     * Reads any TextView's text as a String; it also works on the map activity.
     */
    private static String field(Activity planner, int id) {
        return ((TextView) planner.findViewById(id)).getText().toString();
    }

    private static View searchView(FragmentActivity planner, int id) {
        // Fails the test if anything other than the station search holds the content area, before
        // looking up a view inside it.
        Fragment search = planner.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(search instanceof TripSearchFragment);
        return search.getView().findViewById(id);
    }

    /** Taps a station field: the station search opens over the planner. */
    private static void openSearch(FragmentActivity planner, int field) {
        // The search counts as open only once the search fragment holds the content area; then the
        // positive button of the latest alert dialog is pressed.
        planner.findViewById(field).performClick();
        idleUntil(() -> planner.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof TripSearchFragment);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Types into the open station search: the station names listed. */
    private static List<String> type(FragmentActivity planner, String text) {
        ((EditText) searchView(planner, R.id.station_edit)).setText(text);
        // Names come from the station-name column of each cursor row the adapter returns.
        ListView list = (ListView) searchView(planner, R.id.stations_list);
        List<String> names = new ArrayList<String>();
        // The adapter is checked on each pass, so a list with no adapter yields an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            names.add(c.getString(c.getColumnIndex(StationsDbAdapter.KEY_STATION_NAME)));
        }
        return names;
    }

    /**
     * Opens the search on one field, types a query and picks a station by its exact name.
     */
    private static void search(FragmentActivity planner, int field, String text, String station) {
        openSearch(planner, field);
        type(planner, text);
        choose(planner, station);
    }

    private static void choose(FragmentActivity planner, String name) {
        ListView list = (ListView) searchView(planner, R.id.stations_list);
        // Clicks the first row whose name equals the given name exactly; rows with other names are
        // skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (c.getString(c.getColumnIndex(StationsDbAdapter.KEY_STATION_NAME)).equals(name)) {
                // Passes a null view and the row id the list reports for that position.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                break;
            }
        }
        // The choice counts as done once the search fragment has left the content area.
        idleUntil(() -> !(planner.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof TripSearchFragment));
    }

    private static void tapSwitch(Activity planner) {
        planner.findViewById(R.id.switch_stations).performClick();
    }

    @Test
    public void planTripFromHome() throws Exception {
        TripPlannerActivity planner = openPlanner();
        // Fills both ends with stations; only then does the switch swap them.
        search(planner, R.id.departing_select, "stam", "Stamford");
        search(planner, R.id.arriving_select, "grand", "Grand Central");
        tapSwitch(planner);
        assertEquals("Grand Central", field(planner, R.id.departing_select));
        assertEquals("Stamford", field(planner, R.id.arriving_select));

        planner.findViewById(R.id.date_select).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 0 is the first month, as the field check
        // expects.
        date.updateDate(2027, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the picker's result reaches the field before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jan 15, 2027", field(planner, R.id.date_select));
        planner.findViewById(R.id.time_select).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Matching only the start accepts whatever follows the minutes in the displayed time.
        assertTrue(field(planner, R.id.time_select).startsWith("7:45"));
        screenshot(planner, new File("target/screens/trip_planner.png"));

        planner.findViewById(R.id.plan_trip).performClick();
        // Planning replaces the content area with the results pager; the test then waits until the
        // first itinerary page has a view.
        idleUntil(() -> planner.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof TripPagerFragment);
        TripPagerFragment pager = (TripPagerFragment) planner.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        idleUntil(() -> pager.getFragment(0).getView() != null);
        View itinerary = pager.getFragment(0).getView();
        assertTrue(screenText(planner).contains("Itinerary #1"));
        itinerary.findViewById(R.id.purchase_tickets).performClick();
        // Only the started intent is checked; the purchase screen itself is never built.
        assertEquals(TicketPurchaseActivity.class.getName(), shadowOf(planner).getNextStartedActivity().getComponent().getClassName());

        itinerary.findViewById(R.id.show_map).performClick();
        // The map screen is built from the intent started by show_map, and its camera is then read
        // through the GoogleMap object.
        TripItineraryActivity map = Robolectric.buildActivity(TripItineraryActivity.class, shadowOf(planner).getNextStartedActivity()).setup().get();
        GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
        assertTrue(field(map, R.id.trip_steps).startsWith("1. Walk 0.7 miles"));
        // The camera latitudes of the first and second steps are compared within 1e-6 degrees.
        assertEquals(41.054167, googleMap.getCameraPosition().target.latitude, 1e-6);
        map.findViewById(R.id.zoom_in).performClick();
        assertEquals(16f, googleMap.getCameraPosition().zoom, 0);
        map.findViewById(R.id.next_step).performClick();
        assertTrue(field(map, R.id.trip_steps).startsWith("2. Take the GRAND CENTRAL"));
        assertEquals(41.046654, googleMap.getCameraPosition().target.latitude, 1e-6);
        map.findViewById(R.id.prev_step).performClick();
        // Going back twice from step 2 reaches step 1, then wraps around to step 6, the last step.
        map.findViewById(R.id.prev_step).performClick();
        assertTrue(field(map, R.id.trip_steps).startsWith("6. Walk 0.49 miles"));
        map.findViewById(R.id.zoom_out).performClick();
        assertEquals(14f, googleMap.getCameraPosition().zoom, 0);
        screenshot(map, new File("target/screens/trip_itinerary.png"));
        HomeTest.tapHomeIcon(map);
        assertEquals(HomeActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchByPartialNameOrAddressAndSwitchOnlyBetweenStations() {
        TripPlannerActivity planner = openPlanner();
        // Saves the fields as they are when the planner opens; switching leaves departing
        // unchanged.
        String departing = field(planner, R.id.departing_select);
        String arriving = field(planner, R.id.arriving_select);
        tapSwitch(planner);
        assertEquals(departing, field(planner, R.id.departing_select));

        openSearch(planner, R.id.departing_select);
        // Matching ignores case and finds the text inside names: "FORD" matches Fordham and
        // Stamford.
        assertEquals(List.of("Fordham", "Stamford"), type(planner, "FORD"));
        assertEquals(List.of(), type(planner, "Boston"));
        // A query of blanks lists no stations rather than all of them.
        assertEquals(List.of(), type(planner, " "));
        // Surrounding spaces are trimmed, so " roch " matches only New Rochelle.
        assertEquals(List.of("New Rochelle"), type(planner, " roch "));
        choose(planner, "New Rochelle");
        // The switch still changes nothing while the arriving field keeps its opening value.
        tapSwitch(planner);
        assertEquals("New Rochelle", field(planner, R.id.departing_select));
        assertEquals(arriving, field(planner, R.id.arriving_select));

        openSearch(planner, R.id.arriving_select);
        searchView(planner, R.id.custom_address).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_edit) != null);
        Dialog address = ShadowDialog.getLatestDialog();
        // OK stays disabled while the address field is empty.
        assertFalse(address.findViewById(R.id.ok).isEnabled());
        ((EditText) address.findViewById(R.id.text_edit)).setText("  1 Main Street, Rye  ");
        address.findViewById(R.id.ok).performClick();
        idleUntil(() -> !(planner.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof TripSearchFragment));
        // The address is stored trimmed of its surrounding spaces.
        assertEquals("1 Main Street, Rye", field(planner, R.id.arriving_select));
        // With a typed address at the arriving end, the switch leaves both ends in place.
        tapSwitch(planner);
        assertEquals("New Rochelle", field(planner, R.id.departing_select));

        search(planner, R.id.arriving_select, "rye", "Rye");
        tapSwitch(planner);
        // Once both ends are stations, the switch swaps them.
        assertEquals("Rye", field(planner, R.id.departing_select));
        assertEquals("New Rochelle", field(planner, R.id.arriving_select));
    }

    /** The phone ends the process while the planner shows a dialog, then restores it: the restored planner. */
    private static ActivityController<TripPlannerActivity> restore(ActivityController<TripPlannerActivity> controller) {
        // Remembers the dialog shown before the teardown, so the wait below can tell a newly shown
        // dialog from it.
        Dialog shown = ShadowDialog.getLatestDialog();
        Bundle state = new Bundle();
        // Saves the instance state between stop and destroy, as the system does before ending the
        // process.
        controller.pause().stop().saveInstanceState(state).destroy();
        // Rebuilds the planner from the same intent and the saved Bundle.
        ActivityController<TripPlannerActivity> restored = Robolectric.buildActivity(TripPlannerActivity.class, controller.getIntent()).setup(state);
        // The restore counts as done only when a different dialog is showing, the one the new
        // planner created.
        idleUntil(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing());
        return restored;
    }

    @Test
    public void dialogsAnswerTheRestoredPlanner() {
        ActivityController<TripPlannerActivity> controller = plannerController();
        controller.get().findViewById(R.id.date_select).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        controller = restore(controller);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2027, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The field is read from the restored activity, so this proves the picker answers the new
        // planner rather than the destroyed one.
        assertEquals("Jan 15, 2027", field(controller.get(), R.id.date_select));

        controller.get().findViewById(R.id.time_select).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        controller = restore(controller);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(field(controller.get(), R.id.time_select).startsWith("7:45"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Opens the nearby list from a fix before the restore; the restored dialog's first row is
        // Stamford.
        nearby(controller.get(), 41.0469, -73.5421);
        controller = restore(controller);
        ListView near = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.nearby_stations);
        near.getAdapter().getView(0, null, near).findViewById(R.id.location_name).performClick();
        assertEquals("Stamford", field(controller.get(), R.id.departing_select));

        openSearch(controller.get(), R.id.arriving_select);
        searchView(controller.get(), R.id.custom_address).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_edit) != null);
        // The custom-address dialog must also survive the restore and deliver its text to the new
        // planner.
        TripPlannerActivity planner = restore(controller).get();
        Dialog address = ShadowDialog.getLatestDialog();
        ((EditText) address.findViewById(R.id.text_edit)).setText("1 Main Street, Rye");
        address.findViewById(R.id.ok).performClick();
        idleUntil(() -> !(planner.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof TripSearchFragment));
        assertEquals("1 Main Street, Rye", field(planner, R.id.arriving_select));
    }

    /** Taps the nearest-station button, the phone reports the location: the stations the dialog lists. */
    private static List<String> nearby(TripPlannerActivity planner, double latitude, double longitude) {
        planner.findViewById(R.id.nearby_stations).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is stamped with the current time.
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) planner.getSystemService(Context.LOCATION_SERVICE);
        // Feeds the fix to the location manager's shadow, as if the GPS provider had reported it.
        shadowOf(locationManager).simulateLocation(here);
        // Waits for a showing dialog that contains the nearby list; the names come from each row's
        // location_name view.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.nearby_stations) != null
                && ShadowDialog.getLatestDialog().isShowing());
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.nearby_stations);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.location_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void nearestStationsWithinReach() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TripPlannerActivity planner = openPlanner();
        // This first point lies near none of the stations, so the list is empty and the
        // empty-state view is visible.
        assertEquals(List.of(), nearby(planner, 42.36, -71.06));
        Dialog none = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_nearby_stations).getVisibility());
        none.dismiss();

        // Greenwich is some 7 km from Stamford, beyond reach; Grand Central and Harlem-125th Street are 6.6 km apart
        assertEquals(List.of("Stamford"), nearby(planner, 41.0469, -73.5421));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(List.of("Grand Central", "Harlem-125th Street"), nearby(planner, 40.779, -73.958));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.no_nearby_stations).getVisibility());
        ListView list = (ListView) dialog.findViewById(R.id.nearby_stations);
        // Tapping the second row closes the dialog and makes that station the departing one.
        list.getAdapter().getView(1, null, list).findViewById(R.id.location_name).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Harlem-125th Street", field(planner, R.id.departing_select));
        Location later = new Location(LocationManager.GPS_PROVIDER);
        later.setLatitude(41.0469);
        later.setLongitude(-73.5421);
        later.setTime(System.currentTimeMillis() + 60000);
        // The later fix is 60000 ms later in wall time and 60000000000 ns, the same 60 seconds,
        // later in elapsed time.
        later.setElapsedRealtimeNanos(60000000000L);
        shadowOf((LocationManager) planner.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(later);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no new list once a fix has come

        search(planner, R.id.arriving_select, "grand", "Grand Central");
        tapSwitch(planner);
        // With two stations chosen, the switch swaps them.
        assertEquals("Grand Central", field(planner, R.id.departing_select));
        assertEquals("Harlem-125th Street", field(planner, R.id.arriving_select));
    }

    @Test
    public void nearestStationsWithLocationOff() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location is turned off before the planner opens.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        TripPlannerActivity planner = openPlanner();
        planner.findViewById(R.id.nearby_stations).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With location off, tapping the nearby button leaves no progress dialog fragment on
        // screen.
        assertEquals(null, planner.getSupportFragmentManager().findFragmentByTag("progressDialog"));
    }
}
