/*
 * Robolectric tests of profiles, people lists and direct messages, run against the stubbed Twitter
 * state in Replacements. Each test signs in, opens the Space and walks its tabs and buttons: tab 3
 * is alice's own profile and tab 2 her direct messages. After the UI acts, the tests check the
 * stub's users, lists and messages. The private helpers wrap the recurring steps: waiting for a
 * text with a readable failure, confirming the latest dialog and opening a profile from a
 * twitter.com link. Another helper finds a user through the following list.
 */
package com.veldalin.ui.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.veldalin.Host;
import com.veldalin.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;

import stubs.Replacements;
import stubs.twitter.TwitterState;

/** Profiles, people lists and direct messages, from the launcher's Space onwards. */
@RunWith(RobolectricTestRunner.class)
public class PeopleAndMessagesTest {

    @Rule
    public final TestRule host = Host.app();

    @Test
    public void ownProfileOpensTweetsFavouritesListsAndFollowers() throws Exception {
        // Tab 3 of the Space is alice's own profile; her bio shows once it has loaded.
        Activity profile = shown(Host.tab(openSpace(), 3), "Maps, bikes and bread.");
        assertTrue(Host.texts(profile).containsAll(Arrays.asList("Alice Moreau", "Lyon", "http://alice.example.com")));

        // (retweets_button: ListsSearchRetweetsTest.retweetsOfMeFromOwnProfile)
        int[] buttons = {R.id.tweets_button, R.id.favourites_button, R.id.lists_button};
        // Each text is what the screen opened by the button at the same index shows; the two
        // arrays must stay in step.
        String[] shows = {"Lunch by the river", "Weather: sunny all week #lyon http://news.example.com/weather", "@alice/friends"};
        for (int i = 0; i < buttons.length; i++) {
            profile.findViewById(buttons[i]).performClick();
            Activity opened = Host.next(profile);
            // Screens opened as a TabActivity are checked on their first tab, the rest directly.
            shown(opened instanceof TabActivity ? Host.tab(opened, 0) : opened, shows[i]);
        }
        profile.findViewById(R.id.followers_button).performClick();
        ListActivity followers = shown((ListActivity) Host.next(profile), "@dmitri");
        // Three rows means the followers list has exactly alice's three followers in the stub.
        assertEquals(3, followers.getListAdapter().getCount());
    }

    @Test
    public void changeOwnAvatarFromGalleryPicture() throws Exception {
        // The picker path needs external storage mounted; without it the avatar flow would not
        // start the pick.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity profile = shown(Host.tab(openSpace(), 3), "Alice Moreau");
        profile.findViewById(R.id.profile_preview).performClick();
        // The first item of the preview's dialog starts the gallery pick, which the shadow records
        // as a started activity for result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // the gallery crops the picture into the file the app named
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        // The pick intent's EXTRA_OUTPUT names the file the app expects the cropped picture in, so
        // the test writes the bytes there before returning RESULT_OK.
        FileOutputStream out = new FileOutputStream(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        out.write(picture);
        out.close();
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent());

        Host.toast("Profile picture changed");
        // The bytes the stub stores as alice's avatar must be exactly the four written above.
        assertArrayEquals(picture, Replacements.twitter.image(Replacements.twitter.user("alice").avatar));
    }

    @Test
    public void userProfileRepliesFollowBlockListAndSpam() throws Exception {
        // The profile has loaded once it shows "Follows you", which marks chiara as a follower of
        // alice.
        Activity chiara = userFromFollowing(openSpace(), "@chiara", "Follows you");
        chiara.findViewById(R.id.replies_button).performClick();
        shown(Host.next(chiara), "@chiara yes, 12:30 at the usual place");
        TwitterState.User alice = Replacements.twitter.user("alice");

        // Alice follows chiara (id 103) at the start, so the first tap unfollows and the button
        // then reads Follow; the second tap follows again.
        chiara.findViewById(R.id.follow_button).performClick();
        shown(chiara, "Follow");
        assertFalse(alice.following.contains(103L));
        chiara.findViewById(R.id.follow_button).performClick();
        shown(chiara, "Unfollow");
        assertTrue(alice.following.contains(103L));

        // Blocking and unblocking each ask first, so ok confirms, and the button label flips
        // between Unblock and Block.
        chiara.findViewById(R.id.block_button).performClick();
        ok();
        shown(chiara, "Unblock");
        assertTrue(alice.blocking.contains(103L));
        chiara.findViewById(R.id.block_button).performClick();
        ok();
        shown(chiara, "Block");
        assertFalse(alice.blocking.contains(103L));

        shadowOf(chiara).clickMenuItem(R.id.opt_add_to_list);
        shown(chiara, "@alice/later");
        // The add-to-list dialog lists alice's own lists; item 1 adds chiara to list 404.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.toast("Added to list");
        assertTrue(Replacements.twitter.list(404).members.contains(103L));

        // Reporting asks first; after ok the stub records chiara in alice's reportedSpam.
        chiara.findViewById(R.id.spam_button).performClick();
        ok();
        Host.toast("Reported for spam");
        assertTrue(alice.reportedSpam.contains(103L));
    }

    @Test
    public void userProfileFromALinkOverTurnsAndRefresh() throws Exception {
        Host.signInTwitter();
        // turned twice while its first load runs, the screen shows the user once the load ends
        ActivityController<Profile> dmitri;
        // The profile is built and turned twice while this thread holds the lock on
        // Replacements.class.
        synchronized (Replacements.class) {
            dmitri = profileFromLink("dmitri").recreate().recreate();
        }
        shown(dmitri.get(), "Dmitri Orlov");
        shown(dmitri.get(), "Follows you");

        // a name no one has: not found; once that is closed, refresh asks again; so do two turns
        ActivityController<Profile> nobody = profileFromLink("nobody");
        // After the dialog is cancelled, the refresh button must bring the same dialog back, and
        // two more turns must show it again.
        final AlertDialog notFound = notFound(nobody);
        notFound.cancel();
        nobody.get().findViewById(R.id.titlebar_refresh).performClick();
        Host.waitFor(notFound::isShowing);
        notFound(nobody.recreate().recreate());
    }

