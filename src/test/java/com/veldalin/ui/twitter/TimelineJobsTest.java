/*
 * Robolectric tests of the Twitter timelines, a tweet's detail screen and the actions on a tweet.
 * Each test seeds the stubbed service in Replacements, opens alice's Space and drives the list
 * rows through their context menus or taps. It then checks the rows, the started intents and the
 * stub's state. Row lookups read the list adapter's cursor, using its message column, rather than
 * the views, so rows off screen can still be found. Position-based text checks first scroll the
 * row into view and collect the visible texts under it in depth-first order. A relaunch helper
 * starts the app again so a test can see the home timeline as the database keeps it.
 */
package com.veldalin.ui.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.veldalin.Host;
import com.veldalin.R;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.util.LinkSpan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.Replacements;

/** The Twitter timelines and a tweet's detail, with the actions on a tweet, from Space. */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {

    /**
     * The text of one of chiara's tweets in the seeded home timeline; the mute check relies on it
     * leaving once chiara is muted.
     */
    private static final String RISOTTO = "Risotto tonight. Recipe: http://food.example.com/risotto #android cooks too";

    @Rule
    public final TestRule host = Host.app();

    @Test
    public void homeRefreshKeepsPlaceBelowNewTweetsAndShowsAds() throws Exception {
        TabActivity space = openSpace();
        final ListActivity home = (ListActivity) Host.tab(space, 0);
        shown(home, RISOTTO);
        // The seeded home timeline has 14 tweets.
        assertEquals(14, home.getListAdapter().getCount());
        // Index 3 of the depth-first texts is the retweet line of a retweeted row: by @bruno for a
        // retweet he made, "by me" for one alice made.
        assertEquals("Retweeted by @bruno", rowTexts(home, row(home, "Good morning Lyon")).get(3));
        assertEquals("Retweeted by me", rowTexts(home, row(home, "Coffee first")).get(3));

        Replacements.twitter.post("bruno", "First new one");
        Replacements.twitter.post("chiara", "Second new one");
        // The list is at the top before the refresh, so the two new tweets land above the first
        // visible row.
        home.getListView().setSelection(0);
        Host.idle();
        space.findViewById(R.id.titlebar_refresh).performClick();
        Host.waitFor(() -> home.getListAdapter().getCount() == 16);
        // 14 rows plus the 2 new tweets gives 16, and the first visible position 2 means the list
        // kept its place below the new ones.
        assertEquals(2, home.getListView().getFirstVisiblePosition());
        assertTrue(Host.texts(home).contains(RISOTTO));

        // Closing that bar leaves the ad view visible.
        home.findViewById(R.id.hs_btn_close).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad).getVisibility());
    }

    @Test
    public void olderTweetsGapFillAndCacheTrim() throws Exception {
        for (int i = 1; i <= 30; i++) {
            Replacements.twitter.post("citynews", "Earlier news " + i);
        }
        // Settings, "Tweets per page": 20
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("nb_tweets", "20").commit();
        TabActivity space = openSpace();
        final ListActivity home = (ListActivity) Host.tab(space, 0);
        Host.waitFor(() -> home.getListAdapter().getCount() == 20);
        // Each pass scrolls to the last row and waits for a further page, so 20 rows grow to 40,
        // then to all 44 (30 posted plus 14 seeded).
        for (int pages = 0; pages < 2; pages++) {
            final int count = home.getListAdapter().getCount();
            home.getListView().setSelection(count - 1);
            Host.waitFor(() -> home.getListAdapter().getCount() > count);
        }
        assertEquals(44, home.getListAdapter().getCount());
        // Row 43 is the last and oldest, the first seeded tweet.
        assertTrue(rowTexts(home, 43).contains("Good morning Lyon. Today's headlines: http://news.example.com/2013/03/04/today"));

        for (int i = 1; i <= 25; i++) {
            Replacements.twitter.post("bruno", "Breaking " + i);
        }
        home.getListView().setSelection(0);
        Host.idle();
        space.findViewById(R.id.titlebar_refresh).performClick();
        // 20 of the 25 new tweets come in, Breaking 25 down to Breaking 6, plus one gap row: 44 +
        // 20 + 1 = 65.
        Host.waitFor(() -> home.getListAdapter().getCount() == 65);
        int gap = row(home, "Breaking 6") + 1;
        // The gap row sits just below Breaking 6, where Breaking 5 to 1 are missing.
        assertEquals("Load missing tweets", rowTexts(home, gap).get(0));
        shadowOf(home.getListView()).performItemClick(gap);
        // Filling the gap swaps the gap row for the 5 missing tweets: 65 - 1 + 5 = 69, and
        // Breaking 5 now sits at the gap's position.
        Host.waitFor(() -> home.getListAdapter().getCount() == 69);
        assertTrue(rowTexts(home, gap).contains("Breaking 5"));

        // back at the top, the user leaves the app and comes back: the stored home is trimmed
        home.getListView().setSelection(0);
        Host.idle();
        // Pausing the home screen by hand stands for the user leaving it before the relaunch.
        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnPause(home);
        final ListActivity again = (ListActivity) Host.tab(relaunch(), 0);
        Host.waitFor(() -> again.getListAdapter().getCount() == 40);
        // Both the reopened list and the stored timeline hold 40 rows, counted for account "0#101"
        // and timeline 0.
        assertEquals(40, DbProvider.getRowsCount("timelines", "account_id=? AND timeline=0", new String[] {"0#101"}));
    }

    @Test
    public void mentionsFavouritesOwnTweetsAndConversation() throws Exception {
        TabActivity space = openSpace();
        final ListActivity mentions = (ListActivity) Host.tab(space, 1);
        // The mentions tab holds the 2 tweets that name alice.
        Host.waitFor(() -> mentions.getListAdapter().getCount() == 2);
        assertTrue(Host.texts(mentions).contains("@alice @chiara board games tonight?"));

        final Activity profile = Host.tab(space, 3);
        // The profile shows its favourites count once loaded; 2 matches the favourites list
        // checked next.
        Host.waitFor(() -> "2".equals(((TextView) profile.findViewById(R.id.profile_fav_no)).getText().toString()));
        profile.findViewById(R.id.favourites_button).performClick();
        final ListActivity favourites = (ListActivity) Host.next(profile);
        Host.waitFor(() -> favourites.getListAdapter().getCount() == 2);
        assertTrue(Host.texts(favourites).contains("Favorites"));
        assertTrue(rowTexts(favourites, 1).contains("Weather: sunny all week #lyon http://news.example.com/weather"));
        click(favourites, "Weather: sunny all week");
        Activity weather = Host.next(favourites);
        // A #tag in the text opens a search with the tag as its query, and a URL opens an intent
        // whose data is the URL.
        assertEquals("#lyon", tapLink(weather, "#lyon").getStringExtra(Search.EXTRAS_QUERY));
        assertEquals("http://news.example.com/weather", tapLink(weather, "http://news.example.com/weather").getDataString());

        profile.findViewById(R.id.tweets_button).performClick();
        final ListActivity own = (ListActivity) Host.next(profile);
        Host.waitFor(() -> own.getListAdapter().getCount() == 4);
        click(own, "@chiara yes");
        final Activity tweet = Host.next(own);
        // A reply shows the user it answers; that button opens the conversation, which holds both
        // tweets, the earlier one at row 1.
        assertEquals("In reply to @chiara", ((TextView) tweet.findViewById(R.id.tweet_btn_in_reply)).getText().toString());
        assertEquals("chiara", tapLink(tweet, "@chiara").getStringExtra(Profile.EXTRAS_USER_SCREEN_NAME));
        tweet.findViewById(R.id.tweet_btn_in_reply).performClick();
        final ListActivity conversation = (ListActivity) Host.next(tweet);
        Host.waitFor(() -> conversation.getListAdapter().getCount() == 2);
        assertTrue(Host.texts(conversation).contains("Conversation"));
        assertTrue(rowTexts(conversation, 1).contains("@alice are we still on for lunch?"));
    }

    @Test
    public void tweetFromLinksWithPhotoAndPlace() throws Exception {
        Host.signInTwitter();
        // A status link opens the tweet itself; its picture is loaded from the stub's base URL
        // followed by the media host and path.
        final Activity photo = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/bruno/status/2005")));
        shown(photo, "Bruno Keller");
        photo.findViewById(R.id.tweet_image).performClick();
        Activity picture = Host.next(photo);
        assertEquals(Replacements.baseUrl() + "/pbs.twimg.com/media/2005.png",
                shadowOf((WebView) picture.findViewById(R.id.pictureview_web)).getLastLoadedUrl());

        final Activity place = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/alice/status/2006")));
        // The place is ready once the geotag spinner is invisible and the tweet text shows.
        Host.waitFor(() -> place.findViewById(R.id.geotag_loading).getVisibility() == View.INVISIBLE
                && Host.texts(place).contains("Lunch by the river"));
        place.findViewById(R.id.tweet_btn_geotag).performClick();
        Activity map = Host.next(place);
        MapView mapView = (MapView) map.findViewById(R.id.mapview);
        // GeoPoint takes microdegrees; the map is centred on this point, so it projects to the
        // middle pixel of the map view.
        GeoPoint pin = new GeoPoint(45764000, 4835700);
        assertEquals(new android.graphics.Point(mapView.getWidth() / 2, mapView.getHeight() / 2),
                mapView.getProjection().toPixels(pin, new android.graphics.Point()));
        // Tapping the first overlay at the pin is handled and shows the bubble text.
        assertTrue(mapView.getOverlays().get(0).onTap(pin, mapView));
        assertEquals(View.VISIBLE, map.findViewById(R.id.bubble_text).getVisibility());
    }

    @Test
    public void actionsOnATweetFromTheList() throws Exception {
        TabActivity space = openSpace();
        final ListActivity home = (ListActivity) Host.tab(space, 0);
        Host.waitFor(() -> home.getListAdapter().getCount() == 14);

        contextItem(home, "Sunset at the harbour", R.id.context_reply);
        // A reply from the context menu opens the composer with the author's name and a trailing
        // space.
        assertEquals("@bruno ", composerText(space));
        contextItem(home, "Sunset at the harbour", R.id.context_retweet);
        // Item 1 of the retweet dialog quotes the tweet into the composer; item 0 below retweets
        // it directly.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String quote = composerText(space);
        assertTrue(quote, quote.startsWith("RT @bruno: Sunset at the harbour, last night"));
        contextItem(home, "Sunset at the harbour", R.id.context_retweet);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.toast("Retweeted");
        // The first tweet in the stub's list is the new retweet, pointing at tweet 2005.
        assertEquals(2005, Replacements.twitter.tweets().get(0).retweetOf);

        // Favouriting toggles: the first tap adds alice (101) to the tweet's favoritedBy and the
        // second removes her.
        contextItem(home, "Sunset at the harbour", R.id.context_favorite);
        Host.toast("Added to favorites");
        assertTrue(Replacements.twitter.tweet(2005).favoritedBy.contains(101L));
        contextItem(home, "Sunset at the harbour", R.id.context_favorite);
        Host.toast("Removed from favorites");
        assertFalse(Replacements.twitter.tweet(2005).favoritedBy.contains(101L));

        contextItem(home, "Sunset at the harbour", R.id.context_share);
        // The share action starts a chooser whose EXTRA_INTENT carries the text, including the
        // tweet's twitter.com link.
        Intent share = shadowOf(space).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://twitter.com/bruno/status/2005"));

        // Alice's own tweet 2004 can be deleted after confirming, which removes it from the stub.
        contextItem(home, "@chiara yes, 12:30", R.id.context_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.toast("Tweet deleted");
        assertNull(Replacements.twitter.tweet(2004));

        contextItem(home, "Good morning Lyon", R.id.context_view_retweeters);
        final ListActivity retweeters = (ListActivity) Host.next(space);
        shown(retweeters, "@bruno");

        // muted from Mentions: @chiara's tweets go everywhere, tweets naming her stay
        final ListActivity mentions = (ListActivity) Host.tab(space, 1);
        // adapterTexts reads the cursor, so these waits see every row, not only the ones laid out
        // on screen.
        Host.waitFor(() -> adapterTexts(mentions).contains("@alice are we still on for lunch?"));
        contextItem(mentions, "@alice are we still on for lunch?", R.id.context_mute_user);
        Host.toast("Muted");
        Host.waitFor(() -> !adapterTexts(home).contains(RISOTTO));
        assertTrue(adapterTexts(mentions).contains("@alice @chiara board games tonight?"));
    }

    @Test
    public void actionsOnATweetFromItsDetail() throws Exception {
        TabActivity space = openSpace();
        final ListActivity home = (ListActivity) Host.tab(space, 0);
        Host.waitFor(() -> home.getListAdapter().getCount() == 14);
        click(home, "Sunset at the harbour");
        // The detail screen is read as the next screen started from the Space.
        final Activity tweet = Host.next(space);

        tweet.findViewById(R.id.titlebar_reply).performClick();
        assertEquals("@bruno ", composerText(tweet));
        // The star icon adds the favourite and the menu item removes it, so both paths toggle the
        // same state.
        tweet.findViewById(R.id.tweet_favicon).performClick();
        Host.toast("Added to favorites");
        assertTrue(Replacements.twitter.tweet(2005).favoritedBy.contains(101L));
        shadowOf(tweet).clickMenuItem(R.id.opt_favorite);
        Host.toast("Removed from favorites");
        assertFalse(Replacements.twitter.tweet(2005).favoritedBy.contains(101L));

        tweet.findViewById(R.id.titlebar_share).performClick();
        Intent share = shadowOf(tweet).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share subject names the author's full name and screen name.
        assertEquals("Tweet by Bruno Keller (@bruno)", share.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(tweet).clickMenuItem(R.id.opt_copy);
        Host.toast("Copied to clipboard");
        assertTrue(((ClipboardManager) tweet.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString()
                .startsWith("Sunset at the harbour, last night"));

        tweet.findViewById(R.id.titlebar_retweet).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.toast("Retweeted");
        assertEquals(2005, Replacements.twitter.tweets().get(0).retweetOf);
        tweet.findViewById(R.id.tweet_btn_retweet_by).performClick();
        final ListActivity retweeters = (ListActivity) Host.next(tweet);
        shown(retweeters, "@alice");

        // Reporting from the detail asks first; the stub then holds the author, 102, in alice's
        // reportedSpam.
        shadowOf(tweet).clickMenuItem(R.id.opt_spam);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.toast("Reported for spam");
        assertTrue(Replacements.twitter.user("alice").reportedSpam.contains(102L));
    }

    @Test
    public void expandTwitLongerAndDeleteOwnTweetFromDetail() throws Exception {
        // The web stub stores the long text and returns its id, and the tweet links to it, so home
        // grows from 14 to 15 rows.
        String id = Replacements.web.postTwitlonger("chiara", "The whole risotto story: rice, stock, patience and a lot of stirring.");
        Replacements.twitter.post("chiara", "The whole risotto story... (cont) http://tl.gd/" + id);
        TabActivity space = openSpace();
        final ListActivity home = (ListActivity) Host.tab(space, 0);
        Host.waitFor(() -> home.getListAdapter().getCount() == 15);
        click(home, "The whole risotto story");
        final Activity longer = Host.next(space);
        // Expanding replaces the short text with the full one and hides the expand button.
        longer.findViewById(R.id.tweet_btn_expand_twitlonger).performClick();
        shown(longer, "The whole risotto story: rice, stock, patience and a lot of stirring.");
        assertEquals(View.GONE, longer.findViewById(R.id.tweet_btn_expand_twitlonger).getVisibility());
        assertEquals(View.VISIBLE, longer.findViewById(R.id.ad).getVisibility());

        click(home, "Lunch by the river");
        final Activity own = Host.next(space);
        // The delete icon shows on alice's own tweet; after confirming, the detail screen finishes
        // and tweet 2006 leaves the stub.
        own.findViewById(R.id.tweet_delicon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.toast("Tweet deleted");
        assertTrue(own.isFinishing());
        assertNull(Replacements.twitter.tweet(2006));
    }

    // ---- local steps

    /** Signs alice in, opens her account from the account list and agrees to the terms. */
    private static TabActivity openSpace() throws Exception {
        // Opening the Space shows the terms dialog, which must be accepted and the looper run
        // before the tabs can be used.
        TabActivity space = (TabActivity) Host.openSpace(Host.signInTwitter(), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        return space;
    }

    /** Leaves the app and starts it again from the launcher, which opens the default account's Space. */
    private static TabActivity relaunch() throws Exception {
        // Clearing the queued started activities keeps activities started before the relaunch out
        // of what Host.launch reads.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return (TabActivity) Host.launch();
    }

    /** The list position of the row whose message contains the text. */
    private static int row(ListActivity screen, String text) {
        // Matches on the cursor's message column, so rows off screen are found too; the first
        // match wins and no match fails the test.
        ListAdapter adapter = screen.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            if (c.getString(c.getColumnIndex("message")).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<String> adapterTexts(ListActivity screen) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = screen.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            texts.add(c.getString(c.getColumnIndex("message")));
        }
        return texts;
    }

    /** Scrolls the row into view and returns the texts it shows. */
    private static List<String> rowTexts(ListActivity screen, int position) {
        // Selecting the row and idling lays it out; its child index is its position minus the
        // first visible one, e.g. position 43 with 40 first is child 3.
        ListView list = screen.getListView();
        list.setSelection(position);
        Host.idle();
        List<String> texts = new ArrayList<String>();
        collect(list.getChildAt(position - list.getFirstVisiblePosition()), texts);
        return texts;
    }

    /**
     * Invisible views are skipped along with all their children, and empty TextViews are left out,
     * so indexes into the list count only shown texts.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Scrolls to the row and taps it. */
    private static void click(ListActivity screen, String text) {
        // The row is scrolled into view first so the click hits a laid-out row.
        int position = row(screen, text);
        rowTexts(screen, position);
        shadowOf(screen.getListView()).performItemClick(position);
        Host.idle();
    }

    /**
     * Finds the row by its message in the cursor and opens its context menu item at that position.
     */
    private static void contextItem(ListActivity screen, String text, int itemId) {
        Host.contextItem(screen, row(screen, text), itemId);
    }

    /** Taps the link, @name or #tag in the tweet's text; returns what it opens. */
    private static Intent tapLink(Activity tweet, String link) {
        TextView message = (TextView) tweet.findViewById(R.id.tweet_message);
        // Looks through the message's LinkSpans for one whose link equals the text, clicks it and
        // returns the intent it started; none fails the test.
        for (LinkSpan span : ((Spanned) message.getText()).getSpans(0, message.length(), LinkSpan.class)) {
            if (span.getLink().equals(link)) {
                span.onClick(message);
                return shadowOf(tweet).getNextStartedActivity();
            }
        }
        throw new AssertionError("no link " + link + " in " + message.getText());
    }

    /** Opens the composer the screen asked for and returns the text it starts with. */
    private static String composerText(Activity from) throws Exception {
        // The next screen must be the Composer, and its compose field holds the prefilled text.
        Activity composer = Host.next(from);
        assertEquals(Composer.class, composer.getClass());
        return ((TextView) composer.findViewById(R.id.composer_compose)).getText().toString();
    }

    /** Waits until the screen shows the text. */
    private static void shown(final Activity screen, final String text) throws Exception {
        // On timeout the rethrown error lists the screen's texts in place of the bare wait
        // failure.
        try {
            Host.waitFor(() -> Host.texts(screen).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(text + " not in " + Host.texts(screen));
        }
    }
}
