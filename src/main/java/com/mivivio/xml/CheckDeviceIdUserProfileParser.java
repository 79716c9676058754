package com.mivivio.xml;

import org.xml.sax.SAXException;

/**
 * Reads the answer to CheckDeviceIDUserProfileREST: the user name registered for this device.
 */
public final class CheckDeviceIdUserProfileParser extends XmlParser {
    private String mResult = "";
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("CheckDeviceIDUserProfileRESTResult")) {
            mResult = mBuffer.toString().trim();
        }
    }
    public String getResult() {
        return mResult;
    }
}
