package com.mivivio.xml;

import org.xml.sax.SAXException;

/**
 * Reads the answer to RegisterDeviceUserNameREST: "true" or the user name when it is reserved
 * for this device, "false" when another device holds it.
 */
public final class RegisterDeviceUserNameParser extends XmlParser {
    /**
     * Empty until a RegisterDeviceUserNameRESTResult element closes; trimmed so whitespace around
     * the value does not spoil comparisons.
     */
    private String mResult = "";
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("RegisterDeviceUserNameRESTResult")) {
            mResult = mBuffer.toString().trim();
        }
    }
    public String getResult() {
        return mResult;
    }
}
