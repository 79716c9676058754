/*
 * A stop on a transit route: carrier, station, time and coordinates fixed at construction, plus a
 * mutable role. Parcelable lets it travel between Android components: writeToParcel flattens it,
 * and CREATOR rebuilds it by reading the values back in the same sequence.
 */
package com.mivivio.xml.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class TransitStop implements Parcelable {
    public static Creator<TransitStop> CREATOR = new Creator<TransitStop>() {
        public TransitStop createFromParcel(Parcel source) {
            // Reads follow the write order: carrier, latitude, longitude, station, time.
            TransitStop transitStop = new TransitStop(source.readString(), source.readFloat(), source.readFloat(), source.readString(), source.readString());
            // The role travels as its enum name, so the text must match a TransitStopTypes
            // constant or valueOf throws.
            transitStop.setTransitStopType(TransitStopTypes.valueOf(source.readString()));
            return transitStop;
        }

        public TransitStop[] newArray(int size) {
            return new TransitStop[size];
        }
    };
    private final String mCarrier;
    private final float mLatitude;
    private final float mLongitude;
    private final String mStation;
    private final String mTime;
    /**
     * Starts as MIDDLE; only setTransitStopType gives FIRST, TRANSFER or LAST.
     */
    private TransitStopTypes mTransitStopType = TransitStopTypes.MIDDLE;

    public enum TransitStopTypes {
        FIRST,
        MIDDLE,
        TRANSFER,
        LAST
    }

    public TransitStop(String carrier, float latitude, float longitude, String station, String time) {
        this.mCarrier = carrier;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mStation = station;
        this.mTime = time;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Any reordering here must also be made in createFromParcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mCarrier);
        dest.writeFloat(this.mLatitude);
        dest.writeFloat(this.mLongitude);
        dest.writeString(this.mStation);
        dest.writeString(this.mTime);
        dest.writeString(this.mTransitStopType.name());
    }

    public String getCarrier() {
        return this.mCarrier;
    }

    public float getLatitude() {
        return this.mLatitude;
    }

    public float getLongitude() {
        return this.mLongitude;
    }

    public String getStation() {
        return this.mStation;
    }

    public String getTime() {
        return this.mTime;
    }

    public TransitStopTypes getTransitStopType() {
        return this.mTransitStopType;
    }

    public void setTransitStopType(TransitStopTypes transitStopType) {
        this.mTransitStopType = transitStopType;
    }
}
