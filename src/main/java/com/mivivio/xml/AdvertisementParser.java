/*
 * Turns a SAX parse of an advertisement response into one Advertisement. As each field element
 * closes, its collected text from mBuffer is stored. When GetAdvertisementRESTResult closes, those
 * values are combined into the result. getAdvertisement returns null until that closing tag has
 * been handled.
 */
package com.mivivio.xml;

import android.util.Base64;

import com.mivivio.xml.data.Advertisement;

import org.xml.sax.SAXException;

public final class AdvertisementParser extends XmlParser {
    private Advertisement mAdvertisement;
    private String mImageData;
    private String mLink;
    private String mMessage;
    private Advertisement.AdPlacements mPlacement;
    private Advertisement.AdTypes mType;
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("ImageData")) {
            mImageData = mBuffer.toString();
        } else if (localName.equals("Link")) {
            mLink = mBuffer.toString();
        } else if (localName.equals("Message")) {
            mMessage = mBuffer.toString();
        } else if (localName.equals("Placement")) {
            // Placement and Type text must match an enum constant name exactly, or valueOf throws
            // IllegalArgumentException and the parse fails.
            mPlacement = Advertisement.AdPlacements.valueOf(mBuffer.toString());
        } else if (localName.equals("Type")) {
            mType = Advertisement.AdTypes.valueOf(mBuffer.toString());
        } else if (localName.equals("GetAdvertisementRESTResult")) {
            // With no ImageData element the Advertisement gets null image bytes; otherwise the
            // Base64 text is decoded.
            byte[] imageData = null;
            if (mImageData != null) {
                imageData = Base64.decode(mImageData.getBytes(), Base64.DEFAULT);
            }
            mAdvertisement = new Advertisement(imageData, mLink, mMessage, mPlacement, mType);
        }
    }
    public Advertisement getAdvertisement() {
        return mAdvertisement;
    }
}
