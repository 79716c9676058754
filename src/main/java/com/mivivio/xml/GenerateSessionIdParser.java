/*
 * Keeps the text of the last GenerateSessionIDResult element, as read and without trimming, as the
 * session id; getSessionId returns null until that element has ended.
 */
package com.mivivio.xml;

import org.xml.sax.SAXException;

public final class GenerateSessionIdParser extends XmlParser {
    private String mSessionId;
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("GenerateSessionIDResult")) {
            mSessionId = mBuffer.toString();
        }
    }
    public String getSessionId() {
        return mSessionId;
    }
}
