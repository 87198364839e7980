package com.veldalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.data.DB;
import com.veldalin.ui.Welcome;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.Replacements;

/**
 * What the Android host does for the start and the job tests: starts the replacements of the
 * remote services, launches activities from their intents as the system resolves them through the
 * manifest, lets the main looper and background tasks run, and reads what the screen shows.
 */
public final class Host {

    private Host() {
    }

    /** The crashes that reached the platform's default handler, oldest first. */
    public static final List<Throwable> crashes = new ArrayList<Throwable>();

    /**
     * The default handler of uncaught exceptions that Android installs in every app process before
     * the app runs (the JVM has none): it reports the crash; here it also keeps it in crashes.
     */
    public static final Thread.UncaughtExceptionHandler PLATFORM_HANDLER = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable e) {
            System.err.println("FATAL EXCEPTION: " + thread.getName());
            e.printStackTrace();
            crashes.add(e);
        }
    };

    /**
     * Points the app at the replacements on 127.0.0.1, seeded afresh, and creates the app's
     * content provider, as the system does when it starts the app's process (with its default
     * crash handler), beside the device's media provider.
     */
    public static void startServices() throws IOException, InterruptedException {
        // Whatever an earlier app left ends first, as its process would have.
        endApp();
        // A straggler of the earlier test may have made the provider again for that test's app
        // after Robolectric's reset; this test's app gets its own, as a new process does.
        ShadowContentResolver.reset();
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler(PLATFORM_HANDLER);
        }
        System.setProperty("veldalin.consumer_key", "local-consumer-key");
        System.setProperty("veldalin.consumer_secret", "local-consumer-secret");
        System.setProperty("veldalin.facebook_token", "fb-token-anna");
        Replacements.start();
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(DB.TWITTER_AUTHORITY).release();
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * The app's life around each test, as a rule: the services start before the test and the app
     * ends after it, whether the test passed or not.
     */
    public static TestRule app() {
        return new TestRule() {
            public Statement apply(final Statement test, Description description) {
                return new Statement() {
                    public void evaluate() throws Throwable {
                        startServices();
                        try {
                            test.evaluate();
                        } finally {
                            endApp();
                        }
                    }
                };
            }
        };
    }

    /**
     * Ends the app as its process ends: its background work finishes before the host tears the
     * app down, and what that work posted to the main thread is dropped.
     */
    public static void endApp() throws InterruptedException {
        drainBackgroundWork();
        Shadow.<ShadowPausedMessageQueue>extract(Looper.getMainLooper().getQueue()).reset();
    }

    /**
     * Lets background work that an earlier test's screens started (threads and queued AsyncTasks)
     * end first, at most 30 s, so it can't write into this test's fresh data: a process is new
     * each time the host starts an app.
     */
    private static void drainBackgroundWork() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && appCodeRunsElsewhere()) {
            Thread.sleep(20);
        }
    }

    private static boolean appCodeRunsElsewhere() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.veldalin.") && !frame.getClassName().startsWith("com.veldalin.Host")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The launcher's intent, as the home screen builds it from the manifest's MAIN/LAUNCHER filter. */
    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the activity that the intent resolves to, and runs it to the resumed state. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        String className;
        if (intent.getComponent() != null) {
            className = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            className = info.activityInfo.name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Starts the activity that `from` asked for last, or returns null when it asked for none. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Launches the app from its launcher intent and follows the activities it opens on the way. */
    public static Activity launch() throws ClassNotFoundException {
        Activity activity = start(launcherIntent());
        for (Activity next = next(activity); next != null; next = next(next)) {
            activity = next;
        }
        return activity;
    }

    /**
     * Adds the seed's user alice through the app's own Twitter sign-in, as a user does: the
     * launcher opens Splash, "Add account", Twitter, the browser's authorize page redirects to the
     * app's veldalin://twitter callback, which Welcome takes. Returns that Welcome.
     */
    public static Activity signInTwitter() throws Exception {
        final Activity splash = next(start(launcherIntent()));
        splash.findViewById(R.id.add_twitter_button).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        final Intent[] browser = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                browser[0] = shadowOf(splash).getNextStartedActivity();
                return browser[0] != null && Intent.ACTION_VIEW.equals(browser[0].getAction());
            }
        });
        final Activity welcome = start(new Intent(Intent.ACTION_VIEW, Uri.parse(browse(browser[0].getDataString()))));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListActivity) welcome).getListAdapter().getCount() > 0;
            }
        });
        forgetStarted();
        return welcome;
    }

    /**
     * Adds the seed's user Anna through the app's own Facebook sign-in, as a user does: the
     * launcher opens Splash, "Add account", Facebook; the SDK's login (the stand-in) grants the
     * token, Splash reads the user and her pages from the Graph and opens Welcome's list, which
     * it returns.
     */
    public static Activity signInFacebook() throws Exception {
        final Activity splash = next(start(launcherIntent()));
        splash.findViewById(R.id.add_twitter_button).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final Intent[] welcome = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                welcome[0] = shadowOf(splash).getNextStartedActivity();
                return welcome[0] != null && Welcome.class.getName().equals(welcome[0].getComponent().getClassName());
            }
        });
        forgetStarted();
        return start(welcome[0]);
    }

    /** Drops the activities that the screens asked for on the way (Splash's intro, left unopened). */
    private static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** Taps the row of Welcome's account list and returns the Space it opens for that account. */
    public static Activity openSpace(Activity welcome, int row) throws ClassNotFoundException {
        shadowOf(((ListActivity) welcome).getListView()).performItemClick(row);
        return next(welcome);
    }

    /** What a browser does with the page: follows it to the redirect that leaves the web. */
    private static String browse(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    /**
     * Shows the tab screen's tab as its TabHost does (Robolectric's TabHost only records the tabs):
     * starts the tab's activity inside the tab screen, and returns it.
     */
    public static Activity tab(Activity tabs, int index) throws Exception {
        TabHost host = ((TabActivity) tabs).getTabHost();
        host.setCurrentTab(index);
        Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        shadowOf(controller.get()).setParent(tabs);
        shadowOf((TabActivity) tabs).setCurrentActivity(controller.get());
        // The replacements answer after the tab's first frame, as the network of a device does:
        // a fetch that the tab starts is held until the tab has laid out its empty list, and is
        // done before the test goes on.
        synchronized (Replacements.class) {
            controller.setup();
            idle();
        }
        drainBackgroundWork();
        idle();
        return controller.get();
    }

    /** Runs the main looper until it is idle. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds (at most 30 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the latest toast says the text. */
    public static void toast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The adapter position of the shown row one of whose texts is the text. */
    public static int row(ListActivity screen, String text) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (rowTexts(list.getChildAt(i)).contains(text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(screen));
    }

    private static List<String> rowTexts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(rowTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Scrolls to the row at the adapter position, long-presses it as a user does and picks the context menu item. */
    public static void contextItem(ListActivity screen, int position, int itemId) {
        ListView list = screen.getListView();
        list.setSelection(position);
        idle();
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        idle();
        // The list scrolls and redraws its rows while the menu is open, as a refresh does.
        list.setSelection(0);
        ((BaseAdapter) screen.getListAdapter()).notifyDataSetChanged();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no such item in the context menu");
    }

    /** Taps the row that shows the text (the list moves its cursor to the row, as a tap does). */
    public static void click(ListActivity screen, String text) {
        shadowOf(screen.getListView()).performItemClick(row(screen, text));
        idle();
    }

    /** The texts of the shown text views of the activity's window and of the dialog on top, in order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
