/*
 * Shows a fixed sample trip. The summary and numbered step text are literal strings. The map
 * button builds six TripStep points with coordinates and instructions, stores them in RuntimeData
 * and opens TripItineraryActivity, and the purchase button opens TicketPurchaseActivity.
 */
package com.mivivio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.xml.data.TripStep;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class TripFragment extends TaggedFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_trip, container, false);
        TextView t_summary = (TextView) root.findViewById(R.id.trip_summary);
        // Fixed summary text; nothing here computes duration or fare.
        t_summary.setText("1 hour 16 minutes\nOne Way Off-Peak $10.25 / Reduced $6.75");
        ImageButton b_showMap = (ImageButton) root.findViewById(R.id.show_map);
        b_showMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new list is built on every click. Its order is the step order handed to the
                // itinerary screen.
                List<TripStep> tripSteps = new ArrayList<TripStep>();
                // Each step pairs a latitude and longitude with the instruction text shown in
                // t_details below.
                TripStep zero = new TripStep(new LatLng(41.054167, -73.538667), "Walk 0.7 miles (14 minutes) South to STAMFORD STATION");
                tripSteps.add(zero);
                TripStep one = new TripStep(new LatLng(41.046654, -73.542845), "Take the GRAND CENTRAL TERMINAL STATION bound Metro-North Train departing at 10:14 AM");
                tripSteps.add(one);
                TripStep two = new TripStep(new LatLng(40.752337, -73.97789), "Get off at GRAND CENTRAL TERMINAL at 11:09 AM");
                tripSteps.add(two);
                TripStep three = new TripStep(new LatLng(40.751776, -73.976848), "From 42ND ST - GRAND CENTRAL 4/5/6/7/S/METRO-N take the PELHAM BAY PARK bound 6 Train departing at 11:15 AM");
                tripSteps.add(three);
                TripStep four = new TripStep(new LatLng(40.768141, -73.96387), "Get off at 68TH ST - HUNTER COLLEGE STATION 6 at 11:20 AM");
                tripSteps.add(four);
                TripStep five = new TripStep(new LatLng(40.76775, -73.971833), "Walk 0.49 miles (10 minutes) West to destination");
                tripSteps.add(five);
                // The steps are handed over through RuntimeData rather than intent extras, so they
                // must be set before the activity starts.
                RuntimeData.getInstance().setTripSteps(tripSteps);
                startActivity(new Intent(getActivity(), TripItineraryActivity.class));
            }
        });
        TextView t_details = (TextView) root.findViewById(R.id.trip_details);
        // Numbered copy of the same six instructions, plus one fare line under step 5. Keep it in
        // step with the TripStep list if either changes.
        t_details.setText("1. Walk 0.7 miles (14 minutes) South to STAMFORD STATION" +
            "\n\n2. Take the GRAND CENTRAL TERMINAL STATION bound Metro-North Train departing at 10:14 AM" +
            "\n\n3. Get off at GRAND CENTRAL TERMINAL at 11:09 AM" +
            "\n\n4. From 42ND ST - GRAND CENTRAL 4/5/6/7/S/METRO-N take the PELHAM BAY PARK bound 6 Train departing at 11:15 AM" +
            "\n\n5. Get off at 68TH ST - HUNTER COLLEGE STATION 6 at 11:20 AM" +
            "\n(Pay Per Ride Fare: $2.50 - Reduced Fare: $1.25)" +
            "\n\n6. Walk 0.49 miles (10 minutes) West to destination");
        Button b_purchaseTickets = (Button) root.findViewById(R.id.purchase_tickets);
        // Opens the same purchase screen as the tickets page.
        b_purchaseTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TicketPurchaseActivity.class));
            }
        });
        return root;
    }
}
