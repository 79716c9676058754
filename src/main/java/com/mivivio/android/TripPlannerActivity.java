/*
 * Supplies a TripPlannerFragment, tagged with its TAG, as the pane and passes selections from
 * TripSearchFragment into it. onTripPlanSelected finds that fragment by tag and fills its arriving
 * or departing side. It uses a cursor row's CarrierName and StationName, or, with no cursor, a
 * non-empty custom address paired with an empty carrier. Back presses close the help slider first,
 * then go back in a registered WebView, and only then fall back to the default.
 */
package com.mivivio.android;

import android.database.Cursor;
import android.os.Bundle;
import android.webkit.WebView;

import com.mivivio.R;
import com.mivivio.helpers.Utilities;

public class TripPlannerActivity extends BaseActivity implements
        TripSearchFragment.OnTripPlanSelectedListener {
    
    private WebView webView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_planner);
    }
    
    @Override
    protected TaggedFragment onCreatePane() {
        TaggedFragment fragment = new TripPlannerFragment();
        // onTripPlanSelected looks the fragment up by this tag, so changing one without the other
        // makes selections be ignored.
        fragment.setFragmentTag(TripPlannerFragment.TAG);
        
        return fragment;
    }
    
    /**
     * Until this is called, back never steps through web history.
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }
    
    @Override
    public void onBackPressed() {
        HelpSlider drawer = getHelpSlider();
        
        if (drawer != null && drawer.isShowing()) {
            drawer.hide();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onTripPlanSelected(boolean arriving, Cursor cursor, String customAddress) {
        TripPlannerFragment tripPlannerFragment = (TripPlannerFragment) getSupportFragmentManager()
                .findFragmentByTag(TripPlannerFragment.TAG);
        
        // If no fragment carries the tag, the selection is dropped.
        if (tripPlannerFragment != null) {
            if (arriving) {
                // A cursor takes priority over customAddress when both are given. With neither,
                // nothing changes. The cursor must already sit on a row.
                if (cursor != null) {
                    tripPlannerFragment.setArriving(
                            cursor.getString(cursor.getColumnIndex("CarrierName")),
                            cursor.getString(cursor.getColumnIndex("StationName")));
                } else if (!Utilities.isNullOrEmpty(customAddress)) {
                    tripPlannerFragment.setArriving("", customAddress);
                }
            } else {
                if (cursor != null) {
                    tripPlannerFragment.setDeparting(
                            cursor.getString(cursor.getColumnIndex("CarrierName")),
                            cursor.getString(cursor.getColumnIndex("StationName")));
                } else if (!Utilities.isNullOrEmpty(customAddress)) {
                    tripPlannerFragment.setDeparting("", customAddress);
                }
            }
        }
    }
}
