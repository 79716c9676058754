// Stand-in for Google Play services' maps CameraUpdateFactory (not served); only the members MiviVio calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final double TILE_SIZE_DP = 256;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((current, mapView) -> new CameraPosition(current.target, current.zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((current, mapView) -> new CameraPosition(current.target, current.zoom - 1));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, mapView) -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((current, mapView) -> position);
    }

    // Centres the bounds and takes the largest zoom at which they fit the map view less the padding (Mercator)
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Before layout the view's size is zero, so this stub yields a NaN or negative-infinity
        // zoom, whereas Play services throws for a map of zero size.
        return new CameraUpdate((current, mapView) -> {
            LatLng sw = bounds.southwest;
            LatLng ne = bounds.northeast;
            double lngSpan = (ne.longitude - sw.longitude + 360) % 360;
            double centerLng = sw.longitude + lngSpan / 2;
            LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, centerLng > 180 ? centerLng - 360 : centerLng);
            double latSpan = mercator(ne.latitude) - mercator(sw.latitude);
            float density = mapView.getResources().getDisplayMetrics().density;
            double width = (mapView.getWidth() - 2 * padding) / density;
            double height = (mapView.getHeight() - 2 * padding) / density;
            double zoom = Math.min(log2(width * 360 / TILE_SIZE_DP / lngSpan), log2(height * 2 * Math.PI / TILE_SIZE_DP / latSpan));
            return new CameraPosition(center, (float) zoom);
        });
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
