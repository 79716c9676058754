/*
 * Collects the character data seen since the latest start tag so that subclasses can read an
 * element's text in endElement; the reader and error flag are only stored for callers.
 */
package com.mivivio.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler of the web services' XML: mBuffer holds the text of the element just ended.
 */
public class XmlParser extends DefaultHandler {
    protected final StringBuilder mBuffer = new StringBuilder();
    private XMLReader mReader;
    private boolean mErrored;

    public void setReader(XMLReader reader) {
        mReader = reader;
    }

    public void setErrored(boolean errored) {
        mErrored = errored;
    }

    public boolean isErrored() {
        return mErrored;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Each start tag clears the buffer, so for <a>x<b>y</b>z</a> the buffer holds yz when a
        // ends.
        mBuffer.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one text run over several calls, so text is appended rather than replaced.
        mBuffer.append(ch, start, length);
    }
}
