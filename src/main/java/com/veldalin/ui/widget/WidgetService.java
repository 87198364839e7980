/*
 * Keeps home-screen widgets current. Callers queue widget ids through requestUpdate, and onStart
 * queues every Widget1 id for the two update actions and starts one worker thread whose run drains
 * the queue. For each configured widget the worker may fetch new Twitter home-timeline or Facebook
 * news-feed items into the database through getNew, createCursor and getUpdates, and then redraws
 * the widget. The queue and the running and forced flags are static and shared, so every access to
 * them goes through sLock. Once the queue is drained, run schedules the next ACTION_UPDATE_ALL
 * broadcast with AlarmManager and stops the service.
 */
package com.veldalin.ui.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.core.facebook.FacebookServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Service used to process update requests.
 */
public class WidgetService extends Service implements Runnable {
    private static final String TAG = "WIDGET.SERVICE";

    /**
     * Lower bound on the delay before the next scheduled run: run moves any earlier computed time
     * out to now plus this value.
     */
    private static final long UPDATE_THROTTLE = 300000L;// 5 min
    
    /**
     * Only tweet_id is read; getNew uses the row count, and getUpdates uses the first row, which
     * is the newest because createCursor sorts descending.
     */
    private static final String[] TWEETS_PROJECTION = new String[] {"tweet_id"};

    /**
     * update_id sorts the rows newest first, and getUpdates passes the created_date of the first
     * row to the Facebook fetch.
     */
    private static final String[] FB_PROJECTION = new String[] {"update_id", "created_date"};

    public static final String ACTION_UPDATE_ALL = "com.veldalin.ui.widget.UPDATE_ALL";
    /**
     * Both actions make onStart queue every Widget1 id; the forced one also bypasses the
     * REFRESH_THROTTLE check, but only when it is the request that starts the worker.
     */
    public static final String ACTION_FORCE_UPDATE_ALL = "com.veldalin.ui.widget.FORCE_UPDATE_ALL";
    
    /**
     * Guards the queue and both flags, which are static and so are shared by the service, its
     * worker thread and static callers of requestUpdate.
     */
    private static final Object sLock = new Object();
    /**
     * True from when onStart starts a worker until hasMoreUpdates finds the queue empty, so that
     * at most one worker drains the queue at a time.
     */
    private static boolean sThreadRunning = false;
    private static boolean sForceUpdate = false;
    /**
     * Ids may repeat; a duplicate only causes another pass over the same widget.
     */
    private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>(); 

    /**
     * Automatic update interval
     */
    private static final long UPDATE_INTERVAL = 1*60*60*1000; // auto update interval (60 min)
    /**
     * UPDATE_TRIGGER_EARLY
     * Trigger the automatic update a specific time early for the next automatic update
     */
    private static final long UPDATE_TRIGGER_EARLY = 600000L; // trigger automatic update 10 min earlier

    /**
     * Minimum time between two data refreshes of a widget, 30 minutes
     */
    private static final long REFRESH_THROTTLE = 1000 * 60 * 30;

    /**
     * Add an appWidgetId to the queue to be updated.
     *
     * @param appWidgetId AppWidget to update
     */
    public static void requestUpdate(int appWidgetId) {
        // Only enqueues and does not start a worker, so the id waits until onStart starts one or a
        // running worker's loop reaches it.
        synchronized (sLock) {
            sAppWidgetIds.add(appWidgetId);
        }
    }

    /**
     * Add several appWidgetIds to the queue to be updated.
     *
     * @param appWidgetIds AppWidgets to update (array)
     */
    public static void requestUpdate(int[] appWidgetIds) {
        synchronized (sLock) {
            for (int appWidgetId : appWidgetIds) {
                sAppWidgetIds.add(appWidgetId);
            }
        }
    }
    
    /**
     * Check whether ids are still queued for update. When the queue is empty,
     * the running and forced-update flags are reset.
     * @return true if the update queue still holds ids for which updates need to be fetched
     */
    private static boolean hasMoreUpdates() {
        // The emptiness check and the flag reset share one lock, so any onStart that comes after
        // the reset sees no running worker and starts a fresh one for its ids.
        boolean haveMore = false;
        synchronized (sLock) {
            if (!sAppWidgetIds.isEmpty()) {
                haveMore = true;
            }
            if (!haveMore) {
                sThreadRunning = false;
                sForceUpdate = false;
            }
            return haveMore;
        }
    }
    
