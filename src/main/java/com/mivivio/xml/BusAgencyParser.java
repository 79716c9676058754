/*
 * Streams an agency list through Android's pull parser and returns one BusAgency per agency start
 * tag, in document order, each holding that tag's regionTitle attribute; all other tags are
 * skipped.
 */
package com.mivivio.xml;

import android.util.Xml;

import com.mivivio.xml.data.BusAgency;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads NextBus' agencyList feed: one agency element (with a regionTitle attribute) per agency.
 */
public final class BusAgencyParser {
    public List<BusAgency> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        List<BusAgency> agencies = new ArrayList<BusAgency>();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("agency")) {
                // A missing regionTitle attribute gives a BusAgency with a null title, since
                // getAttributeValue returns null.
                agencies.add(new BusAgency(parser.getAttributeValue(null, "regionTitle")));
            }
        }
        return agencies;
    }
}
