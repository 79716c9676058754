/*
 * Turns SAX end-element events into a list of Subway stops. The stop name and latitude are kept in
 * fields, and the stop is created when the longitude element closes. A stop whose name is already
 * in the list is dropped, so the list holds one entry per name.
 */
package com.mivivio.xml;

import com.mivivio.xml.data.Subway;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public final class SubwayParser extends XmlParser {
    private final List<Subway> mSubway = new ArrayList<Subway>();
    private float mLatitude;
    private float mLongitude;
    private String mStationName;
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("stopname")) {
            mStationName = mBuffer.toString();
        } else if (localName.equals("stoplat")) {
            mLatitude = Float.parseFloat(mBuffer.toString());
        } else if (localName.equals("stoplng")) {
            mLongitude = Float.parseFloat(mBuffer.toString());
            // Because the stop is created here, stopname and stoplat must close before stoplng.
            // For a repeated name, the first coordinates are kept.
            if (!containsStation(mStationName)) {
                mSubway.add(new Subway(mStationName, mLatitude, mLongitude));
            }
        }
    }

    // Skips stops whose station name has already been added.
    private boolean containsStation(String stationName) {
        // Scans every stop added so far, so each check takes time in proportion to the list size.
        // The null test lets two null names count as a match.
        for (Subway subway : mSubway) {
            String name = subway.getStationName();
            if (stationName == null ? name == null : stationName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public List<Subway> getSubway() {
        return new ArrayList<Subway>(mSubway);
    }
}
