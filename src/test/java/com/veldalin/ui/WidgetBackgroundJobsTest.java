/*
 * Robolectric tests drive the home-screen widget, the alarm-started services, the sign-up import,
 * the xAuth login and the crash handler, each on a fresh app set up by the Host rule. The app's
 * side effects are read back from platform shadows: armed alarms from ShadowAlarmManager, queued
 * service starts from the application shadow, and posted notifications from the notification
 * manager shadow. Robolectric does not run a started service by itself, so runService takes the
 * next queued service intent, checks its class and runs the service by hand. The alarm helper
 * finds an armed alarm by the action of its pending intent, and asynchronous work is awaited
 * through Host.waitFor with a condition.
 */
package com.veldalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldalin.Host;
import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.CleanupService;
import com.veldalin.core.NotifService;
import com.veldalin.ui.widget.Widget1;
import com.veldalin.ui.widget.WidgetService;
import com.veldalin.util.CustomExceptionHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubs.Replacements;

/** The home-screen widget, the background work, the Hootsuite import, LoginTwitter and the crash handler. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetBackgroundJobsTest {

    /**
     * These must equal the actions the app puts into its pending intents, because alarm() matches
     * on them exactly and returns null otherwise.
     */
    private static final String UPDATE_ALL = "com.veldalin.ui.widget.UPDATE_ALL";
    private static final String CLEANUP = "com.veldalin.core.intent.action.START_CLEANUP_SERVICE";
    private static final String NOTIFICATIONS = "com.veldalin.core.intent.action.START_NOTIFICATION_SERVICE";

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    @Rule
    public final TestRule host = Host.app();

    @Before
    public void setUp() throws Exception {
        // the device's "background data" setting, on by default on the devices of the code's era
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        // The shadow is kept in a field so that the helpers can list the alarms the app arms and
        // fire them.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void widgetShowsTheHomeTimelineOneTweetAtATime() throws Exception {
        // The widget and its configure screen work on the signed-in account, so sign-in has to
        // come first.
        Host.signInTwitter();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Registers a widget instance for the provider with its layout and returns the new widget
        // id, which every later lookup uses.
        int id = widgets.createWidget(Widget1.class, R.layout.widget1);
        // Starts the configure activity as a launcher would, reading its class from the provider
        // XML and passing the widget id as an extra.
        Host.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, configureActivity())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Configuring queues a start of WidgetService, and nothing runs it until this call.
        runService(WidgetService.class);
        View widget = widgets.getViewFor(id);
        // The counter reads position/total, and the timeline here has 14 tweets, so "1/14" shows
        // that the first load has finished.
        waitForText(widget, R.id.widget1_counter, "1/14");
        String first = text(widget, R.id.widget1_message);

        click(widget, R.id.widget1_next);
        assertEquals("2/14", text(widget, R.id.widget1_counter));
        assertFalse(first.equals(text(widget, R.id.widget1_message)));
        // From 2/14 the first previous goes to 1/14, and the second wraps round to the last tweet,
        // 14/14.
        click(widget, R.id.widget1_prev);
        click(widget, R.id.widget1_prev);
        assertEquals("14/14", text(widget, R.id.widget1_counter));
        String last = text(widget, R.id.widget1_message);
        // Tapping the tweet queues an activity, and starting it must show the same text the widget
        // showed.
        click(widget, R.id.widget1_tweet);
        assertTrue(Host.texts(Host.start(shadowOf(app).getNextStartedActivity())).contains(last));
        click(widget, R.id.widget1_compose);
        assertEquals(Composer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the hourly alarm brings the widget back to the service, which arms the next one
        ScheduledAlarm alarm = alarm(UPDATE_ALL);
        // The alarm must be more than 55 minutes ahead, which allows an hourly period with slack
        // for the time the test has already taken.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 55 * 60000);
        // Firing sends the pending intent, and idling lets the widget handle that broadcast and
        // queue its service.
        alarms.fireAlarm(alarm);
        Host.idle();
        // The service start caused by the alarm must carry the UPDATE_ALL action.
        assertEquals(UPDATE_ALL, runService(WidgetService.class).getAction());
        // Running the service must arm the next hourly alarm, and the check polls until an alarm
        // with that action is listed.
        waitForAlarm(UPDATE_ALL);
    }

    @Test
    public void alarmNotifiesNewMessagesOfTheDefaultAccountUntilCleared() throws Exception {
        Host.signInTwitter();
        // Turns on both background notifications and direct-message notifications for the default
        // account.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.bkg_notifications_key), true)
                .putBoolean(app.getString(R.string.dms_key), true).commit();
        // Launching the app arms the notification alarm that runNotifications fires.
        Host.launch();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        runNotifications();
        // With nothing new on the account, no notification is posted.
        assertEquals(0, shadowOf(nm).size());

        Replacements.twitter.send("bruno", "alice", "Train at 8?");
        runNotifications();
        Notification notification = shadowOf(nm).getNotification(NotifService.TWEET_NOTIF_ID);
        assertEquals("New direct message", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("From @bruno", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the delete intent acts as a dismissal, which must remove the notification and
        // reset the stored message count to 0. The default of -1 tells a missing key apart from
        // that zero.
        notification.deleteIntent.send();
        Host.idle();
        assertNull(shadowOf(nm).getNotification(NotifService.TWEET_NOTIF_ID));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("notification_dms", -1));

        // with messages off, a reply that comes with a message is told by its own text
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.dms_key), false)
                .putBoolean(app.getString(R.string.replies_key), true).commit();
        Replacements.twitter.send("bruno", "alice", "Tickets booked.");
        Replacements.twitter.post("bruno", "@alice see you at 8");
        runNotifications();
        notification = shadowOf(nm).getNotification(NotifService.TWEET_NOTIF_ID);
        assertEquals("@bruno: @alice see you at 8", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification.deleteIntent.send();
        // Restores the message setting and turns replies off again so that the next case starts
        // from messages only.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.dms_key), true)
                .putBoolean(app.getString(R.string.replies_key), false).commit();

        // a tweet and a message, opened from their notification: both are read
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.tweets_key), true).commit();
        Replacements.twitter.post("bruno", "Bus instead?");
        Replacements.twitter.send("bruno", "alice", "Or the bus?");
        runNotifications();
        Host.start(shadowOf(shadowOf(nm).getNotification(NotifService.TWEET_NOTIF_ID).contentIntent).getSavedIntent());
        assertNull(shadowOf(nm).getNotification(NotifService.TWEET_NOTIF_ID));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("notification_dms", -1));
    }

    @Test
    public void dailyAlarmFromTheFirstRunEmptiesTheImageCaches() throws Exception {
        // External storage must report as mounted for the cache directory to be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A file in the avatar cache. Its contents do not matter, only whether it still exists
        // after the cleanup.
        final File avatar = new File(Environment.getExternalStorageDirectory(), "Android/data/com.veldalin/cache/avatars/a_png");
        avatar.getParentFile().mkdirs();
        new FileWriter(avatar).append("png").close();
        // The first run arms the cleanup alarm.
        Host.launch();
        ScheduledAlarm alarm = alarm(CLEANUP);
        // The alarm must be more than 23 hours ahead, which checks for a daily period.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 23 * 3600000L);
        alarms.fireAlarm(alarm);
        Host.idle();
        // The fired alarm queues CleanupService, which runs here, and the deletion may finish
        // later, hence the wait.
        runService(CleanupService.class);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !avatar.exists();
            }
        });
        // After the run an alarm for the cleanup action must still be armed.
        assertNotNull(alarm(CLEANUP));
    }

    @Test
    public void hootsuiteSignUpImportsTheAccounts() throws Exception {
        // Sign-in creates account "0#101", whose token the import must send.
        Host.signInTwitter();
        Activity create = Host.start(new Intent(app, HSCreateActivity.class));
        ((EditText) create.findViewById(R.id.edit_email)).setText("alice@example.com");
        ((EditText) create.findViewById(R.id.edit_pass)).setText("secret1");
        create.findViewById(R.id.btn_create).performClick();
        // The activity that the sign-up screen starts after creating the member, which shows the
        // import result once it becomes visible.
        final Activity imported = Host.next(create);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return imported.findViewById(R.id.txt_import).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(app.getString(R.string.hs_imported), text(imported.getWindow().getDecorView(), R.id.txt_import));
        // The member record stored under the email must list the local Twitter account as its
        // first network, with the same token.
        JSONObject network = Replacements.web.member("alice@example.com").getJSONArray("networks").getJSONObject(0);
        assertEquals("TWITTER", network.getString("type"));
        assertEquals(AccountManager.getAccount("0#101").getToken(), network.getString("token"));
    }

    @Test
    public void loginTwitterSignsInWithXAuth() throws Exception {
        final Activity login = Host.start(new Intent(app, LoginTwitter.class));
        ((EditText) login.findViewById(R.id.username_edittext)).setText("alice");
        ((EditText) login.findViewById(R.id.password_edittext)).setText("alice-pass");
        // The sign-in runs in the background and reports the account name in a toast, so the test
        // waits for one to appear.
        login.findViewById(R.id.signin_btn).performClick();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertTrue(ShadowToast.getTextOfLatestToast().contains("@alice"));
        // Accepting the dialog that follows must finish the login screen with RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The stored token must be the last one the Twitter replacement issued, and the user's
        // following list must hold the id checked below.
        List<String> tokens = Replacements.twitter.issuedTokens();
        assertEquals(tokens.get(tokens.size() - 1), AccountManager.getAccount("0#101").getToken());
        assertTrue(Replacements.twitter.user("alice").following.contains(8039442L));
    }

    @Test
    public void crashesAreDumpedToTheCardAndPassedOn() throws Exception {
        // a fresh app process: no handler of an earlier test's process
        Field instance = CustomExceptionHandler.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        Thread.setDefaultUncaughtExceptionHandler(Host.PLATFORM_HANDLER);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Crash dumps are written only with this setting on, so it is set before launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.send_crash_key), true).commit();
        Host.launch();
        final IllegalStateException crash = new IllegalStateException("boom");
        // The exception goes uncaught to the default handler, which runs on the dying thread, so
        // join() returns only after the handler has finished.
        Thread thread = new Thread() {
            public void run() {
                throw crash;
            }
        };
        thread.start();
        thread.join();
        // The last recorded crash being the very same object shows that the exception was handed
        // on unchanged.
        assertSame(crash, Host.crashes.get(Host.crashes.size() - 1));
        File[] dumps = new File(Environment.getExternalStorageDirectory(), "Android/data/com.veldalin").listFiles();
        // Reads the first dump file whole, using \Z as the delimiter.
        String dump = new Scanner(dumps[0]).useDelimiter("\\Z").next();
        assertTrue(dump, dump.startsWith("Version: 1.0\n") && dump.contains("IllegalStateException: boom"));
    }

    /**
     * Takes the next queued service start, asserts its class, then builds the service, calls
     * create() and startCommand with flags 0 and start id 1. It returns the intent so callers can
     * check its action, and it fails on a null intent if no start was queued.
     */
    private Intent runService(Class<? extends android.app.Service> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Fires the notification alarm and waits until the work it starts lets its wake lock go. */
    private void runNotifications() throws Exception {
        // The notification alarm must already be armed, for example by Host.launch, since alarm()
        // returns null otherwise.
        alarms.fireAlarm(alarm(NOTIFICATIONS));
        Host.idle();
        runService(NotifService.class);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The latest wake lock is the one the notification work holds, and its release
                // marks the end of that work.
                return !ShadowPowerManager.getLatestWakeLock().isHeld();
            }
        });
    }

    /**
     * A linear scan that returns the first alarm whose saved intent has the action, or null, which
     * waitForAlarm polls on.
     */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private void waitForAlarm(final String action) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return alarm(action) != null;
            }
        });
    }

    private static void click(View widget, int id) {
        // Idling afterwards lets the widget's click handling run before the test reads its views.
        widget.findViewById(id).performClick();
        Host.idle();
    }

    private static void waitForText(final View view, final int id, final String text) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(text(view, id));
            }
        });
    }

    /**
     * Fails with a ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The configure activity the launcher reads from the widget's provider info. */
    private String configureActivity() throws Exception {
        // Advances the parser to the first start tag, which is the provider's root element, and
        // reads its android:configure attribute from there.
        XmlResourceParser xml = app.getResources().getXml(R.xml.widget1_info);
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
    }
}