    @Test
    @Config(qualifiers = "h470dp") // a phone's screen, so the list pages as it scrolls
    public void retweetersAndFollowersPageByPage() throws Exception {
        Activity space = openSpace();
        ListActivity home = shown((ListActivity) Host.tab(space, 0), "Coffee first, photos later.");
        contextItem(home, "Coffee first, photos later.", R.id.context_view_retweeters);
        shown(Host.next(home), "@alice");

        Activity news = userFromFollowing(space, "@citynews", "21");
        news.findViewById(R.id.followers_button).performClick();
        final ListActivity readers = (ListActivity) Host.next(news);
        // The stub gives citynews 21 followers; the first load shows 20 rows of them.
        Host.waitFor(() -> readers.getListAdapter().getCount() == 20); // the first page of 21
        // Selecting the last loaded row pages in the rest; the footer goes once nothing more is
        // left, and the count is then all 21.
        readers.getListView().setSelection(19);
        Host.waitFor(() -> readers.getListView().getFooterViewsCount() == 0);
        assertEquals(21, readers.getListAdapter().getCount());
    }

    @Test
    public void readAndDeleteDirectMessagesAndConversations() throws Exception {
        final ListActivity inbox = shown((ListActivity) Host.tab(openSpace(), 2), "See you there");
        Host.waitFor(() -> inbox.getListView().getFooterViewsCount() == 0); // no older messages
        // Tapping a message in the inbox opens its whole conversation, from which a single message
        // is opened.
        Host.click(inbox, "See you there");
        ListActivity conversation = shown((ListActivity) Host.next(inbox), "Did you get the tickets?");
        Host.click(conversation, "Did you get the tickets?");
        Activity message = shown(Host.next(conversation), "@bruno");
        shadowOf(message).clickMenuItem(R.id.opt_delete);
        ok();
        // Deleting from the message screen closes it, so the wait is for it to finish.
        Host.waitFor(message::isFinishing);
        assertTrue(deletedForAlice("Did you get the tickets?"));

        contextItem(conversation, "Yes, two for Friday", R.id.context_delete);
        ok();
        Host.waitFor(() -> !Host.texts(conversation).contains("Yes, two for Friday"));
        assertTrue(deletedForAlice("Yes, two for Friday"));

        contextItem(inbox, "The recipe: http://food.example.com/risotto", R.id.context_delete);
        ok();
        Host.waitFor(() -> !Host.texts(inbox).contains("The recipe: http://food.example.com/risotto"));
        assertTrue(deletedForAlice("The recipe:"));
    }

    @Test
    public void olderDirectMessagesPageIn() throws Exception {
        // The message from chiara is sent before two hundred newer ones, so it can show only once
        // older messages are paged in.
        Replacements.twitter.send("chiara", "alice", "Older than the two hundred");
        for (int i = 0; i < 200; i++) {
            Replacements.twitter.send("bruno", "alice", "Note " + i);
        }
        shown((ListActivity) Host.tab(openSpace(), 2), "Older than the two hundred");
    }

    /** Whether the replacement's direct message starting with the text is deleted for alice. */
    private static boolean deletedForAlice(String start) {
        // Alice's deletion is her id, 101, in the message's deletedFor; findFirst().get() throws
        // NoSuchElementException if no message starts with the text.
        return Replacements.twitter.directMessages().stream().filter(m -> m.text.startsWith(start))
                .findFirst().get().deletedFor.contains(101L);
    }

    private static Activity openSpace() throws Exception {
        // Signs alice in and opens the Space of the account at index 0.
        return Host.openSpace(Host.signInTwitter(), 0);
    }

    /** Opens the own profile tab, its following list, and there the user's profile. */
    private static Activity userFromFollowing(Activity space, String user, String shows) throws Exception {
        Activity mine = shown(Host.tab(space, 3), "Alice Moreau");
        mine.findViewById(R.id.following_button).performClick();
        ListActivity following = shown((ListActivity) Host.next(mine), user);
        Host.click(following, user);
        return shown(Host.next(following), shows);
    }

    /** The profile's dialog that says the user is not found, once it shows. */
    private static AlertDialog notFound(ActivityController<Profile> profile) throws Exception {
        // The title comes from the profile's own resources; String.valueOf turns the shadow's
        // CharSequence title, even a null one, into a string for the comparison.
        final String title = profile.get().getString(R.string.profile_not_found_title);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The profile that a twitter.com link to the name opens. */
    private static ActivityController<Profile> profileFromLink(String name) throws Exception {
        Activity link = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + name)));
        // The link activity hands off to a Profile, which is rebuilt from the intent it started
        // and taken through create, start and resume.
        return Robolectric.buildActivity(Profile.class, shadowOf(link).getNextStartedActivity()).setup();
    }

    /**
     * Typed to the caller's screen type, so no cast is needed; on timeout it rethrows naming the
     * screen, the text and what it showed.
     */
    private static <T extends Activity> T shown(final T screen, final String text) throws Exception {
        try {
            Host.waitFor(() -> Host.texts(screen).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(screen + " lacks " + text + ": " + Host.texts(screen));
        }
        return screen;
    }

    /**
     * Confirms the latest dialog through its positive button.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void contextItem(ListActivity screen, String text, int itemId) {
        Host.contextItem(screen, Host.row(screen, text), itemId);
    }
}
