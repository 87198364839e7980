/*
 * Robolectric tests drive the Facebook screens: each opens the signed-in user's space at a tab
 * through Host, acts on list rows through helpers, and checks the outcome both on screen and on
 * the server. The server check queries the Graph endpoints of Replacements directly over HTTP. row
 * underlies tap and contextMenu: it scrolls a ListView one position at a time, because only
 * on-screen rows exist as child views. The space field is set by open and later used for title-bar
 * refreshes and tab switches, so tests that touch it must call open first.
 */
package com.veldalin.ui.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.WebDialog;
import com.veldalin.Host;
import com.veldalin.QueryHandlerStandIn;
import com.veldalin.R;
import com.veldalin.core.AccountManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Scanner;

import stubs.Replacements;

/** The Facebook screens, driven as a user does after signing in Anna (news, friends, pages, wall tabs). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueryHandlerStandIn.class)
public class FacebookJobsTest {

    /**
     * The text of a post in the news feed, used both to tell that the feed has loaded and to find
     * that post.
     */
    private static final String FRESH_RYE = "Fresh rye loaves out of the oven this morning.";

    /**
     * Set by open and left null in tests that never call it.
     */
    private Activity space;

    @Rule
    public final TestRule host = Host.app();

    /** Signs Anna in, opens her Space (agreeing to the terms) and shows its tab. */
    private Activity open(int tab) throws Exception {
        space = Host.openSpace(Host.signInFacebook(), 0);
        ok();
        // Host.tab returns the activity shown inside the chosen tab, which the callers cast to a
        // ListActivity.
        return Host.tab(space, tab);
    }

    /** Opens Anna's post with its comments from the news feed. */
    private ListActivity openPost() throws Exception {
        ListActivity news = (ListActivity) open(0);
        waitForText(news, FRESH_RYE);
        tap(news, FRESH_RYE);
        // Host.next gives the activity the tap started, that is, the post screen.
        ListActivity post = (ListActivity) Host.next(news);
        // This text is a comment on the post, so seeing it means the comments have loaded.
        waitForText(post, "Save me one!");
        return post;
    }

    private static void waitForText(final Activity activity, final String text) throws Exception {
        Host.waitFor(() -> Host.texts(activity).contains(text));
    }

    /** Scrolls the list until a row shows the text, and returns that row (null when none does). */
    private static View row(ListActivity activity, String text) {
        // For each position, setSelection brings it on screen and idling lays the list out. The
        // visible children are then searched, and the match found first is returned with the list
        // left scrolled to it, which tap relies on.
        ListView list = activity.getListView();
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            Host.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    private static String texts(View view) {
        // Collects the text of every TextView beneath the view depth-first, one line per view, so
        // that contains() can match a whole line or a part of one.
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Long-presses the row with the text and picks the item of its context menu. */
    private static void contextMenu(ListActivity activity, String rowText, String item) {
        // The assertion fails with the row text as its message if no context menu opens for that
        // row.
        assertTrue(rowText, activity.getListView().showContextMenuForChild(row(activity, rowText)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The list scrolls and redraws its rows while the menu is open, as a refresh does.
        activity.getListView().setSelection(0);
        ((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
        Host.idle();
        // Menu entries are matched by their string value after the redraw. The match is clicked
        // through the dialog shadow, and idling lets the chosen action start.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (item.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
                Host.idle();
                return;
            }
        }
        // Lists the screen's texts so that a failure shows what was actually there.
        throw new AssertionError("no " + item + " in " + Host.texts(activity));
    }

    /** Taps the list row with the text. */
    private static void tap(ListActivity activity, String text) {
        ListView list = activity.getListView();
        // getChildAt counts only visible rows, so the child index is the adapter position minus
        // the first visible position.
        int position = list.getPositionForView(row(activity, text));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    private static void ok() {
        // Clicks the positive button of the dialog shown most recently, such as the terms or a
        // delete confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static void waitForToast(int text) throws Exception {
        // Resolves the string resource once, then waits until the latest toast equals it exactly.
        final String shown = RuntimeEnvironment.getApplication().getString(text);
        Host.waitFor(() -> shown.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** What the Graph replacement answers the token's user on the path (null for an error); a message makes it a post. */
    private static JSONObject graph(String path, String token, String message) throws Exception {
        // The token goes in the query string. With a message, setDoOutput makes this a POST with a
        // form body message=..., and any status other than 200 yields null, while a 200 body is
        // read whole with \A.
        HttpURLConnection c = (HttpURLConnection) new URL(Replacements.baseUrl() + "/graph.facebook.com/" + path
                + "?access_token=" + token).openConnection();
        if (message != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("message=" + URLEncoder.encode(message, "UTF-8")).getBytes("UTF-8"));
            }
        }
        return c.getResponseCode() != 200 ? null : new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private static String likers(String id) throws Exception {
        // Likes of the item as fetched with the signed-in user's token, as JSON text for
        // contains() checks on user ids.
        return graph(id + "/likes", "fb-token-anna", null).toString();
    }

    @Test
    public void newsFeedRefreshesAndLoadsOlder() throws Exception {
        // The 46 extra posts make the first load show 50 rows and leave one older post to load
        // when the list reaches its end.
        for (int i = 0; i < 46; i++) {
            graph("100002/feed", "fb-token-ben", "Note " + i);
        }
        final ListActivity news = (ListActivity) open(0);
        Host.waitFor(() -> news.getListAdapter().getCount() == 50);

        // Selecting row 49, the last, scrolls to the end, which must load exactly one older post.
        news.getListView().setSelection(49);
        Host.waitFor(() -> news.getListAdapter().getCount() == 51);
        assertNotNull(row(news, "Weekend by the fjord."));

        Thread.sleep(1000); // the refresh asks for posts from the second after the newest one shown
        graph("100002/feed", "fb-token-ben", "Fresh from the oven");
        Host.tab(space, 3); // the wall tab, visited on the way
        ((TabActivity) space).getTabHost().setCurrentTab(0);
        shadowOf((TabActivity) space).setCurrentActivity(news);
        space.findViewById(R.id.titlebar_refresh).performClick();
        // The refresh must add only the one new post, giving 52 rows.
        Host.waitFor(() -> news.getListAdapter().getCount() == 52);
        assertNotNull(row(news, "Fresh from the oven"));
    }

    @Test
    public void newsFeedLikesDeletesAndMutes() throws Exception {
        final ListActivity news = (ListActivity) open(0);
        waitForText(news, FRESH_RYE);

        // Unliking and then liking again are checked both by their toasts and by the server's
        // likers list.
        contextMenu(news, "Good read on sourdough starters.", "Unlike");
        waitForToast(R.string.remove_like);
        assertFalse(likers("100002_5003").contains("100001"));
        contextMenu(news, "Good read on sourdough starters.", "Like");
        waitForToast(R.string.add_like);
        assertTrue(likers("100002_5003").contains("100001"));

        // Deleting asks for confirmation, which ok() accepts.
        contextMenu(news, FRESH_RYE, "Delete");
        ok();
        waitForToast(R.string.remove_message);
        // A null answer means the post no longer exists on the server.
        assertNull(graph("100001_5001", "fb-token-anna", null));
        assertNull(row(news, FRESH_RYE));

        // Muting the author must remove that author's posts from the list while posts by others
        // stay.
        contextMenu(news, "Weekend by the fjord.", "Mute user");
        waitForToast(R.string.user_muted);
        assertNull(row(news, "Weekend by the fjord."));
        assertNotNull(row(news, "Good read on sourdough starters."));
    }

    @Test
    public void wallAndExpiredTokenReLogin() throws Exception {
        final ListActivity wall = (ListActivity) open(3);
        waitForText(wall, "Happy to see the bakery doing well.");
        // The wall shows only posts on the user's own wall, so this post from the news feed must
        // be absent.
        assertNull(row(wall, "Good read on sourdough starters."));
        contextMenu(wall, "Happy to see the bakery doing well.", "Mute user");
        waitForToast(R.string.user_muted);
        assertNull(row(wall, "Happy to see the bakery doing well."));
        assertNotNull(row(wall, FRESH_RYE));

        // Expiring the token makes the next refresh fail. The property supplies the token that the
        // re-login must then store, as checked below.
        Replacements.facebook.expire("fb-token-anna");
        System.setProperty("veldalin.facebook_token", "fb-token-anna-2");
        space.findViewById(R.id.titlebar_refresh).performClick();
        // The refresh shows the expired-token message in the list, and accepting the dialog opens
        // a new screen.
        waitForText(wall, wall.getString(R.string.facebook_expired_token_message));
        ok();
        Activity welcome = Host.next(wall);
        // The re-login is finished only when its progress dialog closes, so the stored token is
        // read after that.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("fb-token-anna-2", AccountManager.getAccount("4#100001").getToken());
        assertTrue(Host.texts(welcome).contains("Anna Berg"));
    }

    @Test
    public void postFromTheListTakesComments() throws Exception {
        final ListActivity post = openPost();
        ((EditText) post.findViewById(R.id.edit_comment)).setText("Two for me, please.");
        post.findViewById(R.id.btn_comment).performClick();
        // The post screen starts with 3 rows. A new comment makes 4, and deleting a comment
        // returns it to 3.
        Host.waitFor(() -> post.getListView().getCount() == 4);
        assertNotNull(row(post, "Two for me, please."));
        assertTrue(graph("100001_5001/comments", "fb-token-anna", null).toString().contains("Two for me, please."));

        contextMenu(post, "Already on the shelf.", "Like");
        // The like is checked against the comment's own likes path.
        Host.waitFor(() -> likers("100001_5001_7002").contains("100001"));
        contextMenu(post, "Already on the shelf.", "Delete");
        Host.waitFor(() -> post.getListView().getCount() == 3);
        assertFalse(graph("100001_5001/comments", "fb-token-anna", null).toString().contains("Already on the shelf."));
    }

    @Test
    public void postLikedShowsItsLikersAndIsDeleted() throws Exception {
        ListActivity post = openPost();
        post.findViewById(R.id.titlebar_like).performClick();
        waitForToast(R.string.add_like);
        assertTrue(likers("100001_5001").contains("100001"));
        // After the like, the post header must show 3 likes. Its count view, in the first child
        // row, opens the list of likers.
        waitForText(post, "3 likes");
        post.getListView().getChildAt(0).findViewById(R.id.update_likes_count).performClick();
        Activity likers = Host.next(post);
        waitForText(likers, "Cleo Dunn");
        assertTrue(Host.texts(likers).containsAll(Arrays.asList("Anna Berg", "Ben Carter")));

        // Deleting from the options menu needs confirmation and must finish the post screen once
        // the post is gone.
        shadowOf(post).clickMenuItem(R.id.opt_delete);
        ok();
        waitForToast(R.string.remove_buzz);
        assertNull(graph("100001_5001", "fb-token-anna", null));
        assertTrue(post.isFinishing());
    }

    @Test
    public void postFromAFacebookLinkShowsItsArticle() throws Exception {
        Host.signInFacebook();
        // A Facebook post URL opens that post directly, and its article must show its title and
        // domain on separate lines.
        Activity post = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ben.carter/posts/5003")));
        waitForText(post, "Good read on sourdough starters.");
        assertTrue(Host.texts(post).toString(), Host.texts(post).contains("Sourdough starters\nexample.com"));

        // The article grid sits inside the list's empty view, and tapping its first item starts a
        // view intent for the article URL.
        GridView articles = (GridView) post.findViewById(android.R.id.empty).findViewById(R.id.update_articles);
        articles.performItemClick(articles.getChildAt(0), 0, 0);
        assertEquals("http://example.com/sourdough", shadowOf(post).getNextStartedActivity().getDataString());

        Activity link = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ben.carter")));
        // A profile link opens an activity that in turn starts the profile, so the text is awaited
        // on that next activity.
        waitForText(Host.next(link), "Oslo, Norway");
        // pages not listed before, by user name and by number
        Activity page = Host.next(Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/riversidejazz"))));
        waitForText(page, "Live jazz every Friday.");
        assertTrue(Host.texts(page).toString(), Host.texts(page).containsAll(Arrays.asList("Riverside Jazz Club", "Musician/band")));
        page = Host.next(Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/profile.php?id=200001"))));
        waitForText(page, "Sourdough by the harbour.");
        assertTrue(Host.texts(page).toString(), Host.texts(page).containsAll(Arrays.asList("Harbour Bakery", "Food/beverages")));
    }

    @Test
    public void friendsOpenAProfileWithTheWallPostDialog() throws Exception {
        // Tab 1 lists friends, and tapping one opens that friend's profile.
        ListActivity friends = (ListActivity) open(1);
        waitForText(friends, "Cleo Dunn");
        tap(friends, "Ben Carter");
        Activity profile = Host.next(friends);
        waitForText(profile, "Ben Carter");
        assertTrue(Host.texts(profile).contains("Oslo, Norway"));

        profile.findViewById(R.id.titlebar_compose).performClick();
        // The compose button on a profile opens a WebDialog for the wall post.
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);

        // on Ben's wall, the likes shown are Anna's own
        contextMenu(friends, "Ben Carter", "View wall");
        ListActivity wall = (ListActivity) Host.next(friends);
        waitForText(wall, "Good read on sourdough starters.");
        contextMenu(wall, "Good read on sourdough starters.", "Unlike");
        waitForToast(R.string.remove_like);
    }

    @Test
    public void pagesLikedAndOwnOpenAPageProfile() throws Exception {
        // Tab 2 lists pages, and tapping one opens that page's profile.
        ListActivity pages = (ListActivity) open(2);
        waitForText(pages, "Harbour Bakery");
        tap(pages, "Riverside Jazz Club");
        Activity profile = Host.next(pages);
        waitForText(profile, "Live jazz every Friday.");
    }
}
