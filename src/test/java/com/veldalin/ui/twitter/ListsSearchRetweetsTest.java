/*
 * Robolectric tests that sign in to a Twitter account, open its Space and drive the list, search
 * and retweet screens through menu items, clicks and list rows. They then check both the text the
 * screens show and the stubbed Twitter state in Replacements. Each test reaches the Space through
 * openSpace and moves between screens with Host.next and Host.tab. The shown helper waits for a
 * text and, on timeout, rethrows with the screen's texts so a failure says what was on screen.
 */
package com.veldalin.ui.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.veldalin.Host;
import com.veldalin.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.Replacements;

/** Lists, search and retweets of a Twitter account, driven through the screens from the Space. */
@RunWith(RobolectricTestRunner.class)
public class ListsSearchRetweetsTest {

    /**
     * JUnit applies this rule around every test method; what it prepares is up to Host.app.
     */
    @Rule
    public final TestRule host = Host.app();

    @Test
    public void listsOpenFollowUnfollowDeleteAndMemberOf() throws Exception {
        Activity space = openSpace();
        shadowOf(Host.tab(space, 0)).clickMenuItem(R.id.opt_lists);
        Activity lists = Host.next(space);
        // The subscribed lists are tab 0 of the lists screen; shown hands the screen back cast to
        // ListActivity through its unchecked generic return.
        ListActivity subscribed = shown(Host.tab(lists, 0), "@alice/friends");

        Host.click(subscribed, "@bruno/lyon");
        ListActivity lyon = shown(Host.next(subscribed), "Trying a new Twitter client on my phone #android");
        // Alice starts out following list 402, so the first tap unfollows and the second follows
        // again; 101 is the user id these tests check for alice.
        shadowOf(lyon).clickMenuItem(R.id.opt_follow);
        Host.toast("You no longer follow this list");
        assertFalse(Replacements.twitter.list(402).subscribers.contains(101L));
        shadowOf(lyon).clickMenuItem(R.id.opt_follow);
        Host.toast("You follow this list now");
        assertTrue(Replacements.twitter.list(402).subscribers.contains(101L));

        // Deleting a list asks first, so the dialog's positive button confirms it before the toast
        // and the stub check.
        Host.contextItem(subscribed, Host.row(subscribed, "@alice/later"), R.id.context_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.toast("List deleted");
        assertNull(Replacements.twitter.list(404));

        // The member_of view switches the lists screen to its second tab, the lists alice is a
        // member of.
        lists.findViewById(R.id.member_of).performClick();
        shown(Host.tab(lists, 1), "@chiara/kitchen");
    }

    @Test
    public void searchSavedSearchesOlderResultsTrendsAndUsers() throws Exception {
        // Fifty-five tweets with one tag give the search more results than it loads at first, so
        // the scroll below has older results to fetch.
        for (int i = 1; i <= 55; i++) {
            Replacements.twitter.post("bruno", "#many " + i);
        }
        Activity space = openSpace();
        space.findViewById(R.id.titlebar_search).performClick();
        Activity search = Host.next(space);
        // Before any query, tab 0 of the search screen lists the saved searches, such as
        // from:citynews.
        ListActivity all = shown(Host.tab(search, 0), "from:citynews");
        // the keyboard's search key on the empty box searches nothing and leaves the button
        ((TextView) search.findViewById(R.id.search_query_edittext)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_button).getVisibility());

        Host.click(all, "#android");
        Activity android = shown(Host.next(all), "Trying a new Twitter client on my phone #android");
        shadowOf(android).clickMenuItem(R.id.opt_remove_search);
        Host.toast("Search removed");
        // The check passes only if the stub keeps no saved search with id 501 after the removal.
        assertTrue(Replacements.twitter.savedSearches().stream().noneMatch(s -> s.id == 501));

        ((TextView) search.findViewById(R.id.search_query_edittext)).setText("#many");
        search.findViewById(R.id.search_button).performClick();
        shown(all, "#many 55");
        // Selecting row 49 scrolls down through the loaded results; the wait passes only once the
        // count reaches the 55 tweets posted above.
        all.getListView().setSelection(49);
        Host.waitFor(() -> all.getListAdapter().getCount() == 55);
        shadowOf(search).clickMenuItem(R.id.opt_save_search);
        Host.toast("Search saved");
        assertTrue(Replacements.twitter.savedSearches().stream().anyMatch(s -> s.query.equals("#many")));

        // The trends radio switches the search screen to tab 1.
        search.findViewById(R.id.search_radio_tt).performClick();
        ListActivity trends = shown(Host.tab(search, 1), "Sunday opening");
        Host.click(trends, "#lyon");
        shown(Host.next(trends), "The city library opens on Sundays from April http://news.example.com/library #lyon");

        // Anna's account, added and opened meanwhile, is not the search screen's
        space.findViewById(R.id.titlebar_logo).performClick();
        final ListActivity accounts = (ListActivity) Host.next(space);
        accounts.findViewById(R.id.titlebar_add_account).performClick();
        // Letting the main looper run lets the add-account dialog show before getLatestAlertDialog
        // reads it.
        Host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Two rows prove the second account was added before its row is tapped.
        Host.waitFor(() -> accounts.getListAdapter().getCount() == 2);
        shadowOf(accounts.getListView()).performItemClick(Host.row(accounts, "Anna Berg"));

        // The users search still runs in the search screen opened for alice, after the other
        // account was opened.
        search.findViewById(R.id.search_radio_users).performClick();
        Activity users = Host.tab(search, 2);
        ((TextView) search.findViewById(R.id.search_query_edittext)).setText("chiara");
        search.findViewById(R.id.search_button).performClick();
        shown(users, "Chiara Valli");
    }

    @Test
    public void retweetsOfMeFromOwnProfile() throws Exception {
        final Activity profile = Host.tab(openSpace(), 3);
        // The retweets button gets its listener only once the profile has loaded, so a click
        // before that would do nothing.
        Host.waitFor(() -> profile.findViewById(R.id.retweets_button).hasOnClickListeners());
        profile.findViewById(R.id.retweets_button).performClick();
        shown(Host.next(profile), "Trying a new Twitter client on my phone #android");
    }

    /**
     * Signs in, taps the first row of the welcome list and returns the screen that tap starts.
     */
    private static Activity openSpace() throws Exception {
        ListActivity welcome = (ListActivity) Host.signInTwitter();
        shadowOf(welcome.getListView()).performItemClick(0);
        return Host.next(welcome);
    }

    /**
     * Waits until the screen shows the text and returns the screen as whatever type the caller
     * assigns it to; a wrong type fails with a ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T> T shown(final Activity screen, final String text) throws Exception {
        try {
            Host.waitFor(() -> Host.texts(screen).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(text + " not in " + Host.texts(screen));
        }
        return (T) screen;
    }
}
