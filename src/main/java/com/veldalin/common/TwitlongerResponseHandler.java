package com.veldalin.common;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a TwitLonger reply: {@code <twitlonger><post><id>ID</id><link>..</link><short>..</short>
 * <content>TEXT</content></post></twitlonger>}. After a post, content is the shortened tweet to
 * send; after a read, it is the full text.
 */
public class TwitlongerResponseHandler extends DefaultHandler {

    private final StringBuilder mText = new StringBuilder();
    private String mContent;
    private String mId;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        mText.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("content".equals(qName)) {
            mContent = mText.toString();
        } else if ("id".equals(qName)) {
            mId = mText.toString().trim();
        }
    }

    /**
     * null when the reply holds no content element.
     */
    public String getContent() {
        return mContent;
    }

    public String getId() {
        return mId;
    }
}
