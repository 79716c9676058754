/*
 * Holds one agency's region title, fixed at construction; it may be null.
 */
package com.mivivio.xml.data;

public final class BusAgency {
    private final String mRegionTitle;

    public BusAgency(String regionTitle) {
        this.mRegionTitle = regionTitle;
    }

    public String getRegionTitle() {
        return this.mRegionTitle;
    }
}
