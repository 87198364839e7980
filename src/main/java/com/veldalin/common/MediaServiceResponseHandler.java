package com.veldalin.common;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML reply of a yfrog-style media upload:
 * {@code <rsp stat="ok"><mediaurl>http://yfrog.com/x</mediaurl></rsp>} or
 * {@code <rsp stat="fail"><err code="1001" msg="..."/></rsp>}.
 */
public class MediaServiceResponseHandler extends DefaultHandler {

    private final StringBuilder mText = new StringBuilder();
    private String mMediaUrl;
    /**
     * 0 when the reply has no err element.
     */
    private int mErrorCode;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        mText.setLength(0);
        if ("err".equals(qName)) {
            mErrorCode = Integer.parseInt(attributes.getValue("code"));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("mediaurl".equals(qName)) {
            mMediaUrl = mText.toString().trim();
        }
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMediaUrl() {
        return mMediaUrl;
    }
}
