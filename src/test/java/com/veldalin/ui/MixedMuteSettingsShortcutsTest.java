/*
 * Drives mixed Twitter and Facebook columns, the mute list, the settings screen and launcher
 * shortcuts through their screens, against the Replacements stubs. A test signs in to Twitter and
 * adds Facebook from the add-account dialog. For mixed columns, mixedAccount installs a fake pro
 * package, reopens the accounts screen, and builds a common-columns account from every row of the
 * selector. The list helpers read rows through the adapter's getView for every position, so rows
 * off screen count too, and texts leaves out invisible views and empty texts.
 */
package com.veldalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.Host;
import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.facebook.FacebookProfile;
import com.veldalin.ui.twitter.Tweet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Replacements;

/** Mixed columns, mute, settings and launcher shortcuts, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
public class MixedMuteSettingsShortcutsTest {

    @Rule
    public final TestRule host = Host.app();

    @Test
    public void mixedColumnsOnlyWithProShowBothServicesAndMembers() throws Exception {
        final Welcome welcome = (Welcome) Host.signInTwitter();
        AlertDialog choose = addAccount(welcome);
        // Without the pro package, the add-account dialog offers only the two services.
        assertEquals("Facebook and Twitter only", 2, choose.getListView().getCount());
        shadowOf(choose).clickOnItem(0);
        Host.waitFor(() -> welcome.getListAdapter().getCount() == 2);

        // The mixed account is listed under both account names, joined with " & ".
        Activity space = open(mixedAccount(welcome), "@alice & Anna Berg");
        ListActivity timeline = (ListActivity) Host.tab(space, 0);
        shown(timeline, "Lunch by the river");
        shown(timeline, "Fresh rye loaves out of the oven this morning.");
        // Tab 1 lists the members, one from each service.
        List<String> members = Host.texts(Host.tab(space, 1));
        assertTrue(members.toString(), members.contains("@alice") && members.contains("Anna Berg"));
    }

    @Test
    @Config(qualifiers = "h470dp") // a phone's screen, so the list pages as it scrolls
    public void mixedTimelineLoadsOlderAndActsThroughEachService() throws Exception {
        // 25 extra tweets fill the first pages, so the older tweet can only appear once more pages
        // have loaded.
        for (int i = 0; i < 25; i++) {
            Replacements.twitter.post("bruno", "Note " + i);
        }
        Welcome accounts = mixedAccount(twitterAndFacebook());
        shadowOf(accounts).clickMenuItem(R.id.opt_settings);
        // Entry 0 of nb_tweets is chosen before the timeline opens. "Good morning Lyon" is then
        // expected to be missing until older pages load.
        choose((PreferenceActivity) Host.next(accounts), "nb_tweets", 0);
        final ListActivity timeline = (ListActivity) Host.tab(open(accounts, "@alice & Anna Berg"), 0);
        shown(timeline, "Note 24");
        assertFalse(rows(timeline).toString().contains("Good morning Lyon"));
        ListView list = timeline.getListView();
        // At most six pages are loaded, and loading stops early once the list has no footer.
        // Selecting the second-to-last row asks for more, and the wait runs the main looper 50 ms
        // at a time until the row count changes.
        for (int n = 0; n < 6 && list.getFooterViewsCount() > 0; n++) {
            final int count = list.getCount();
            list.setSelection(count - 2);
            Host.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return timeline.getListView().getCount() != count;
            });
        }
        shown(timeline, "Good morning Lyon");

        tap(timeline, "Sunset at the harbour");
        // Tapping a Twitter row starts the Tweet screen for that status id.
        Intent tweet = shadowOf(timeline).getNextStartedActivity();
        assertEquals(Tweet.class.getName(), tweet.getComponent().getClassName());
        assertEquals(2005L, tweet.getLongExtra("ui.twitter.tweet.message_id", 0));
        Host.contextItem(timeline, row(timeline, "Sunset at the harbour"), R.id.context_favorite);
        // The favourite is recorded in the Twitter stub for user 101, and the like in the Facebook
        // stub for 100001. Each action goes to the service the row came from.
        Host.waitFor(() -> Replacements.twitter.tweet(2005).favoritedBy.contains(101L));
        Host.contextItem(timeline, row(timeline, "Weekend by the fjord."), R.id.context_like);
        Host.waitFor(() -> Replacements.facebook.likes("100003_5005").contains("100001"));
        Host.contextItem(timeline, row(timeline, "Good read on sourdough starters."), R.id.context_mute_fb_user);
        // Muting the Facebook author removes every row that shows Ben Carter.
        Host.waitFor(() -> !rows(timeline).toString().contains("Ben Carter"));
    }

    @Test
    public void muteListAddsAndDeletesAndTimelinesDropWhatIsMuted() throws Exception {
        ListActivity welcome = (ListActivity) Host.signInTwitter();
        Activity space = open(welcome, "@alice");
        ListActivity timeline = shown((ListActivity) Host.tab(space, 0), "Sunset at the harbour, last night");
        shadowOf(timeline).clickMenuItem(R.id.opt_mute);
        final FragmentActivity mute = (FragmentActivity) Host.next(timeline);
        final TextView edit = (TextView) mute.findViewById(R.id.edit_add);
        // Each entry is added by the button. The wait needs the field cleared and the entry listed
        // before the next one is typed.
        for (String entry : new String[] {"@bruno", "lunch"}) {
            edit.setText(entry);
            mute.findViewById(R.id.btn_add).performClick();
            Host.waitFor(() -> edit.length() == 0 && Host.texts(mute).contains(entry));
        }
        // Each entry is listed with its kind: User for the handle and Keyword for the word.
        Host.waitFor(() -> Host.texts(mute).containsAll(Arrays.asList("@bruno", "User", "lunch", "Keyword")));

        // The timeline is fetched anew through Host.tab. Both the muted user's tweet and the
        // keyword's tweet must be gone.
        String muted = rows(shown((ListActivity) Host.tab(space, 0), "Weather: sunny all week")).toString();
        assertFalse(muted, muted.contains("Sunset at the harbour") || muted.contains("Lunch by the river"));

        // The mute list lives in the fragment at R.id.placeholder. Only its laid-out rows are
        // searched for @bruno.
        ListView list = ((ListFragment) mute.getSupportFragmentManager().findFragmentById(R.id.placeholder)).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("@bruno")) {
                list.getChildAt(i).findViewById(R.id.mute_btn_delete).performClick();
            }
        }
        Host.waitFor(() -> !Host.texts(mute).contains("@bruno") && Host.texts(mute).contains("lunch"));
        // After @bruno is deleted, his tweet shows on the timeline again, while the keyword
        // "lunch" stays muted.
        shown((ListActivity) Host.tab(space, 0), "Sunset at the harbour, last night");
    }

    @Test
    public void settingsListenersTakeEffect() throws Exception {
        ListActivity timeline = (ListActivity) Host.tab(open(twitterAndFacebook(), "@alice"), 0);
        shown(timeline, "Lunch by the river");
        shadowOf(timeline).clickMenuItem(R.id.opt_settings);
        final PreferenceActivity settings = (PreferenceActivity) Host.next(timeline);

        // The notifications alarm is found by its intent action: switching it on schedules an
        // interval of one hour.
        click(settings, "bkg_notifications");
        assertEquals(60 * 60 * 1000L, notificationsAlarm().interval);
        // Entry 0 of refresh_time changes the interval to 5 minutes (300,000 ms). Switching
        // notifications off cancels the alarm, so none is found.
        choose(settings, "refresh_time", 0);
        assertEquals(5 * 60 * 1000L, notificationsAlarm().interval);
        click(settings, "bkg_notifications");
        assertNull(notificationsAlarm());

        Replacements.twitter.user("alice").geoEnabled = false;
        // With geotagging off on the account, the preference shows a dialog that opens the geo
        // settings page. Once geotagging is on, a second click checks the box.
        click(settings, "geotagging");
        Host.waitFor(() -> Host.texts(settings).contains(settings.getString(R.string.geotagging_dialog_title)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("https://twitter.com/account/settings/geo", shadowOf(settings).getNextStartedActivity().getDataString());
        Replacements.twitter.user("alice").geoEnabled = true;
        click(settings, "geotagging");
        Host.waitFor(() -> ((CheckBoxPreference) settings.findPreference("geotagging")).isChecked());

        assertTrue(settings.findPreference("bitly_user").isEnabled());
        // Entry 2 of shorturl_service disables bitly_apikey, while youtube_user stays disabled.
        // Entry 2 of video_service then enables youtube_pasw.
        choose(settings, "shorturl_service", 2);
        assertFalse(settings.findPreference("bitly_apikey").isEnabled());
        assertFalse(settings.findPreference("youtube_user").isEnabled());
        choose(settings, "video_service", 2);
        assertTrue(settings.findPreference("youtube_pasw").isEnabled());

        click(settings, "default_account");
        // Item 1 of the account dialog makes Anna Berg the default account. Its id is stored as
        // "4#100001", and a toast names her.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("4#100001", AccountManager.getDefaultAccountId());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Anna Berg"));

        // The started services are cleared first, so the next started service must come from this
        // click.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        click(settings, "autoscroll_messages");
        assertEquals("com.veldalin.ui.widget.FORCE_UPDATE_ALL",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        assertTrue(DbProvider.getRowsCount("tweets", null, null) > 0);
        // Clear needs the dialog's confirmation. The wait holds until the tweets table is empty.
        click(settings, "clear");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> DbProvider.getRowsCount("tweets", null, null) == 0);
    }

    @Test
    public void shortcutsOfEachKindOpenTheirScreen() throws Exception {
        twitterAndFacebook();
        // The account shortcut asks two things, one dialog after the other: item 0 picks the
        // account and item 1 the tab. The space it opens therefore starts on tab 1.
        Activity creator = shortcutEntry("Veldalin account");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TabActivity space = (TabActivity) Host.start(shortcut(creator));
        assertEquals(1, space.getTabHost().getCurrentTab());
        shown((ListActivity) Host.tab(space, 1), "@alice are we still on for lunch?");

        assertEquals(Composer.class, Host.start(shortcut(shortcutEntry("Veldalin compose"))).getClass());

        creator = shortcutEntry("Twitter list");
        // The list and search entries load their items before these show in their dialog, so
        // pickFromList waits for them.
        pickFromList(creator, "@alice/friends");
        shown((ListActivity) Host.start(shortcut(creator)), "Risotto tonight. Recipe: http://food.example.com/risotto #android cooks too");

        creator = shortcutEntry("Twitter search");
        pickFromList(creator, "#android");
        shown((ListActivity) Host.start(shortcut(creator)), "Trying a new Twitter client on my phone #android");

        creator = shortcutEntry("Facebook page");
        pickFromList(creator, "Harbour Bakery");
        // The page entry shows a further dialog after the page is picked, and its item 0 is
        // chosen. The shortcut then opens FacebookProfile.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final Activity page = Host.start(shortcut(creator));
        assertEquals(FacebookProfile.class, page.getClass());
        Host.waitFor(() -> Host.texts(page).contains("Sourdough by the harbour."));
    }

    // ---- the user's steps

    private static Welcome twitterAndFacebook() throws Exception {
        final Welcome welcome = (Welcome) Host.signInTwitter();
        // Item 0 of the add-account dialog adds the Facebook account. The list reaches two rows
        // only after that work completes.
        shadowOf(addAccount(welcome)).clickOnItem(0);
        Host.waitFor(() -> welcome.getListAdapter().getCount() == 2);
        return welcome;
    }

    private static AlertDialog addAccount(Welcome welcome) {
        welcome.findViewById(R.id.titlebar_add_account).performClick();
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * With Veldalin Pro installed, the accounts screen (opened anew) offers common columns; both
     * accounts are picked in the selector. Returns the accounts screen listing the new account.
     */
    private static Welcome mixedAccount(Welcome welcome) throws Exception {
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.veldalin.pro";
        // The package manager only has to know the pro package. The accounts screen is then
        // started anew with the show action, so it reads the package list again.
        shadowOf(welcome.getPackageManager()).installPackage(pro);
        final Welcome accounts = (Welcome) Host.start(new Intent(welcome, Welcome.class).setAction("com.veldalin.ui.welcome.show"));
        AlertDialog choose = addAccount(accounts);
        // Entry 2 of the add-account dialog must read "Common columns". That entry exists only
        // with the pro package installed.
        assertEquals("Common columns", texts(choose.getListView().getAdapter().getView(2, null, choose.getListView())).get(0));
        shadowOf(choose).clickOnItem(2);
        Intent selectorIntent = shadowOf(accounts).getNextStartedActivityForResult().intent;
        Activity selector = Host.start(selectorIntent);
        ListView list = ((ListActivity) selector).getListView();
        // Clicking every row selects all accounts in the selector.
        for (int i = 0; i < list.getCount(); i++) {
            shadowOf(list).performItemClick(i);
        }
        selector.findViewById(R.id.btn_ok).performClick();
        // The result is handed back directly, without pausing and resuming the accounts screen.
        // Host.idle then lets the screen add the new account.
        shadowOf(accounts).receiveResult(selectorIntent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        Host.idle();
        return accounts;
    }

    /** Taps the account on the accounts screen; returns the Space it opens. */
    private static Activity open(ListActivity accounts, String name) throws Exception {
        shadowOf(accounts.getListView()).performItemClick(row(accounts, name));
        return Host.next(accounts);
    }

    /** What a launcher does with an entry of its "add shortcut" list: starts it for its result. */
    private static Activity shortcutEntry(String label) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Entries are matched by the label the package manager loads for each
        // ACTION_CREATE_SHORTCUT activity. The entry is built as Shortcut, with the matched
        // component set in its intent.
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0)) {
            if (label.contentEquals(info.loadLabel(pm))) {
                Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT)
                        .setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                Activity entry = Robolectric.buildActivity(Shortcut.class, intent).setup().get();
                Host.idle();
                return entry;
            }
        }
        throw new AssertionError("no shortcut entry " + label);
    }

    /** Waits for the entry's list dialog to show the item, and picks it. */
    private static void pickFromList(final Activity creator, final String item) throws Exception {
        Host.waitFor(() -> Host.texts(creator).contains(item));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        int i = 0;
        // Rows are read through the dialog adapter's getView, one position at a time, until one
        // shows the item.
        while (!texts(list.getAdapter().getView(i, null, list)).contains(item)) {
            i++;
        }
        shadowOf(dialog).clickOnItem(i);
        Host.idle();
    }

    /** The shortcut the entry hands the launcher: the intent the home screen icon starts. */
    private static Intent shortcut(final Activity creator) throws Exception {
        // The entry finishes after its choices. It must return RESULT_OK, and the intent for the
        // home screen icon travels in EXTRA_SHORTCUT_INTENT.
        Host.waitFor(() -> creator.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        return shadowOf(creator).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    private static ScheduledAlarm notificationsAlarm() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Returns null when no alarm carries the notification service action; the settings test
        // uses that to see the alarm cancelled.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("com.veldalin.core.intent.action.START_NOTIFICATION_SERVICE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Taps the preference's row on the settings screen. */
    private static void click(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row's view comes from the adapter's getView, and the position is passed as
                // both position and id. Clicking like this goes through the PreferenceActivity
                // list, as a tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps the list preference and picks its entry. */
    private static void choose(PreferenceActivity settings, String key, int entry) {
        click(settings, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        Host.idle();
    }

    // ---- what the lists show

    /** Waits until a row of the list shows the text; returns the list's screen. */
    private static ListActivity shown(final ListActivity screen, final String text) throws Exception {
        // Returns the screen, so a call can wait and then pass the list on.
        Host.waitFor(() -> rows(screen).toString().contains(text));
        return screen;
    }

    /** The texts of every row, as the user sees them scrolling through the list. */
    private static List<List<String>> rows(ListActivity screen) {
        ListView list = screen.getListView();
        List<List<String>> rows = new ArrayList<List<String>>();
        // Every adapter position is read through getView, not only the rows on screen.
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static int row(ListActivity screen, String text) {
        List<List<String>> rows = rows(screen);
        // Returns the first position with any text containing the given text, and fails with an
        // AssertionError when no row has one.
        for (int i = 0; i < rows.size(); i++) {
            for (String shown : rows.get(i)) {
                if (shown.contains(text)) {
                    return i;
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    /** Scrolls to the row showing the text and taps it (the list moves its cursor there). */
    private static void tap(ListActivity screen, String text) {
        int position = row(screen, text);
        // Selecting the row first scrolls the list to it, so the click reaches a row that is laid
        // out.
        screen.getListView().setSelection(position);
        Host.idle();
        shadowOf(screen.getListView()).performItemClick(position);
        Host.idle();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // An invisible view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
