// Stand-in for Google Play services' maps BitmapDescriptor (not served); only the members MiviVio calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
