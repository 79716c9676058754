/*
 * Reads the trimmed text of SessionIDExistsRESTResult as a boolean: only "true", in any letter
 * case, gives true, while any other text or a missing element leaves false.
 */
package com.mivivio.xml;

import org.xml.sax.SAXException;

public final class SessionIdExistsParser extends XmlParser {
    private boolean mExists;
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("SessionIDExistsRESTResult")) {
            mExists = Boolean.parseBoolean(mBuffer.toString().trim());
        }
    }
    public boolean sessionIDExists() {
        return mExists;
    }
}