    private static int getNextUpdate() {
        synchronized (sLock) {
            // Yields 0 on an empty queue rather than unboxing a null from poll.
            return sAppWidgetIds.peek() == null ? 0 : sAppWidgetIds.poll();
        }
    }
  
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        // A null intent neither queues ids nor starts a worker.
        if (intent != null) {
            if (ACTION_UPDATE_ALL.equals(intent.getAction()) || ACTION_FORCE_UPDATE_ALL.equals(intent.getAction())) {
                Utils.printLogInfo(TAG, "Requested UPDATE_ALL action");
                
                // Update all appWidgetIds
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                final ComponentName thisWidget = new ComponentName(this, Widget1.class);
                requestUpdate(appWidgetManager.getAppWidgetIds(thisWidget));
            }
            
            synchronized (sLock) {  
                // If a worker is already running, its loop picks up the ids queued above, but a
                // force request made at this point is not recorded.
                if (!sThreadRunning) {
                    if (ACTION_FORCE_UPDATE_ALL.equals(intent.getAction())) {
                        sForceUpdate = true;
                    }
                    
                    sThreadRunning = true;
                    new Thread(this).start();
                } 
            }
        }
    }

    @Override
    public void run() {
        
        Utils.printLogInfo(TAG, "Processing thread started");
        
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        long now = 0;
        
        //
        // first check for updates
        //
        now =  System.currentTimeMillis();
        final ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The system-wide background-data switch; when it is off, no widget is fetched or redrawn
        // in this run.
        if (connManager.getBackgroundDataSetting()) {
            while (hasMoreUpdates()) {
                final int appWidgetId = getNextUpdate();
                //check if it's is configured 
                boolean configured = Widget1Configure.loadConfiguredPref(getApplicationContext(), appWidgetId);
                if (!configured) {//if not, skip update obviously
                    Utils.printLogInfo(TAG, "Not configured yet, so skipping update");
                } else {
                    long lastUpdated = Widget1Configure
                            .loadUpdatedPref(getApplicationContext(), appWidgetId);
                    long deltaMin = (now - lastUpdated) / (60 * 1000);
                    Utils.printLogInfo(TAG, "Delta since last widget update is " + deltaMin + " min");
                    
                    // Example: a last update 20 minutes ago gives 1,200,000 ms, which is not above
                    // the 1,800,000 ms throttle, so no refresh unless forced; at 40 minutes a
                    // refresh happens. The abs also triggers a refresh when the stored time lies
                    // more than 30 minutes in the future.
                    boolean update = (lastUpdated < 0) || (lastUpdated >= 0 && (Math.abs(now
                            - lastUpdated) > REFRESH_THROTTLE))||(sForceUpdate);// false only if the last update is recent enough and no update was forced

                    // User preference, off by default; without it, widgets are only redrawn from
                    // stored data.
                    boolean background = sharedPrefs.getBoolean(getString(R.string.bkg_updates_key), false);
                    
                    
                    if (update  && background) {// if yes update
                        getNew(Widget1Configure.loadAccountIdPref(getApplicationContext(), appWidgetId));
                        // The time is stored whatever getNew returned, so a failed fetch also
                        // waits out REFRESH_THROTTLE before the next attempt.
                        Widget1Configure.saveUpdatedPref(getApplicationContext(), appWidgetId, now);
                        Widget1Configure.saveCrtPref(getApplicationContext(), appWidgetId, -1);
                    }
                    // Update the widgets via the service
                    Widget1.updateAppWidget(this, appWidgetManager,
                            appWidgetId); 
                }
            }
        } else {
            // Background data is off: drop the queued ids so the running flag is reset
            while (hasMoreUpdates()) {
                // Draining lets hasMoreUpdates reach the empty queue and clear the running and
                // forced flags.
                getNextUpdate();
            }
        }

        //
        // schedule the next update
        //
        
        Time time = new Time();
        // Example: with a 60-minute interval and a 10-minute lead, Time is set to now plus 70
        // minutes, and subtracting 10 minutes gives now plus 60 minutes, truncated to whole
        // seconds by Time.
        time.set(System.currentTimeMillis() + UPDATE_INTERVAL + UPDATE_TRIGGER_EARLY); // add the update trigger early to the current time
        long next = time.toMillis(false /* use isDst */) - UPDATE_TRIGGER_EARLY; // guarantee the next update in accord with the UPDATE_INTERVAL
        now = System.currentTimeMillis();
        // With the current constants the gap is about 60 minutes, so this five-minute floor only
        // applies if the constants shrink.
        if ((next - now) < UPDATE_THROTTLE) {
            Utils.printLogInfo("WIDGET_SERVICE", "Calculated next update too early, throttling for a few minutes");
            next = now + UPDATE_THROTTLE;
        }
        long timeUntilNext = (next - now) / 60000;
        
        Utils.printLogInfo("WIDGET_SERVICE", "Requesting next update at " + next + ", in " + timeUntilNext + " min...");
        Intent updateService = new Intent(WidgetService.ACTION_UPDATE_ALL);// the intent which will be sent by the pending intent wrapped by the alarm manager
        // The same request code and intent give an equal PendingIntent on every run, so the alarm
        // set below replaces the earlier one instead of adding another; RTC alarms do not wake a
        // sleeping device.
        PendingIntent wrapped = PendingIntent.getBroadcast(this, 0, updateService, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, next, wrapped);// with this the widget is automatically updated each 60 min
        
        // Called from the worker thread once the next alarm is set.
        this.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Counts the stored rows for the account, fetches new items, and requeries to count again; the
     * result is the increase, or 0 when nothing was stored before, the service type is unknown, or
     * the query failed.
     */
    private int getNew(String accountId) {
        Cursor myCursor;
        int countAll = 0;
        int countNew = 0;

        long serviceType = Widget1.getServiceType(accountId);
        myCursor = createCursor(serviceType, accountId);
        if (myCursor != null) {
            countAll = myCursor.getCount();
            Utils.printLogInfo("WIDGET.SERVICE", "countAll:" + countAll);
            // The cursor is deactivated during the fetch and refreshed by requery, so the second
            // count includes the rows the fetch wrote.
            myCursor.deactivate();
            getUpdates(serviceType, myCursor, accountId);
            myCursor.requery();
            countNew = myCursor.getCount() - countAll;
            Utils.printLogInfo("WIDGET.SERVICE", "getNew() -> countNew:" + countNew);
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
            
            return (countAll == 0) ? 0 : countNew;
        }
        return 0;
    }

    /**
     * Returns null for a negative or unrecognised service type, or when the query throws.
     * Otherwise it returns the stored home-timeline tweets or news-feed posts of this account and
     * owner, newest first.
     */
    private Cursor createCursor(long serviceType, String accountId) {
        Cursor myCursor = null;
        if (serviceType < 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder(320);
        // Builds a selection like timeline=<home type> AND timelines.account_id=? AND owner_id=?,
        // with the two placeholders bound to the account id and that account's network user id.
        if (serviceType == DB.Accounts.TYPE_TWITTER) { 
            sb.append("timeline");
            sb.append('=');
            sb.append(DB.Twitter.Timelines.TYPE_HOME_TIMELINE);
            sb.append(" AND ");
            sb.append("timelines");
            sb.append('.');
            sb.append("account_id");
            sb.append("=? AND ");
            sb.append("owner_id");
            sb.append('=');
            sb.append('?');
            try {
                        myCursor = DbProvider.contentResolver.query(DB.Twitter.Timelines.URI, TWEETS_PROJECTION,sb.toString(),
                            new String[] {accountId, AccountManager.getTwitterIdAsString(accountId)}, "tweet_id" + " DESC");
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } else if (serviceType == DB.Accounts.TYPE_FACEBOOK) {
            sb.append("feed_type");
            sb.append('=');
            sb.append(DB.Facebook.Feeds.TYPE_NEWS);
            sb.append(" AND ");
            sb.append("facebook_feeds");
            sb.append('.');
            sb.append("account_id");
            sb.append("=? AND ");
            sb.append("owner_id");
            sb.append('=');
            sb.append('?');
            try {
                myCursor = DbProvider.contentResolver.query(DB.Facebook.Feeds.URI, FB_PROJECTION,sb.toString(),
                        new String[] {accountId, AccountManager.getFacebookID(accountId)}, "update_id" + " DESC");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return myCursor;
    }
    
    /**
     * Asks the network manager for new items and returns the element it reports as a count, or -1
     * on failure or an unrecognised type. On a failure it closes the cursor it was given.
     */
    private int getUpdates(long serviceType, Cursor myCursor, String accountId) {
        int res = -1;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (serviceType == DB.Accounts.TYPE_TWITTER) {
            
            long sinceId;
            TwitterServiceManager srvManager = TwitterServiceManager.getInstance();
            boolean empty = myCursor == null || myCursor.isClosed() || !myCursor.moveToFirst();
            // An empty or closed cursor gives -2; otherwise the bound is one below the newest
            // stored tweet id.
            sinceId = empty ? -2L : myCursor.getLong(myCursor.getColumnIndex("tweet_id")) - 1;
            /*
             * get the configured number of tweets, starting from the newest stored one
             */
            try {
                // The item count comes from a string preference that defaults to "50".
                int nbTweets = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), "50"));
                            // Element 1 of the returned array is taken as the result and must be
                            // an Integer, or the ClassCastException branch below applies.
                            res = (Integer) srvManager.getTimeline(accountId,
                                    DB.Twitter.Timelines.TYPE_HOME_TIMELINE,
                                    -1L, sinceId,
                                    nbTweets, true, null)[1];
            } catch (ConnectionException e) {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
                res = -1;
            } catch (ClassCastException e) {
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
                res = -1;
            }
        } else if (serviceType == DB.Accounts.TYPE_FACEBOOK) {
            long maxDate;
            FacebookServiceManager srvManager = FacebookServiceManager.getInstance();
            // get the configured number of posts from the feed, using the date of the newest stored post
            try {
            // A missing, closed or empty cursor gives 0; otherwise this is the created_date of the
            // newest stored post.
            maxDate = (myCursor == null || myCursor.isClosed() || !myCursor.moveToFirst()) ? 0 : myCursor
                    .getLong(myCursor.getColumnIndex("created_date"));

                int nbPosts = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), "50"));
                // Unlike the Twitter branch, this takes element 0 of the returned array, and any
                // exception, including a bad cast, yields -1.
                res = (Integer) srvManager.getFeed(accountId, DB.Facebook.Feeds.TYPE_NEWS,
                        AccountManager.getFacebookID(accountId), nbPosts, maxDate, 0L, true, null)[0];
            } catch (Exception e) {
                e.printStackTrace();
                if (myCursor != null && !myCursor.isClosed()) {
                    myCursor.close();
                }
                res = -1;
            }
        }
        return res;
    }

}
