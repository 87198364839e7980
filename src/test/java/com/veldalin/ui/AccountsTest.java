/*
 * Walks the account screens end to end under Robolectric, with the framework's real tab code in
 * place of Robolectric's tab shadows. The tests cover the splash notice, Twitter browser sign-in,
 * Facebook sign-in with a page account, opening an account into its tab space, making an account
 * the default, deleting accounts, the title bar, the terms dialog, the tutorial and the rate
 * prompt. Each test signs in through Host helpers against the local replacements, then works the
 * UI with clicks and context-menu items, waiting with Host.waitFor until a condition holds. Two
 * helpers read the tab classes and the provider's row counts.
 */
package com.veldalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.veldalin.Host;
import com.veldalin.R;
import com.veldalin.RealTabs;
import com.veldalin.core.AccountManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.facebook.FacebookFeed;
import com.veldalin.ui.facebook.FacebookPages;
import com.veldalin.ui.facebook.FacebookPeople;
import com.veldalin.ui.facebook.FacebookProfile;
import com.veldalin.ui.twitter.Messages;
import com.veldalin.ui.twitter.Profile;
import com.veldalin.ui.twitter.SearchSpace;
import com.veldalin.ui.twitter.Timeline;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Replacements;

/**
 * With the RealTabs shadows each tab's activity really starts, which tabs() and
 * getCurrentActivity() depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.RealTabActivity.class, RealTabs.RealActivityGroup.class, RealTabs.RealTabHost.class,
        RealTabs.RealTabSpec.class, RealTabs.NoSandbox.class})
public class AccountsTest {

    @Rule
    public final TestRule host = Host.app();

    @Before
    public void setUp() throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void splashShowsTheIntroAndTheRemovedAccountsNoticeOnce() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored removed_proxy_accounts value makes the splash show a notice; OK clears the key,
        // so the second launch shows nothing and starts no further activity.
        prefs.edit().putString("removed_proxy_accounts", "@olduser").commit();
        Activity splash = Host.next(Host.start(Host.launcherIntent()));
        // On this first run the splash both starts the intro and shows the notice.
        assertEquals(HSIntroActivity.class, Host.next(splash).getClass());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.btn_ok), notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(notice.isShowing());
        assertNull(prefs.getString("removed_proxy_accounts", null));

        Activity again = Host.next(Host.start(Host.launcherIntent()));
        assertEquals(Splash.class, again.getClass());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void addTwitterAccountThroughBrowserSignIn() throws Exception {
        Activity welcome = Host.signInTwitter();

        assertEquals(Welcome.class, welcome.getClass());
        assertTrue(Host.texts(welcome).toString(), Host.texts(welcome).contains("@alice"));
        // The replacement issued exactly one token, and it is the one stored for account 0#101.
        assertEquals(Replacements.twitter.issuedTokens(), Arrays.asList(AccountManager.getAccount("0#101").getToken()));
        assertEquals("https://api.twitter.com/1.1", AccountManager.getAccount("0#101").getRestApi());
    }

    @Test
    public void addAndDeleteFacebookAccountWithItsPages() throws Exception {
        final ListActivity welcome = (ListActivity) Host.signInFacebook();

        assertEquals(Welcome.class, welcome.getClass());
        assertTrue(Host.texts(welcome).toString(), Host.texts(welcome).contains("Anna Berg"));
        // Signing in stores the personal account as type 4 and the page as a separate type 5
        // account with its own page token.
        assertEquals(4, AccountManager.getAccount("4#100001").getServiceType());
        assertEquals(5, AccountManager.getAccount("5#200001").getServiceType());
        assertEquals("fb-page-token-harbour", AccountManager.getAccount("5#200001").getToken());

        // Deleting the personal account and confirming also removes the page account: the accounts
        // table ends empty and Welcome finishes.
        Host.contextItem(welcome, 0, R.id.context_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> welcome.isFinishing());
        assertEquals(0, count(DB.Accounts.URI));
    }

    @Test
    public void openTwitterAccountIntoSpace() throws Exception {
        TabActivity space = (TabActivity) Host.openSpace(Host.signInTwitter(), 0);

        assertTrue(Host.texts(space).contains("@alice"));
        // There are four tabs: two timelines, messages and profile; tab 2's intent asks for
        // timeline type 1, which sets it apart from the first.
        assertEquals(Arrays.asList(Timeline.class, Timeline.class, Messages.class, Profile.class), tabs(space));
        assertEquals(1, space.getLocalActivityManager().getActivity("space_tab_2").getIntent()
                .getIntExtra("ui.twitter.timeline.type", -1));
    }

    @Test
    public void openFacebookAccountIntoSpace() throws Exception {
        TabActivity space = (TabActivity) Host.openSpace(Host.signInFacebook(), 0);

        assertTrue(Host.texts(space).contains("Anna Berg"));
        // A Facebook space hides the title bar's search button, and tab 4 reuses FacebookFeed with
        // feed type 1.
        assertEquals(View.GONE, space.findViewById(R.id.titlebar_search).getVisibility());
        assertEquals(Arrays.asList(FacebookFeed.class, FacebookPeople.class, FacebookPages.class, FacebookFeed.class), tabs(space));
        assertEquals(1, space.getLocalActivityManager().getActivity("space_tab_4").getIntent()
                .getIntExtra("ui.facebook.feed.type", -1));
    }

    @Test
    public void madeDefaultAccountOpensAtLaunch() throws Exception {
        ListActivity welcome = (ListActivity) Host.signInTwitter();
        // Add account opens a chooser; choosing item 0 leads to the Facebook sign-in, after which
        // the list holds two accounts, with the Facebook one in row 1.
        welcome.findViewById(R.id.titlebar_add_account).performClick();
        Host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.waitFor(() -> welcome.getListAdapter().getCount() == 2);
        // Row 0 still opens the Twitter profile after the add, so the earlier account keeps its
        // place.
        Host.contextItem(welcome, 0, R.id.context_profile);
        assertEquals(Profile.class, Host.next(welcome).getClass());

        Host.contextItem(welcome, 1, R.id.context_make_default);

        assertEquals("Anna Berg " + welcome.getString(R.string.account_toast_make_default), ShadowToast.getTextOfLatestToast());
        // A fresh launch now skips Welcome and lands straight in the default account's Space.
        Activity launched = Host.launch();
        assertEquals(Space.class, launched.getClass());
        assertTrue(Host.texts(launched).contains("Anna Berg"));
    }

    @Test
    public void deleteLastAccountCleansUpAndOpensSplash() throws Exception {
        ListActivity welcome = (ListActivity) Host.signInTwitter();
        TabActivity space = (TabActivity) Host.openSpace(welcome, 0);
        // Waiting until timeline rows exist means the zero counts below really show the cleanup.
        Host.waitFor(() -> count(DB.Twitter.Timelines.URI) > 0);
        // The logo leads from the space back to the accounts list, where the only account is
        // deleted.
        space.findViewById(R.id.titlebar_logo).performClick();
        ListActivity list = (ListActivity) Host.next(space);

        Host.contextItem(list, 0, R.id.context_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Host.waitFor(() -> list.isFinishing());
        // With no account left, the list finishes and Splash follows, and accounts, timelines and
        // tweets are all empty.
        assertEquals(Splash.class, Host.next(list).getClass());
        assertEquals(0, count(DB.Accounts.URI));
        assertEquals(0, count(DB.Twitter.Timelines.URI));
        assertEquals(0, count(DB.Twitter.Tweets.URI));
    }

    @Test
    public void composeAsAccountAndViewItsProfile() throws Exception {
        ListActivity welcome = (ListActivity) Host.signInTwitter();

        Host.contextItem(welcome, 0, R.id.context_compose);
        assertEquals(Composer.class, Host.next(welcome).getClass());

        Host.contextItem(welcome, 0, R.id.context_profile);
        Activity profile = Host.next(welcome);
        assertEquals(Profile.class, profile.getClass());
        Host.waitFor(() -> Host.texts(profile).contains("Alice Moreau"));
    }

    @Test
    public void viewFacebookAccountProfile() throws Exception {
        ListActivity welcome = (ListActivity) Host.signInFacebook();

        Host.contextItem(welcome, 0, R.id.context_profile);

        Activity profile = Host.next(welcome);
        assertEquals(FacebookProfile.class, profile.getClass());
        Host.waitFor(() -> Host.texts(profile).contains("Anna Berg"));
    }

    @Test
    public void spaceTitleBar() throws Exception {
        TabActivity space = (TabActivity) Host.openSpace(Host.signInTwitter(), 0);
        // The post reaches the replacement after the space has loaded, so only the refresh below
        // can bring it in.
        Replacements.twitter.post("bruno", "Fresh from the title bar");

        ListActivity home = (ListActivity) space.getCurrentActivity();
        int before = home.getListAdapter().getCount();

        // Refresh grows the home list; the spring button is then clicked, and the new text must
        // show on screen.
        space.findViewById(R.id.titlebar_refresh).performClick();
        Host.waitFor(() -> home.getListAdapter().getCount() > before);
        space.findViewById(R.id.titlebar_spring).performClick();
        Host.waitFor(() -> Host.texts(space).contains("Fresh from the title bar"));

        space.findViewById(R.id.titlebar_compose).performClick();
        assertEquals(Composer.class, Host.next(space).getClass());
        space.findViewById(R.id.titlebar_search).performClick();
        assertEquals(SearchSpace.class, Host.next(space).getClass());
        // Compose, search and logo each start a new activity from the space, read with Host.next
        // after each click.
        space.findViewById(R.id.titlebar_logo).performClick();
        assertEquals(Welcome.class, Host.next(space).getClass());
    }

    @Test
    public void termsMustBeAgreedOnce() throws Exception {
        ListActivity welcome = (ListActivity) Host.signInTwitter();
        Activity space = Host.openSpace(welcome, 0);
        // The first space shows the terms; declining finishes it, accepting on the next launch
        // keeps it open, and the third launch shows no terms.
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(space).contains(space.getString(R.string.tos_body)));

        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(space.isFinishing());

        Activity again = Host.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(again.isFinishing());
        Activity third = Host.launch();
        assertFalse(Host.texts(third).contains(space.getString(R.string.tos_body)));
    }

    @Test
    public void tutorialShowsOnFirstSpaceOnly() throws Exception {
        Activity space = Host.openSpace(Host.signInTwitter(), 0);
        // Only the first space lacks a view with id stub; on the next launch it is present but
        // GONE, which is how the test tells that the tutorial showed once.
        assertNull(space.findViewById(R.id.stub));

        Activity again = Host.launch();
        assertEquals(Space.class, again.getClass());
        assertEquals(View.GONE, again.findViewById(R.id.stub).getVisibility());
    }

    @Test
    public void rateMePromptFromTheSecondDay() throws Exception {
        Activity space = Host.openSpace(Host.signInTwitter(), 0);
        // The terms are accepted first; then first_time moves back two days (2 × 24 × 60 × 60 ×
        // 1000 = 172,800,000 ms), so the next launch counts as a later day.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(space);
        long firstTime = Long.parseLong(prefs.getString("first_time", null));
        prefs.edit().putString("first_time", String.valueOf(firstTime - 2L * 24 * 60 * 60 * 1000)).commit();

        Activity again = Host.launch();
        assertTrue(Host.texts(again).contains(again.getString(R.string.rate_me_description)));
        // Rate opens the market page for the app's package and stores rate_me as "0".
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rate_button_rate).performClick();

        assertEquals("market://details?id=com.veldalin", shadowOf(again).getNextStartedActivity().getDataString());
        assertEquals("0", prefs.getString("rate_me", null));
    }

    /** The classes of the activities in the tab screen's tabs, showing each tab as a user does. */
    private static List<Class<?>> tabs(TabActivity space) {
        // Clicking each tab and idling starts its activity, so getCurrentActivity returns that
        // tab's; at the end tab 0 is selected again so the space is left as found.
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (int i = 0; i < space.getTabWidget().getTabCount(); i++) {
            space.getTabWidget().getChildTabViewAt(i).performClick();
            Host.idle();
            classes.add(space.getCurrentActivity().getClass());
        }
        space.getTabWidget().getChildTabViewAt(0).performClick();
        return classes;
    }


    // Counts rows by querying only _id through the provider's resolver; every URI passed here is
    // expected to return a cursor.
    private static int count(android.net.Uri uri) {
        android.database.Cursor c = DbProvider.contentResolver.query(uri, new String[] {"_id"}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
