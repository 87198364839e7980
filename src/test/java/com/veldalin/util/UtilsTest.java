/*
 * Exercises Utils on tweet text. splitUrls reads stored "expanded^short" pairs joined by '|', and
 * cleanText undoes HTML entities a single time. applyTwitterSpan puts text with LinkSpans for
 * @names, #tags and links into a TextView and returns the media URLs to preview. The span test
 * runs in a Robolectric activity and reads, through its shadow, the intent each span's click
 * starts.
 */
package com.veldalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.widget.TextView;

import com.veldalin.ui.twitter.Profile;
import com.veldalin.ui.twitter.Search;
import com.veldalin.ui.util.LinkSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Tweet text: stored links, HTML escapes, and the @names, #tags and links made clickable. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void splitsTheStoredUrlsIntoExpandedAndShort() {
        // Pairs are split on '|' and then on '^'. The expanded URL becomes the key and the short
        // URL the value.
        HashMap<String, String> urls = Utils.splitUrls("http://example.com/a^http://t.co/1|http://pic.twitter.com/x^http://t.co/2");
        assertEquals(2, urls.size());
        assertEquals("http://t.co/1", urls.get("http://example.com/a"));
        assertEquals("http://t.co/2", urls.get("http://pic.twitter.com/x"));
        // Null input gives an empty map, not null.
        assertEquals(0, Utils.splitUrls(null).size());
    }

    @Test
    public void undoesTheHtmlEscapesOnce() {
        // "&amp;lt;" becomes "&lt;" and stays so, which shows one pass and not a repeated
        // unescape.
        assertEquals("a < b & \"c\" > d &lt;", Utils.cleanText("a &lt; b &amp; &quot;c&quot; &gt; d &amp;lt;"));
    }

    @Test
    public void namesTagsAndLinksBecomeLinkSpansThatOpenTheirScreens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView tv = new TextView(activity);
        // The media argument holds two URLs run together with no separator, and they come back as
        // two preview entries. "0#1" is the account id that the profile intent later carries.
        ArrayList<CharSequence> previews = Utils.applyTwitterSpan(activity, tv,
                "RT @bob: see http://example.com/a?b=1, #java mail a@b.com #1", Utils.BINDER_PATTERN.matcher(""),
                "http://pbs.twimg.com/media/A.jpghttp://pbs.twimg.com/media/B.jpg", "0#1");

        Spanned text = (Spanned) tv.getText();
        LinkSpan[] spans = text.getSpans(0, text.length(), LinkSpan.class);
        ArrayList<String> links = new ArrayList<String>();
        for (LinkSpan span : spans) {
            links.add(span.getLink());
            assertEquals(span.getLink(), text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        // The mail address and "#1" get no span, and the comma after the link stays outside it.
        // The clicks below index the spans in this order.
        assertEquals(Arrays.asList("@bob", "http://example.com/a?b=1", "#java"), links);
        // Of the three spans only the link counts as a URL span, and for this untouched view the
        // selected URL is null.
        assertEquals(1, LinkSpan.getUrlSpans(text).size());
        assertNull(LinkSpan.getSelectedUrlFromTextView(LinkSpan.getUrlSpans(text), tv));
        assertEquals(Arrays.<CharSequence>asList("http://pbs.twimg.com/media/A.jpg", "http://pbs.twimg.com/media/B.jpg"), previews);

        // Clicking a name opens Profile with the name minus its @ and with the account id given to
        // applyTwitterSpan.
        spans[0].onClick(tv);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra(Profile.EXTRAS_USER_SCREEN_NAME));
        assertEquals("0#1", profile.getStringExtra(Profile.EXTRAS_ACCOUNT_ID));

        // The spans are clicked out of order. Each getNextStartedActivity call reads the intent
        // that the click just before it started.
        spans[2].onClick(tv);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Search.class.getName(), search.getComponent().getClassName());
        // A tag keeps its # in the Search query.
        assertEquals("#java", search.getStringExtra(Search.EXTRAS_QUERY));

        spans[1].onClick(tv);
        // A link click starts an intent whose data is the URL itself.
        assertEquals("http://example.com/a?b=1", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
