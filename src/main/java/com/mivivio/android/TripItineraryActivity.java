/*
 * Shows a trip's steps on a Google map. The step list is read once from the RuntimeData singleton
 * in onCreate, each pair of consecutive steps is joined by a red line, and the camera follows a
 * current step index. The step label, the prev and next icons and the zoom buttons all go through
 * checkReady first, which shows a toast and refuses while the map is still null. Prev and next
 * wrap around the ends of the list, and each one updates the label before it animates the camera.
 * setUpMapIfNeeded runs in onCreate and again in onResume, because getMap may return null on the
 * first try.
 */
package com.mivivio.android;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivio.R;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.xml.data.TripStep;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class TripItineraryActivity extends BaseActivity {
    
    /**
     * Used for the first camera placement and each time the camera recenters on a step, so every
     * step is shown at the same scale whatever zoom the user applied before.
     */
    private static final float INITIAL_ZOOM = 15f;
    private static final float POLYLINE_WIDTH = 5f;
    
    private GoogleMap map;
    
    /**
     * Filled once in onCreate. tripStepsSize caches its size, and that one value bounds the
     * polyline loop and the wrap-around in onPrevStep and onNextStep.
     */
    private List<TripStep> tripSteps;
    /**
     * Zero-based and starts at 0 by field default, so the first step is labelled and framed first.
     * The navigation methods keep it within 0..tripStepsSize-1.
     */
    private int stepIndex;
    private int tripStepsSize;
    
    private TextView t_tripSteps;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinerary_map);
        
        // Load trip steps from RuntimeData
        tripSteps = RuntimeData.getInstance().getTripSteps();
        tripStepsSize = tripSteps.size();
        
        // Set up trip step container and text
        t_tripSteps = (TextView) findViewById(R.id.trip_steps);
        t_tripSteps.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onStepClick();
            }
        });
        // The label is filled before any map exists, so the text appears even if map setup fails.
        setStepText();
        
        // Set up zoom out button
        TextView t_zoomOut = (TextView) findViewById(R.id.zoom_out);
        t_zoomOut.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onZoomOut();
            }
        });
        
        // Set up zoom in button
        TextView t_zoomIn = (TextView) findViewById(R.id.zoom_in);
        t_zoomIn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onZoomIn();
            }
        });
        
        // Set up previous step navigation icon
        TextView t_prevStep = (TextView) findViewById(R.id.prev_step);
        t_prevStep.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onPrevStep();
            }
        });
        
        // Set up next step navigation icon
        TextView t_nextStep = (TextView) findViewById(R.id.next_step);
        t_nextStep.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onNextStep();
            }
        });
        
        // Set up the map
        setUpMapIfNeeded();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Retries when the activity comes back in case the map was unavailable in onCreate. The
        // null guard inside keeps setUpMap, and so its polylines, from running twice.
        setUpMapIfNeeded();
    }
    
    @Override
    protected TaggedFragment onCreatePane() {
        // Returns null, so this screen supplies no pane fragment. Its map fragment comes from the
        // layout instead.
        return null;
    }
    
    private void setUpMapIfNeeded() {
        if (map == null) {
            // Assumes R.id.map_fragment in the layout is a SupportMapFragment. If getMap yields
            // null, map stays null for a later retry.
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
            
            // Check if we were successful in retrieving the map
            if (map != null) {
                setUpMap();
            }
        }
    }
    
    private void setUpMap() {
        // Hide the built-in zoom controls
        map.getUiSettings().setZoomControlsEnabled(false);
        
        // Add a polyline for each set of two steps
        if (tripStepsSize > 1) {
            // n steps give n-1 segments. With 4 steps the loop draws 0-1, 1-2 and 2-3.
            for (int i = 0; i < tripStepsSize - 1; i++) {
                map.addPolyline(new PolylineOptions().add(tripSteps.get(i).getLatLng(),
                        tripSteps.get(i + 1).getLatLng()).width(POLYLINE_WIDTH).color(Color.RED));
            }
        }
        
        // Move map camera to the current step
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(tripSteps.get(stepIndex).getLatLng(), INITIAL_ZOOM));
    }
    
    private boolean checkReady() {
        boolean ready = true;
        
        // Every button handler checks this first, so camera calls never reach a null map. The
        // toast tells the user why the tap did nothing.
        if (map == null) {
            Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            
            ready = false;
        }
        
        return ready;
    }
    
    private void changeCamera(CameraUpdate update) {
        changeCamera(update, null);
    }
    
    /**
     * Animates rather than jumps. The one-argument overload passes null, so nothing is notified
     * when the animation ends.
     */
    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        map.animateCamera(update, callback);
    }
    
    /**
     * With stepIndex 0 the label reads "1. " followed by that step's details.
     */
    private void setStepText() {
        // Note the offset of 1 needed to make steps one-indexed (i.e. start at 1 and not at 0)
        t_tripSteps.setText(String.valueOf(stepIndex + 1) + ". "
                + tripSteps.get(stepIndex).getDetails());
    }
    
    private void setStepCamera() {
        // Recenters on the current step at INITIAL_ZOOM and discards any zoom the user applied.
        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(tripSteps.get(stepIndex).getLatLng()).zoom(INITIAL_ZOOM).build()));
    }
    
    /* Trip Step Navigation Methods */
    private void onStepClick() {
        if (checkReady()) {
            // Uses the same target as setStepCamera. Tapping the label re-frames the current step
            // without changing stepIndex.
            changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(tripSteps.get(stepIndex).getLatLng()).zoom(INITIAL_ZOOM).build()));
        }
    }
    
    private void onZoomOut() {
        if (checkReady()) {
            changeCamera(CameraUpdateFactory.zoomOut());
        }
    }
    
    private void onZoomIn() {
        if (checkReady()) {
            changeCamera(CameraUpdateFactory.zoomIn());
        }
    }
    
    private void onPrevStep() {
        if (checkReady()) {
            // With 5 steps, prev at index 0 jumps to index 4.
            if (stepIndex > 0) {
                stepIndex--;
            } else {
                // Route to the end when on the first step and prev is pressed
                stepIndex = tripStepsSize - 1;
            }
            
            // Both calls come after the index changes, so the label and the camera show the new
            // step.
            setStepText();
            setStepCamera();
        }
    }
    
    private void onNextStep() {
        if (checkReady()) {
            // With 5 steps, next at index 4 wraps back to index 0.
            if (stepIndex < tripStepsSize - 1) {
                stepIndex++;
            } else {
                // Route to start when on last step and next is pressed
                stepIndex = 0;
            }
            
            setStepText();
            setStepCamera();
        }
    }
}
