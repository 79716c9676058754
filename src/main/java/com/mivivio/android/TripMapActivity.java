/*
 * Shows the trip's transit stops as coloured markers on a map and fits the camera around them.
 * onCreate reads the stop list from the RuntimeData singleton, then calls setUpMapIfNeeded, which
 * runs again on every resume. setUpMapIfNeeded fetches the map from the layout's map fragment only
 * while the map field is still null, so setUpMap runs at most once per activity instance. setUpMap
 * enables zoom controls and adds the markers, then waits for the first global layout before moving
 * the camera, because fitting bounds with padding needs the map view to have a measured size.
 */
package com.mivivio.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.mivivio.R;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.xml.data.TransitStop;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class TripMapActivity extends BaseActivity {
    
    private GoogleMap map;
    private View mapView;
    private List<TransitStop> transitStops;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_map);
        
        // setUpMap calls size() on this list, so a null result here would throw there.
        transitStops = RuntimeData.getInstance().getTransitStops();
        
        setUpMapIfNeeded();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }
    
    @Override
    protected TaggedFragment onCreatePane() {
        return null;
    }
    
    private void setUpMapIfNeeded() {
        if (map == null) {
            // If getMap() yields null, map stays null and no setup happens; the next onResume
            // repeats the lookup.
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
            mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getView();
            
            if (map != null) {
                setUpMap();
            }
        }
    }
    
    private void setUpMap() {
        // Show zoom controls and set trip stop markers
        map.getUiSettings().setZoomControlsEnabled(true);
        
        // LatLngBounds.Builder.build() throws IllegalStateException when no point was included, so
        // with an empty list neither markers nor a camera move are attempted.
        if (transitStops.size() > 0) {
            addMarkersToMap();
            
            // Adding a listener to an observer that is no longer alive throws
            // IllegalStateException, hence the check.
            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                // The builder grows to the smallest box holding every stop, e.g.
                                // stops at (40.7, -74.0) and (41.0, -73.5) give south-west (40.7,
                                // -74.0) and north-east (41.0, -73.5).
                                LatLngBounds.Builder bld = new LatLngBounds.Builder();
                                for (TransitStop ts : transitStops) {
                                    LatLng ll = new LatLng(ts.getLatitude(),
                                            ts.getLongitude());
                                    bld.include(ll);
                                }
                                
                                LatLngBounds bounds = bld.build();
                                // The padding, in pixels from the padding_small dimension, keeps
                                // markers on the box edge from sitting on the screen border.
                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                                        bounds,
                                        getResources().getDimensionPixelSize(R.dimen.padding_small)));
                                
                                // Remove listener to prevent position reset on camera move
                                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        });
            }
        }
    }
    
    private void addMarkersToMap() {
        // Clearing first leaves only the current stops on the map, with no markers left from an
        // earlier call.
        map.clear();
        
        for (TransitStop transitStop : transitStops) {
            LatLng latLng = new LatLng(transitStop.getLatitude(),
                    transitStop.getLongitude());
            
            BitmapDescriptor pin;
            // FIRST stops get a green pin, TRANSFER yellow, LAST red, and every other type blue.
            switch (transitStop.getTransitStopType()) {
                case FIRST:
                    pin = BitmapDescriptorFactory.fromResource(R.drawable.pin_green);
                    break;
                case TRANSFER:
                    pin = BitmapDescriptorFactory.fromResource(R.drawable.pin_yellow);
                    break;
                case LAST:
                    pin = BitmapDescriptorFactory.fromResource(R.drawable.pin_red);
                    break;
                default:
                    pin = BitmapDescriptorFactory.fromResource(R.drawable.pin_blue);
                    break;
            }
            
            // The station name becomes the marker title, shown in its info window when tapped.
            map.addMarker(new MarkerOptions().position(latLng)
                    .title(transitStop.getStation()).icon(pin));
        }
    }
}
