package com.mivivio.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Reads the answer to GetAdvisories: a GetAdvisoriesResult holding one string element per advisory.
 */
public final class AdvisoriesParser extends XmlParser {
    private final List<String> mAdvisories = new ArrayList<String>();
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("string")) {
            mAdvisories.add(mBuffer.toString());
        }
    }
    public List<String> getAdvisories() {
        return new ArrayList<String>(mAdvisories);
    }
}
