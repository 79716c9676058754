/*
 * Holds one station as an immutable record: carrier name, station ID, station name, and float
 * latitude and longitude. The constructor sets every value once, and the getters read them.
 */
package com.mivivio.xml.data;

public final class Station {
    private final String mCarrierName;
    private final float mLatitude;
    private final float mLongitude;
    private final String mStationID;
    private final String mStationName;

    /**
     * Argument order matters here: the carrier name comes first and the coordinates come last,
     * which is the order StationsParser passes them in.
     */
    public Station(String carrierName, String stationID, String stationName, float lat, float lng) {
        this.mCarrierName = carrierName;
        this.mStationID = stationID;
        this.mStationName = stationName;
        this.mLatitude = lat;
        this.mLongitude = lng;
    }

    public String getCarrierName() {
        return this.mCarrierName;
    }

    public String getStationID() {
        return this.mStationID;
    }

    public String getStationName() {
        return this.mStationName;
    }

    public float getLatitude() {
        return this.mLatitude;
    }

    public float getLongitude() {
        return this.mLongitude;
    }
}
