/*
 * Collects Station records from SAX end-element events. The text of the name, stationid,
 * stationname, latitude and longitude elements is held in fields until a closing station element
 * combines the current values into one Station.
 */
package com.mivivio.xml;

import com.mivivio.xml.data.Station;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public final class StationsParser extends XmlParser {
    private final List<Station> mStations = new ArrayList<Station>();
    private String mCarrierName;
    private float mLatitude;
    private float mLongitude;
    private String mStationID;
    private String mStationName;
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("name")) {
            // This value stays set until another name element closes, so every station that
            // follows one carrier name gets that name.
            mCarrierName = mBuffer.toString();
        } else if (localName.equals("stationid")) {
            mStationID = mBuffer.toString();
        } else if (localName.equals("stationname")) {
            mStationName = mBuffer.toString();
        } else if (localName.equals("latitude")) {
            // Float.parseFloat throws NumberFormatException on non-numeric text, and that
            // exception leaves endElement. Both coordinates stay 0 until their element first
            // appears.
            mLatitude = Float.parseFloat(mBuffer.toString());
        } else if (localName.equals("longitude")) {
            mLongitude = Float.parseFloat(mBuffer.toString());
        } else if (localName.equals("station")) {
            mStations.add(new Station(mCarrierName, mStationID, mStationName, mLatitude, mLongitude));
        }
    }
    public List<Station> getStations() {
        return new ArrayList<Station>(mStations);
    }
}
