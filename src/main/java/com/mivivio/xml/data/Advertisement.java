/*
 * Holds one ad's image bytes, link, message, placement and type in final fields. The constructor
 * sets them once and checks no argument, so any of them may be null.
 */
package com.mivivio.xml.data;

public final class Advertisement {
    private final byte[] mImageData;
    private final String mLink;
    private final String mMessage;
    private final AdPlacements mPlacement;
    private final AdTypes mType;

    public enum AdTypes {
        Text,
        Image
    }

    public enum AdPlacements {
        Bottom,
        Top
    }

    public Advertisement(byte[] imageData, String link, String message, AdPlacements placement, AdTypes type) {
        this.mImageData = imageData;
        this.mLink = link;
        this.mMessage = message;
        this.mPlacement = placement;
        this.mType = type;
    }

    public byte[] getImageData() {
        // Returns a clone so callers cannot change the stored bytes through the result. A null
        // array is returned as null.
        return this.mImageData == null ? null : this.mImageData.clone();
    }

    public String getLink() {
        return this.mLink;
    }

    public String getMessage() {
        return this.mMessage;
    }

    public AdPlacements getAdPlacement() {
        return this.mPlacement;
    }

    public AdTypes getAdType() {
        return this.mType;
    }
}
