/*
 * Builds TransitMap entries from SAX end-element events: the text of the section, description,
 * remotepath and filename elements is kept in fields. Each closing map element combines the
 * current four values into one entry. getMaps hands back a copy of the list.
 */
package com.mivivio.xml;

import com.mivivio.xml.data.TransitMap;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public final class MapsParser extends XmlParser {
    private final List<TransitMap> mMaps = new ArrayList<TransitMap>();
    private String mDescription;
    private String mFilename;
    private String mRemotePath;
    private String mSection;
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("section")) {
            mSection = mBuffer.toString();
        } else if (localName.equals("description")) {
            mDescription = mBuffer.toString();
        } else if (localName.equals("remotepath")) {
            mRemotePath = mBuffer.toString();
        } else if (localName.equals("filename")) {
            mFilename = mBuffer.toString();
        } else if (localName.equals("map")) {
            // The fields are not reset after this line, so a map that lacks an element reuses the
            // previous map's value.
            mMaps.add(new TransitMap(mSection, mDescription, mRemotePath, mFilename));
        }
    }
    public List<TransitMap> getMaps() {
        return new ArrayList<TransitMap>(mMaps);
    }
}
