/*
 * A subway station name with its coordinates, all fixed at construction; only the name is exposed.
 */
package com.mivivio.xml.data;

public final class Subway {
    private final float mLatitude;
    private final float mLongitude;
    private final String mStationName;

    public Subway(String stationName, float latitude, float longitude) {
        this.mStationName = stationName;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    public String getStationName() {
        return this.mStationName;
    }
}
