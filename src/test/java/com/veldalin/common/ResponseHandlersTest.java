/*
 * Feeds hand-written XML replies through a SAX reader into the two response handlers and checks
 * what their getters expose afterwards: a media URL or an error code, and a long post's id and
 * content.
 */
package com.veldalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/** The XML replies of media uploads and TwitLonger, parsed as MiscStreamManager does. */
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlersTest {

    /**
     * Builds a new reader on each call, so no parser state carries over from one handler to the
     * next.
     */
    private static void parse(String xml, DefaultHandler handler) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void mediaUploadGivesTheUrlOrTheErrorCode() throws Exception {
        MediaServiceResponseHandler ok = new MediaServiceResponseHandler();
        parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rsp stat=\"ok\"><mediaid>abc</mediaid>"
                + "<mediaurl>http://yfrog.com/abc</mediaurl></rsp>", ok);
        assertEquals(0, ok.getErrorCode());
        assertEquals("http://yfrog.com/abc", ok.getMediaUrl());

        MediaServiceResponseHandler fail = new MediaServiceResponseHandler();
        // A failed reply carries its code as an attribute of err and has no mediaurl element, so
        // the error code is 1001 and the URL stays null.
        parse("<rsp stat=\"fail\"><err code=\"1001\" msg=\"Invalid twitter username or password\"/></rsp>", fail);
        assertEquals(1001, fail.getErrorCode());
        assertNull(fail.getMediaUrl());
    }

    @Test
    public void twitlongerReplyGivesContentAndId() throws Exception {
        TwitlongerResponseHandler post = new TwitlongerResponseHandler();
        // The content holds an escaped ampersand and a non-ASCII ellipsis; the expected value
        // shows the handler returns the decoded text with both kept.
        parse("<twitlonger><post><id>n1x</id><link>http://tl.gd/n1x</link><short>http://tl.gd/n1x</short>"
                + "<content>A long text &amp; more\u2026 (cont) http://tl.gd/n1x</content></post></twitlonger>", post);
        assertEquals("n1x", post.getId());
        assertEquals("A long text & more\u2026 (cont) http://tl.gd/n1x", post.getContent());
    }
}
