/*
 * Shows the "retweets of me" timeline for one account as a paged list. Rows come from the local
 * content provider and are refreshed through TwitterServiceManager. Each network action (new
 * tweets, older tweets, a gap, retweet, favorite, delete) runs on a background thread and then
 * posts one of the Runnable fields back to the UI thread. Those Runnables requery the cursor as
 * "LIMIT 0, crtPage*perPage", hand it to the PagedCursorAdapter and clear the loading flags. Older
 * tweets come from stored rows first and from the network only once the stored rows run out.
 * Errors are passed through dialogId and errorMsg, which showError turns into a dialog or a toast.
 */
package com.veldalin.ui.twitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.Settings;
import com.veldalin.ui.Space;
import com.veldalin.ui.Welcome;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.PagedCursorAdapter;

public class RetweetsTimeline extends ListActivity implements OnScrollListener {

    private ProgressDialog loadingDialog;

    /**
     * Intent actions read in onCreate. GET_UPDATES starts a fetch of new tweets there, while
     * SAVED_INSTANCE marks a re-creation that must not fetch again.
     */
    public static final String ACTION_GET_UPDATES = "ui.twitter.retweetstimeline.get_updates";
    public static final String ACTION_SAVED_INSTANCE = "ui.twitter.retweetstimeline.saved_instance";
    
    /**
     * Optional extras. Without ACCOUNT_ID the current account is used, and without MY_ID the
     * account's Twitter id becomes the owner id.
     */
    public static final String EXTRAS_ACCOUNT_ID = "ui.twitter.retweetstimeline.account_id";
    public static final String EXTRAS_MY_ID = "ui.twitter.retweetstimeline.owner_id";

    /**
     * Keys under which onSaveInstanceState stores paging and loading state for onCreate to
     * restore.
     */
    private static final String BUNDLE_KEY_CURRENT_PAGE = "ui.twitter.retweetstimeline.crtPage";
    private static final String BUNDLE_KEY_LOADING_NEW = "ui.twitter.retweetstimeline.isLoadingNew";
    private static final String BUNDLE_KEY_LOADING_OLDER = "ui.twitter.retweetstimeline.isLoadingOlder";
    private static final String BUNDLE_KEY_LOADED_EVERYTHING = "ui.twitter.retweetstimeline.loadedEverything";
    private static final String BUNDLE_KEY_ACTION = "ui.twitter.retweetstimeline.action";

    /**
     * Default text size, used when the preference is unset and parsed with Integer.parseInt in
     * createAdapter.
     */
    private static final String FONT_SIZE_DEFAULT = "14";
    
    /**
     * Columns read by name throughout the class, for example "timeline" to tell a gap row from a
     * tweet and "my_tweet_id" as the id sent to the service.
     */
    private static final String[] TWEETS_PROJECTION = {
        "_id",
        "my_tweet_id",
        "sender_id",
        "message",
        "tweet_sent",
        "favorited",
        "tweet_type",
        "screen_name",
        "full_name",
        "protected",
        "avatar_url",
        "latitude",
        "longitude",
        "retweeted_by_id",
        "retweeted_by_screen_name",
        "retweet_count",
        "timeline"
    };
    
    /**
     * Its three placeholders are filled in order with accountId, myId and accountId again, as in
     * the timelineWhereParams arrays built in onCreate and createAdapter.
     */
    private static final String TIMELINE_WHERE = "timelines.account_id = ? AND owner_id = ? AND tweets.account_id = ?";
    
    /**
     * Page size. A cursor holding crtPage pages is limited to crtPage * 20 rows.
     */
    private static final int PER_PAGE_FINAL = 20;

    /**
     * Ids passed to showDialog and onCreateDialog. dialogId holds one of them while an error waits
     * to be shown.
     */
    private static final int DIALOG_UNAUTHORIZED = 0;
    private static final int DIALOG_CONNECTION_ERROR = 1;
    private static final int DIALOG_SQLITE_ERROR = 2;
    private static final int DIALOG_RETWEET_MENU = 3;
    private static final int DIALOG_RETWEET_ERROR =4;
    /**
     * Id of the dialog that showError should show next. -1 means none, in which case showError
     * falls back to a toast of errorMsg.
     */
    private int dialogId = -1;
    /**
     * Message for the next error. It is read by showError and by the connection and SQLite
     * dialogs, and cleared once a dialog has used it or in onPause.
     */
    private String errorMsg = "";
    
    private TwitterServiceManager srvManager;
    /**
     * Account whose timeline rows are queried and whose credentials every service call uses.
     */
    private String accountId;
    /**
     * Owner id used as the second filter value in TIMELINE_WHERE.
     */
    private long myId;
    
    // cursor stuff
    private Cursor myCursor;
    
    // context menu stuff
    private int crtId = -1;
    
    // retweet menu stuff
    private String retweetScreenname;
    /**
     * retweetMessage and messageID are stored with retweetScreenname when "retweet" is picked in
     * the context menu, so the retweet dialog's choices can use them later.
     */
    private String retweetMessage;
    private long messageID;
    
    // animation stuff
    private View loadingBar;
    private Animation aniRotate;
    
    // loading new tweets stuff
    private int countNew;
    /**
     * Number of pages the cursor covers. Every requery asks for "LIMIT 0," + crtPage * perPage
     * rows, so raising it is how more rows reach the list.
     */
    private int crtPage = 1;
    /**
     * Guards against overlapping fetches. getNew and getOlder return at once while their flag is
     * set, and the show/error Runnables clear it.
     */
    private boolean isLoadingNew = false;
    private boolean isLoadingOlder = false;
    private boolean loadedEverything = false;
    /**
     * False while older rows are still read from the database. It turns true once a requery
     * returns no more rows than before, and only then does getOlder go to the network.
     */
    private boolean loadedStored = false;
    /**
     * Set by the background threads from result[1] of getTimeline and read afterwards on the UI
     * thread by showNew and showOlder.
     */
    private int countOlder;
    private int countAll;
    private int perPage = PER_PAGE_FINAL;
    /**
     * "Loading more" row at the end of the list. onScroll treats its visibility as the signal that
     * more can be loaded, and it is removed once loadedEverything is set.
     */
    private View footerView;    
    /**
     * Placeholder shown while the list is empty. It is inflated from a ViewStub the first time it
     * is needed.
     */
    private View listLoading;
    
    // other stuff
    private boolean isPaused = false;
    /**
     * Scroll position and pixel offset to reapply in onResume. They are set when new tweets arrive
     * while paused or in onSaveInstanceState, and -1 means nothing to restore.
     */
    private int savedPos = -1;
    private int savedY = -1;
    
    // SharedPreferences stuff
    private SharedPreferences sharedPrefs;
    
    /**
     * Moves toward the top in steps of a quarter of the current position and calls callMe, which
     * posts this again while the first visible row is above 1.
     */
    private final Runnable scrollUp = new Runnable() {
        public void run() {
            ListView list = getListView();
            int currentPos = list.getFirstVisiblePosition();
            // For example, position 40 gives a step of 10 and the list jumps to row 30. At
            // position 3 the step is 0, below 1, so the list jumps straight to row 0.
            int decrement = (currentPos >> 2);
            list.setSelection(decrement < 1 ? 0 : currentPos - decrement);
            callMe();
        }
    };

    /**
     * Runs on the UI thread after getNew's request succeeds. When tweets were added, it re-pages
     * and requeries the cursor, then scrolls so that the row the user was looking at stays in
     * place. countNew and sharedPrefs belong to the activity that built this Runnable, while the
     * list state comes from INSTANCE.
     */
    private final Runnable showNew = new Runnable() {
        public void run() {
            if (INSTANCE != null) {
                ListView list = INSTANCE.getListView();

                // hide the list loading indicator
                if(INSTANCE.listLoading != null) {
                    INSTANCE.listLoading.setVisibility(View.GONE);
                }

                // With no new tweets the cursor and scroll position are left alone, and only the
                // indicators and flags below are reset.
                if(countNew > 0) {
                    PagedCursorAdapter tweetsAdapter = (PagedCursorAdapter)INSTANCE.getListAdapter();

                    // When the "remember position" preference is off, scrollPos and tweetsOnScreen
                    // stay 0 and the list later jumps to the top.
                    boolean rememberPos = sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true);
                    int scrollPos = 0;
                    int scrollY = 0;
                    int tweetsOnScreen = 0;
                    boolean isGap = false;
                    if(rememberPos) {
                        // Exactly perPage + 1 new tweets is treated as a gap, and more than that
                        // is only logged. isGap itself is logged and not used further.
                        if(countNew > INSTANCE.perPage + 1) {
                            Utils.printLogInfo("HACK", "WTF! countNew > perPage + 1");
                        } else if(countNew == INSTANCE.perPage + 1) { // a gap
                            isGap = true;   
                        }
                        Utils.printLogInfo("HACK", "isGap = " + isGap);
                        scrollPos = list.getFirstVisiblePosition();
                        View firstVisibleChild = list.getChildAt(0);
                        scrollY = (firstVisibleChild == null) ? 0 : firstVisibleChild.getTop();
                        // The count of visible rows, minus one when the footer row is among them
                        // and visible.
                        tweetsOnScreen = list.getLastVisiblePosition() - list.getFirstVisiblePosition() + 1 
                                                    - (INSTANCE.footerView.getVisibility() == View.VISIBLE ? 1 : 0);
                    }
                    
                    Utils.printLogInfo("HACK", "scrollPos = " + scrollPos);
                    Utils.printLogInfo("HACK", "tweetsOnScreen = " + tweetsOnScreen);
                    
                    // stop managing the old cursor because we requery it
                    if (INSTANCE.myCursor != null) {
                        // The adapter gets a new or requeried cursor next, so the old one must no
                        // longer be tied to the activity lifecycle.
                        INSTANCE.stopManagingCursor(INSTANCE.myCursor);
                    }
                    
                    // check if we need to page to show the new tweets
                    // it might not be required because we already had some tweets paged
                    if(countNew + scrollPos + tweetsOnScreen > INSTANCE.crtPage * INSTANCE.perPage) {
                        // Enough pages to hold the new tweets plus everything up to the bottom of
                        // the screen. For example, with perPage 20, crtPage 1, countNew 21,
                        // scrollPos 0 and 6 rows on screen, 27 > 20 gives crtPage = 27/20 + 1 = 2,
                        // so the query asks for 40 rows.
                        INSTANCE.crtPage = (countNew + scrollPos + tweetsOnScreen) / INSTANCE.perPage + 1;
                        
                        // runQuery appends this LIMIT to the URI, projection, selection and sort
                        // order that were given to the adapter in createAdapter.
                        INSTANCE.myCursor = tweetsAdapter.runQuery("LIMIT 0," + INSTANCE.crtPage * INSTANCE.perPage);
                        INSTANCE.startManagingCursor(INSTANCE.myCursor);
                        
                        // let the adapter know about the newest Cursor
                        tweetsAdapter.changeCursor(INSTANCE.myCursor);
                    } else {
                        // The current pages already reach far enough, so the adapter's own cursor
                        // is requeried in place instead of being replaced.
                        INSTANCE.myCursor = tweetsAdapter.getCursor();
                        INSTANCE.startManagingCursor(INSTANCE.myCursor);
                        INSTANCE.myCursor.requery();
                    }
                    
                    if(rememberPos) {
                        // With nothing counted on screen, the list goes to row 0 while keeping the
                        // old pixel offset.
                        if(tweetsOnScreen <= 0) {
                            Utils.printLogInfo("HACK", "tweetsOnScreen <= 0");
                            list.setSelectionFromTop(0, scrollY);
                            // While paused the selection may not survive, so the position is also
                            // stored for onResume to reapply.
                            if(INSTANCE.isPaused) {
                                INSTANCE.savedPos = 0;
                                INSTANCE.savedY = scrollY;
                            }
                        } else {
                            Utils.printLogInfo("HACK", "tweetsOnScreen > 0");
                            // The tweets inserted above push the old first row down by countNew.
                            // For example, rows 5 and 6 on screen with 3 new tweets means row 8 is
                            // placed at the same offset.
                            list.setSelectionFromTop(countNew + scrollPos, scrollY);
                            if(INSTANCE.isPaused) {
                                INSTANCE.savedPos = countNew + scrollPos;
                                INSTANCE.savedY = scrollY;
                            }                                
                        }
                    } else {
                        // With position memory off, the newest tweet is shown at the top.
                        list.setSelection(0);
                    }
                }

                // Nothing is hidden while paused, so onResume can decide from the loading flags
                // which indicator to show.
                if(!INSTANCE.isPaused) {
                    INSTANCE.hideLoading();
                }
                
                if(!INSTANCE.loadedEverything) {
                    INSTANCE.footerView.setVisibility(View.VISIBLE);
                }

                if(!list.hasFocus()) {
                    list.requestFocus();
                }
                
                // Cleared last, so a new getNew cannot start before this one has finished updating
                // the list.
                INSTANCE.isLoadingNew = false;
            }
        }
    };

    /**
     * Handles both stages of getOlder. In the stored stage it only requeries with the larger
     * crtPage. In the network stage it requeries when countOlder > 0 and marks the end when a
     * fetch returns nothing.
     */
    private final Runnable showOlder = new Runnable() {
        public void run() {
            if (INSTANCE != null) {
                
                // The requery is skipped only when the network fetch returned no rows, because the
                // database then has nothing new to show.
                if (!INSTANCE.loadedStored || countOlder > 0) {
                    // we got older tweets
                    PagedCursorAdapter tweetsAdapter = (PagedCursorAdapter)INSTANCE.getListAdapter();
                    
                    // stop managing the old cursor because we requery it
                    if (INSTANCE.myCursor != null) {
                        INSTANCE.stopManagingCursor(INSTANCE.myCursor);
                    }
                    
                    // set the cursor
                    INSTANCE.myCursor = tweetsAdapter.runQuery("LIMIT 0," + INSTANCE.crtPage * INSTANCE.perPage);
                    INSTANCE.startManagingCursor(INSTANCE.myCursor);
                    
                    // let the adapter know about the newest Cursor
                    tweetsAdapter.changeCursor(INSTANCE.myCursor);
                }
                
                // Stored rows are used up and the network returned nothing older. From here on the
                // footer is removed and onScroll no longer calls getOlder.
                if(INSTANCE.loadedStored) { // we've got older stored tweets
                    if(countOlder == 0) { // no more older tweets
                        INSTANCE.loadedEverything = true;
                        INSTANCE.getListView().removeFooterView(INSTANCE.footerView);
                    }
                } else { // we haven't got older stored tweets
                    // The larger LIMIT brought no extra rows, so the database is exhausted. The
                    // flags are switched and getOlder is called again, this time going to the
                    // network.
                    if(INSTANCE.myCursor.getCount() == countAll) { // but there aren't any older stored tweets
                        INSTANCE.loadedStored = true;
                        INSTANCE.isLoadingOlder = false;
                        INSTANCE.getOlder(); // lets load them
                        // The return skips hideLoading and the flag reset below, because the
                        // getOlder call above has just started a new load and set its own flag.
                        return; // watch out for the return here !!! it might bite
                    }
                }
                if(!INSTANCE.isPaused) {
                    INSTANCE.hideLoading();
                }
                INSTANCE.isLoadingOlder = false;
            }
        }
    };

    /**
     * Runs after getGap's request succeeds. It requeries at the current page count so the rows
     * filled into the gap replace it, without changing crtPage.
     */
    private final Runnable showGap = new Runnable() {
        public void run() {
            if (INSTANCE != null) {
                PagedCursorAdapter tweetsAdapter = (PagedCursorAdapter)INSTANCE.getListAdapter();
                
                // stop managing the old cursor because we requery it
                if (INSTANCE.myCursor != null) {
                    INSTANCE.stopManagingCursor(INSTANCE.myCursor);
                }

                // set the cursor
                INSTANCE.myCursor = tweetsAdapter.runQuery("LIMIT 0," + INSTANCE.crtPage * INSTANCE.perPage);
                INSTANCE.startManagingCursor(INSTANCE.myCursor);
                
                // let the adapter know about the newest Cursor
                tweetsAdapter.changeCursor(INSTANCE.myCursor);
                
                if(!INSTANCE.isPaused) {
                    INSTANCE.hideLoading();
                }                
            }
        }
    };

    /**
     * Runs after a successful retweet. It restores the refresh icon unless paused and confirms
     * with a toast.
     */
    private final Runnable showRetweet = new Runnable() {
        public void run() {
            if (INSTANCE != null) {
                if(!INSTANCE.isPaused) {
                    INSTANCE.hideLoading();
                }
            }
            // The toast sits outside the INSTANCE check, so it is shown whether or not INSTANCE is
            // set.
            Toast.makeText(getApplicationContext(),
                    getString(R.string.tweet_retweet_toast), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Runs after a favorite change. The cursor is requeried so the row shows the new "favorited"
     * value, and that value chooses between the add and remove toast.
     */
    private final Runnable toastFavorite = new Runnable() {
        public void run() {
            if (INSTANCE != null) {
                INSTANCE.myCursor.requery();
                // crtId is the row position saved in onContextItemSelected when the favorite item
                // was chosen.
                INSTANCE.myCursor.moveToPosition(crtId);
                boolean add;
                if(INSTANCE.myCursor.getInt(INSTANCE.myCursor.getColumnIndex("favorited")) > 0) {
                    add = true;
                } else {
                    add = false;
                }
                if(!INSTANCE.isPaused) {
                    INSTANCE.hideLoading();
                }
                Toast.makeText(getApplicationContext(), 
                        add ? R.string.add_favorite : R.string.remove_favorite, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Runs after a successful delete. It only shows a toast and restores the icon, without
     * requerying the list.
     */
    private final Runnable toastDelete = new Runnable() {
        public void run() {
            if (INSTANCE != null) {
                Toast.makeText(getApplicationContext(), 
                        R.string.remove_tweet, Toast.LENGTH_LONG).show();
                if(!INSTANCE.isPaused) {
                    INSTANCE.hideLoading();
                }
            }
        }
    };

    /**
     * Shared error path for all background requests. It resets the loading state of whichever load
     * failed, then shows either the pending dialog or a toast of errorMsg.
     */
    private final Runnable showError = new Runnable() {
        public void run() {
            if (INSTANCE != null) {
                // Without a window no dialog can be shown, so every reset below is skipped as
                // well.
                if(INSTANCE.getWindow() == null) {
                    // window has been destroyed
                    // can't show the dialog
                } else {
                    if(INSTANCE.loadingDialog != null) {
                        if(INSTANCE.loadingDialog.getWindow() == null) {
                            // loading dialog view has been destroyed
                            // can't dismiss it
                        } else {
                            INSTANCE.loadingDialog.dismiss();
                        }
                    }
                    
                    // Undoes what getNew and showNew would have done: hides the empty-list
                    // placeholder and brings the footer back unless everything is loaded.
                    if (INSTANCE.isLoadingNew) {
                        if(INSTANCE.listLoading != null) {
                            INSTANCE.listLoading.setVisibility(View.GONE);
                        }
                        if(!INSTANCE.loadedEverything) {
                            INSTANCE.footerView.setVisibility(View.VISIBLE);
                        }
                        INSTANCE.isLoadingNew = false;
                    }
                    
                    // Cleared unconditionally, so a failed page of older tweets can be retried by
                    // scrolling.
                    INSTANCE.isLoadingOlder = false;
                    
                    if (!INSTANCE.isPaused) {
                        INSTANCE.hideLoading();
                    }
                    
                    // removeDialog comes first so that onCreateDialog builds the dialog again with
                    // the current errorMsg and does not reuse a cached dialog.
                    if(dialogId >= 0) {
                        INSTANCE.removeDialog(dialogId);
                        INSTANCE.showDialog(dialogId);
                        dialogId = -1;
                    } else if(!TextUtils.isEmpty(errorMsg)){
                        Toast.makeText(getApplicationContext(), 
                                errorMsg, Toast.LENGTH_LONG).show();
                    }
                }               
            }
        }
    };

    /**
     * The visible activity, set in onCreate and onResume and cleared in its own onDestroy. The
     * Runnables check it so results posted after destroy are dropped.
     */
    private static RetweetsTimeline INSTANCE = null;
    
    /**
     * Order matters here: the account and owner ids must exist before the query, initUI must add
     * the footer before createAdapter sets the adapter, and sharedPrefs must be loaded before
     * createAdapter reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        // initialize logging
        Utils.enableDump(getApplicationContext());
        
        // load the current account if none is set
        if(AccountManager.getCurrentAccount() == null) {
            // The fallback account id and Twitter id read further down depend on a current account
            // being loaded.
            AccountManager.loadCurrentAccount(getApplicationContext());
        }
        
        INSTANCE = this;
        
        Intent iRetweetsTimeline = getIntent();
        
        // gimme the accountId
        if (iRetweetsTimeline.hasExtra(EXTRAS_ACCOUNT_ID)) { // is there any account_id set ?
            accountId = iRetweetsTimeline.getStringExtra(EXTRAS_ACCOUNT_ID);
        } else { // nope, no account_id set
            // get the current account id
            accountId = AccountManager.getCurrentAccountId();
        }
        
        // retrieve the saved instance
        if(savedInstanceState != null) {
            // Each value is restored only if present. crtPage restored here makes the first query
            // load as many pages as were shown before.
            if(savedInstanceState.containsKey(BUNDLE_KEY_CURRENT_PAGE)) {
                crtPage = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_PAGE);
            }
            if(savedInstanceState.containsKey(BUNDLE_KEY_LOADING_NEW)) {
                isLoadingNew = savedInstanceState.getBoolean(BUNDLE_KEY_LOADING_NEW);
            }
            if(savedInstanceState.containsKey(BUNDLE_KEY_LOADING_OLDER)) {
                isLoadingOlder = savedInstanceState.getBoolean(BUNDLE_KEY_LOADING_OLDER);
            }
            if(savedInstanceState.containsKey(BUNDLE_KEY_LOADED_EVERYTHING)) {
                loadedEverything = savedInstanceState.getBoolean(BUNDLE_KEY_LOADED_EVERYTHING);
            }
            if(savedInstanceState.containsKey(BUNDLE_KEY_ACTION)) {
                // The saved action replaces the intent's action, so a re-created activity gets
                // SAVED_INSTANCE and does not fetch again.
                iRetweetsTimeline.setAction(savedInstanceState.getString(BUNDLE_KEY_ACTION));
            }
        }
        
        // gimme the my_id (owner_id)
        // use my_id
        if (iRetweetsTimeline.hasExtra(EXTRAS_MY_ID)) {
            // The account's Twitter id is the default when the extra has no usable value.
            myId = iRetweetsTimeline.getLongExtra(EXTRAS_MY_ID, AccountManager.getTwitterID(accountId));
        } else {
            // use the account_id for the timeline (equivalent to my_id)
            myId = AccountManager.getTwitterID(accountId);
        }
        
        // set default data
        if(iRetweetsTimeline.getData() == null) {
            // Without data, the query targets the timeline row for TYPE_RT_OF_ME.
            iRetweetsTimeline.setData(ContentUris.withAppendedId(DB.Twitter.Timelines.URI,
                    DB.Twitter.Timelines.TYPE_RT_OF_ME));
        }
        
        // set default action
        if (iRetweetsTimeline.getAction() == null) { // there is no action set
            // A fresh start with no action fetches new tweets below.
            iRetweetsTimeline.setAction(ACTION_GET_UPDATES);
        }
        
        srvManager = TwitterServiceManager.getInstance();

        setContentView(R.layout.timeline);
        
        if(savedInstanceState == null) {
            // The view is counted only for a fresh start, not for a re-creation.
            Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
        }
        
        // Looks up the title bar views and adds the footer. Both are used by createAdapter and the
        // loading code below.
        initUI();
        
        ListView lvTimeline = getListView();
        lvTimeline.setItemsCanFocus(true);
        lvTimeline.setOnScrollListener(this);
        lvTimeline.setOnCreateContextMenuListener(this);

        // we need the SharedPreferences
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // specify the limit
        perPage = PER_PAGE_FINAL;
        // Same order as the placeholders in TIMELINE_WHERE.
        String[] timelineWhereParams = {
            accountId, String.valueOf(this.myId), accountId
        };
        if (myCursor != null) {
            stopManagingCursor(myCursor);
        }
        
        // get the cursor
        try {
            // The LIMIT covers crtPage pages, and the sort puts the newest tweet_id first, which
            // getNew and getOlder rely on when they read the first and last rows.
            myCursor = DbProvider.contentResolver.query(iRetweetsTimeline.getData(), TWEETS_PROJECTION,
                    TIMELINE_WHERE, timelineWhereParams, "tweet_id DESC LIMIT 0," + crtPage * perPage);
            startManagingCursor(myCursor);
        } catch (SQLiteException sqle) {
            // The dialog is built by onCreateDialog from errorMsg. Its OK button finishes the
            // activity.
            errorMsg = sqle.getMessage(); 
            dialogId = DIALOG_SQLITE_ERROR;
            runOnUiThread(showError);
            // On this path no adapter is set and the rest of onCreate does not run.
            return;
        }

        // create and set the adapter
        createAdapter();

        // The footer starts hidden in initUI and is shown unless a restored state says everything
        // is already loaded.
        if(!loadedEverything) {
            footerView.setVisibility(View.VISIBLE);
        }
        
        // With rows present, any placeholder is hidden and dropped. With none, it is inflated from
        // the stub if needed and shown until showNew hides it.
        if(myCursor.moveToFirst()) { // we have tweets
            if(listLoading != null) {
                listLoading.setVisibility(View.GONE);
                listLoading = null;
            }
        } else { // we don't have any tweets
            // loading stuff
            listLoading = findViewById(R.id.list_loading);
            if(listLoading == null) {
                ViewStub stub = (ViewStub)findViewById(R.id.stub_loading);
                listLoading = stub.inflate();
            }
            listLoading.setVisibility(View.VISIBLE);
        }

        String myAction = iRetweetsTimeline.getAction();
        if (myAction != null) {
            if (myAction.equals(ACTION_GET_UPDATES)) {
                // The action is cleared, so onSaveInstanceState will store SAVED_INSTANCE and a
                // later re-creation will skip this fetch.
                iRetweetsTimeline.setAction(null);
                getNew();
            } else if (myAction.equals(ACTION_SAVED_INSTANCE)) {
                iRetweetsTimeline.setAction(null);
            }
        }
        
        // scroll to the first tweet
        lvTimeline.setSelection(0);
        // move the cursor to the first tweet
        myCursor.moveToFirst();
    }

    /**
     * An empty timeline triggers a fetch each time the activity starts. getNew ignores the call if
     * onCreate already started one. Otherwise the cursor is put back at the row it was on.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(myCursor != null && !myCursor.isClosed()) {
            int pos = myCursor.getPosition();
            // moveToFirst is used here only to test for rows, which is why the old position is
            // kept and restored.
            if(!myCursor.moveToFirst()) { // we have no tweets
                // show the 'Loading' message
                listLoading = findViewById(R.id.list_loading);
                if(listLoading == null) {
                    ViewStub stub = (ViewStub)findViewById(R.id.stub_loading);
                    listLoading = stub.inflate();
                }
                listLoading.setVisibility(View.VISIBLE);
                // get new tweets
                getNew();
            } else {
                myCursor.moveToPosition(pos);
            }            
        }
    };
    
    /**
     * Sets this instance back as INSTANCE, so results posted by background threads reach it. It
     * also shows the loading indicator according to the flags, since nothing is hidden while
     * paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        INSTANCE = this;
        isPaused = false;
        if(!isLoadingNew && !isLoadingOlder) {
            hideLoading();
        } else {
            showLoading();
        }
        // Reapplies a position saved while paused or in onSaveInstanceState, then clears it so it
        // is used only once.
        if(savedPos >= 0) {
            getListView().setSelectionFromTop(savedPos, savedY);
            if(myCursor != null && !myCursor.isClosed()) {
                myCursor.moveToPosition(savedPos);
            }
            savedPos = -1;
            savedY = -1;
        }
    }
    
    /**
     * The position is kept in fields as well as in the state bundle, so onResume can restore it if
     * this same instance comes back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ListView lv = getListView();
        savedPos = lv.getFirstVisiblePosition();
        View firstVisibleChild = lv.getChildAt(0);
        savedY = (firstVisibleChild == null) ? 0 : firstVisibleChild.getTop();
        outState.putInt(BUNDLE_KEY_CURRENT_PAGE, crtPage);
        outState.putBoolean(BUNDLE_KEY_LOADING_NEW, isLoadingNew);
        outState.putBoolean(BUNDLE_KEY_LOADING_OLDER, isLoadingOlder);
        outState.putBoolean(BUNDLE_KEY_LOADED_EVERYTHING, loadedEverything);
        String myAction = getIntent().getAction();
        // A null action means onCreate already handled it, and SAVED_INSTANCE stops the next
        // onCreate from fetching again.
        if(myAction == null) {
            outState.putString(BUNDLE_KEY_ACTION, ACTION_SAVED_INSTANCE);
        } else {
            outState.putString(BUNDLE_KEY_ACTION, myAction);
        }
        super.onSaveInstanceState(outState);
    }
    
    /**
     * A pending dialog or message is dropped while paused, and isPaused makes the Runnables leave
     * the title bar indicator alone.
     */
    @Override
    protected void onPause() {
        dialogId = -1;
        errorMsg = "";
        super.onPause();
        isPaused = true;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Releases the title bar views and the saved position.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        savedPos = -1;
        savedY = -1;
        icRefresh = null;
        loadingBar = null;
        // INSTANCE is cleared only if it still points here, because a newer instance may already
        // have replaced it in its own onCreate.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }
    
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    /**
     * Loads older tweets once the user scrolls near the end, but only when the footer is visible
     * and the empty view is not.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Triggers within 5 rows of the end. For example, first row 12 with 8 visible and 25 in
        // total gives 12 + 8 + 5 = 25 >= 25.
        if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount + 5 >= totalItemCount) {
            
            if (footerView.getVisibility() == View.VISIBLE 
                    && getListView().getEmptyView().getVisibility() != View.VISIBLE) {
                getOlder();
            }
        }
    }
 
    /**
     * Opens the tweet for a normal row. A gap row starts loading the missing tweets instead.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        myCursor.moveToPosition(position);
        // "timeline" values below TYPE_GAP are tweets, and TYPE_GAP and above are gap rows.
        if (myCursor.getInt(myCursor.getColumnIndex("timeline")) < DB.Twitter.Timelines.TYPE_GAP) {
            
            Intent iTweet = new Intent(getApplication(), Tweet.class);
            iTweet.putExtra("ui.twitter.tweet.message_id", myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")));
            iTweet.putExtra("ui.twitter.tweet.account_id", accountId);
            startActivity(iTweet);
            
        } else {
            // get the gap
            getGap(position);
        }
    }
    
    /**
     * Builds a menu only for tweet rows, picks the menu layout from tweet_type and adjusts its
     * items to the row's values.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
        if (myCursor.getInt(myCursor.getColumnIndex("timeline")) < DB.Twitter.Timelines.TYPE_GAP) {
            menu.setHeaderTitle(R.string.context_title_tweet);
            MenuInflater inflater = getMenuInflater();
            // Ordinary tweets and mentions share one menu, and the user's own tweets get the menu
            // that includes delete.
            switch(myCursor.getInt(myCursor.getColumnIndex("tweet_type"))) {
                case DB.Twitter.Tweets.TYPE_TWEET:
                case DB.Twitter.Tweets.TYPE_MENTION:
                    inflater.inflate(R.menu.context_tweet, menu);
                    break;
                case DB.Twitter.Tweets.TYPE_OWN:
                    inflater.inflate(R.menu.context_tweet_own, menu);
                    break;
            }

            if(myCursor.getInt(myCursor.getColumnIndex("favorited")) > 0) {
                menu.findItem(R.id.context_favorite).setTitle(R.string.context_unfavorite);
            }
            
            // The retweeters item appears only when the row has a retweet count.
            if(myCursor.getInt(myCursor.getColumnIndex("retweet_count")) > 0) {
                menu.findItem(R.id.context_view_retweeters).setVisible(true);
            } else {
                menu.findItem(R.id.context_view_retweeters).setVisible(false);
            }
        }
    }
    
    /**
     * The cursor is moved to the clicked row first, so screenName and tweetId below and crtId
     * belong to that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
        // Saved so toastFavorite can read the same row after its requery.
        crtId = myCursor.getPosition();
        final String screenName = myCursor.getString(myCursor.getColumnIndex("screen_name"));
        final long tweetId = myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));
        
        switch (item.getItemId()) {
            case R.id.context_delete:
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this).setTitle(R.string.context_delete)
                .setMessage(R.string.remove_tweet_ask);
                deleteDialog.setPositiveButton(R.string.button_ok, 
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs only after the user confirms.
                        removeTweet(tweetId);   
                    }
                });
                deleteDialog.setNegativeButton(R.string.button_cancel, 
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();   
                    }
                });
                deleteDialog.show();
                break;
            case R.id.context_reply:
                Utils.reply(this, screenName, myCursor.getString(myCursor.getColumnIndex("message")), tweetId+"", null);
                break;
            case R.id.context_message:
                Composer.clearAccountSelectorArrays();
                Intent iComposer = new Intent(getApplication(), Composer.class);
                iComposer.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
                iComposer.putExtra("com.veldalin.ui.composer.to", "@" + screenName);
                startActivity(iComposer);
                break;
            // The row's values are kept in fields because the retweet dialog is built later in
            // onCreateDialog and acts on them from there.
            case R.id.context_retweet: // show the retweet menu
                retweetScreenname = screenName;
                retweetMessage = myCursor.getString(myCursor.getColumnIndex("message"));
                messageID = tweetId;
                showDialog(DIALOG_RETWEET_MENU);
                break;
            case R.id.context_favorite:
                // Toggles the favorite: a favorited row is removed from favorites, any other row
                // is added.
                favorite(tweetId, myCursor.getInt(myCursor.getColumnIndex("favorited")) > 0 ? false : true);
                break;
            case R.id.context_view_retweeters:
                Intent intent = new Intent(this, Friends.class);
                intent.putExtra("ui.twitter.friends.type", DB.Twitter.UserLists.TYPE_RETWEETERS);
                intent.putExtra("ui.twitter.friends.user_id", tweetId);
                startActivity(intent);
                break;
            case R.id.context_share:
                // For a retweeted row, the retweeter's author record supplies the sender name and
                // screen name, and the original author is passed as the source.
                if(myCursor.getLong(myCursor.getColumnIndex("retweeted_by_id")) > 0) {
                    Cursor retweetedByCursor = DbProvider.contentResolver.query(ContentUris.withAppendedId(DB.Twitter.Authors.URI,
                            myCursor.getLong(myCursor.getColumnIndex("retweeted_by_id"))), 
                            new String[] {
                            "_id",
                            "screen_name",
                            "full_name"
                        }, null, null, null);
                    
                    // The lookup cursor is managed only while in use and is closed right after the
                    // share.
                    startManagingCursor(retweetedByCursor);
                    
                    if(retweetedByCursor != null && retweetedByCursor.moveToFirst()) {
                        String senderName = retweetedByCursor.getString(retweetedByCursor.getColumnIndex("full_name"));
                        String retweetedFromScreenName = screenName;
                        String senderScreenName = retweetedByCursor.getString(retweetedByCursor.getColumnIndex("screen_name"));
                        String linkToTweet = "http://twitter.com/" + senderScreenName + "/status/" + tweetId;
                        String message = myCursor.getString(myCursor.getColumnIndex("message"));
                        
                        Utils.shareByEmail(this, senderName, senderScreenName, message, linkToTweet, retweetedFromScreenName);
                    }
                    
                    if(retweetedByCursor != null && !retweetedByCursor.isClosed()) {
                        stopManagingCursor(retweetedByCursor);
                        retweetedByCursor.close();
                    }
                } else {
                    // A row that is not a retweet is shared with its own author as the sender and
                    // no source.
                    String senderName = myCursor.getString(myCursor.getColumnIndex("full_name"));
                    String senderScreenName = screenName;
                    String linkToTweet = "http://twitter.com/" + senderScreenName + "/status/" + tweetId;
                    String message = myCursor.getString(myCursor.getColumnIndex("message"));
                    
                    Utils.shareByEmail(this, senderName, senderScreenName, message, linkToTweet, null);
                }
                
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The shared timeline options menu is reused, with the mute item hidden on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.options_timeline, menu);
        menu.findItem(R.id.opt_mute).setVisible(false);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
     * Any item not matched below is ignored, and the method still returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Intent intent = null;
        
        switch(item.getItemId()) {
            case R.id.opt_accounts:
                intent = new Intent(getApplication(), Welcome.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setAction("com.veldalin.ui.welcome.show");
                startActivity(intent);
                // The accounts screen replaces this one: the back stack is cleared to it and this
                // activity finishes.
                finish();
                break;
            case R.id.opt_settings:
                intent = new Intent(getApplication(), Settings.class);
                startActivity(intent);
                break;
            case R.id.opt_lists:
                intent = new Intent(getApplication(), ListsSpace.class);
                intent.putExtra("ui.twitter.listsspace.owner_id", myId);
                startActivity(intent);
                break;
            case R.id.opt_tt:
                intent = new Intent(getApplication(), SearchSpace.class);
                intent.putExtra("ui.twitter.searchspace.type", SearchSpace.TAB_TT);
                startActivity(intent);
                break;
        }
        return true;
    }
    
    /**
     * Builds each dialog from the current errorMsg or retweet fields. showError calls removeDialog
     * first, so each error gets a fresh dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        
        AlertDialog alertDialog = null;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        switch(id) {
            case DIALOG_UNAUTHORIZED:
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(R.string.timeline_unauthorized_title);
                dialog.setMessage(R.string.timeline_unauthorized_message);
                dialog.setPositiveButton(R.string.button_ok, 
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                });
                break;
            case DIALOG_CONNECTION_ERROR:
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(R.string.error_title);
                dialog.setMessage(errorMsg);
                dialog.setPositiveButton(R.string.button_ok, null);
                // The message has been copied into the builder, so it is cleared here to stop it
                // from showing again as a toast.
                errorMsg = "";
                break;
            case DIALOG_SQLITE_ERROR:
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(R.string.error_title);
                dialog.setMessage(errorMsg);
                dialog.setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
                errorMsg = "";
                break;
            case DIALOG_RETWEET_MENU:
                dialog.setTitle(R.string.tweet_retweet_menu_title);
                dialog.setItems(new CharSequence[]{getString(R.string.tweet_retweet_menu_retweet), 
                        getString(R.string.tweet_retweet_menu_quote)}, 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The first choice retweets messageID through the service, and the
                                // second opens a quote of the saved screen name and message.
                                switch (which) {
                                    case 0:
                                        retweet();
                                        break;
                                    case 1:
                                        Utils.quote(RetweetsTimeline.this, retweetScreenname, retweetMessage, null);
                                        break;
                                }
                            }
                        }
                    );
                break;
            case DIALOG_RETWEET_ERROR:
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(R.string.retweet_error_title);
                dialog.setMessage(R.string.retweet_error_message);
                dialog.setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                break;
            // An unknown id returns null.
            default:
                return alertDialog;
        }
        // alertDialog is still null at this point, so every known id ends by clearing dialogId and
        // building the dialog.
        if(alertDialog == null) {
            dialogId = -1;
            alertDialog = dialog.create();
        }     
        return alertDialog;
    }
    
    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(getApplication(), SearchSpace.class));
        return true;
    }
    
    /**
     * Builds the list adapter over myCursor. The display choices come from the preferences, and
     * the query parts are passed along so the Runnables can requery with runQuery.
     */
    private void createAdapter() {
    	
    	boolean fullName = sharedPrefs.getBoolean(getString(R.string.fullname_key), false);
    	// The text size preference is stored as a string and parsed here. A stored value that is
    	// not a number throws NumberFormatException.
    	int fontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
    	boolean previewPictures = sharedPrefs.getBoolean(getString(R.string.preview_pics_key), true);
    	boolean showAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
        boolean absoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);
    	
        String[] timelineWhereParams = {
            accountId, String.valueOf(this.myId), accountId
        };
        
        // Three row layouts (tweet, gap, gap being loaded) and two parallel arrays pairing each
        // column with a view. "message" is bound twice, to the text and to the attachment
        // previews. The name view shows full_name or screen_name depending on the preference.
        PagedCursorAdapter tweetsAdapter = new PagedCursorAdapter(this,
                new int[] {
                    R.layout.timeline_item,
                    R.layout.timeline_gap,
                    R.layout.timeline_gap_loading
                },
                myCursor,
                new String[] {
                    "avatar_url",
                    fullName ? "full_name" : "screen_name",
                    "message",
                    "tweet_sent",
                    "retweeted_by_id",
                    "message"
                },
                new int[] {
                    R.id.preview,
                    R.id.name,
                    R.id.message,
                    R.id.updated,
                    R.id.retweeted_by,
                    R.id.attach_previews
                },
                getIntent().getData(), TWEETS_PROJECTION, TIMELINE_WHERE, timelineWhereParams,
                "tweet_id DESC", "screen_name"
            );
        
        // BinderTimeline fills the views from the font size, picture, avatar and time-format
        // preferences.
        BinderTimeline tweetBinder = new BinderTimeline(this, fontSize, previewPictures, showAvatars, absoluteTime);
        tweetsAdapter.setViewBinder(tweetBinder);
        
        setListAdapter(tweetsAdapter);
    }
    
    /**
     * Refresh icon that showLoading and hideLoading swap with loadingBar. It is set in initUI and
     * nulled in onDestroy.
     */
    private View icRefresh;
    
    /**
     * Wires the title bar and adds the footer. It must run before createAdapter and before any
     * showLoading call, which needs loadingBar and aniRotate.
     */
    private void initUI() {
        aniRotate = Utils.createAniRotate();
        
        loadingBar = findViewById(R.id.titlebar_loading);
        icRefresh = findViewById(R.id.titlebar_refresh);
        
        // The logo returns to the Space activity, clearing any activities stacked above it.
        findViewById(R.id.titlebar_logo).setOnClickListener(new OnClickListener() { 
            public void onClick(View v) { 
                Intent iHome = new Intent(RetweetsTimeline.this, Space.class); 
                iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
                startActivity(iHome); 
            } 
        });
        
        
        TextView tvTitle = (TextView)findViewById(R.id.titlebar_spring);
        tvTitle.setText(R.string.retweets_title);
        tvTitle.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Utils.printLogInfo("CLICK", "DING DONG >>> GO TO TOP");
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Tapping the title scrolls back to the top in steps through callMe.
                callMe();
            }
        });
        
        
        
        findViewById(R.id.titlebar_refresh).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Utils.printLogInfo("CLICK", "DING DONG >>> REFRESH");
                getNew();
            }
        });
        
        findViewById(R.id.titlebar_compose).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Composer.clearAccountSelectorArrays();
                Intent iComposer = new Intent(getApplication(), Composer.class);
                startActivity(iComposer);                
            }
        });
        
        findViewById(R.id.titlebar_search).setOnClickListener(new OnClickListener() { 
            public void onClick(View v) { 
                startActivity(new Intent(getApplication(), SearchSpace.class)); 
            } 
        });
        
        
        
        // The footer is added before createAdapter sets the adapter, the order ListView has
        // required for footers on older releases. Passing false keeps the footer from being
        // selected.
        footerView = getLayoutInflater().inflate(R.layout.timeline_footer, null);
        footerView.setVisibility(View.GONE);
        getListView().addFooterView(footerView, null, false);
    }
    
    /**
     * Starts the stepwise scroll to the top, but only when the first visible row is beyond row 1.
     */
    private void callMe(){
        ListView l = getListView();
        int firstVisibleItemPosition = l.getFirstVisiblePosition();
        
        // The Runnable is posted rather than run directly, so each step happens after the list has
        // handled the previous selection.
        if(firstVisibleItemPosition > 1) {
            l.getHandler().post(scrollUp);
        }
    }
    
    /**
     * Fetches tweets newer than the newest stored row on a low-priority thread, then posts
     * showNew, or showError on failure.
     */
    protected void getNew() {
        // A second call while a fetch is running does nothing.
        if(!isLoadingNew) {
            isLoadingNew = true;
            showLoading();
            countNew = 0;
            boolean empty = false;
            // The cursor counts as empty when it is missing, closed or has no rows.
            if(myCursor == null || myCursor.isClosed() || !myCursor.moveToFirst()) {
                empty = true;
            }
            // An empty list passes -2. Otherwise the value is one less than the first row's
            // my_tweet_id, which is the newest because of the tweet_id DESC order.
            final long sinceId = (empty) ? -2 : myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")) - 1;
            Thread t = new Thread() {
                public void run() {
                    try {
                        Object[] result = srvManager.getTimeline(accountId,
                                DB.Twitter.Timelines.TYPE_RT_OF_ME, -1L,
                                sinceId, perPage, false, null);
                        countNew = (Integer)result[1];
                    } catch (ConnectionException e) {
                        // A 401 status shows the unauthorized dialog, whose OK button finishes the
                        // activity. Any other status becomes a toast with the exception's text.
                        switch(e.getStatusCode()) {
                            case 401:
                                dialogId = DIALOG_UNAUTHORIZED;
                                break;
                            default:
                                errorMsg = getString(e.getTextId());
                                break;
                        }
                        runOnUiThread(showError);
                        return;
                    }
                    // countNew is written before this post, so showNew reads the count from this
                    // request.
                    runOnUiThread(showNew);
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    /**
     * Loads one more batch of older tweets. Stored rows are used first by requerying with more
     * pages, and only when those run out is the network asked for tweets older than the last row.
     */
    private void getOlder() {
        if(!isLoadingOlder && !loadedEverything) {
            isLoadingOlder = true;
            showLoading();
            countOlder = 0;
            // countAll lets showOlder tell whether the larger query returned any extra rows.
            countAll = myCursor.getCount();
            // crtPage becomes the number of full pages plus two. For example, 40 rows with perPage
            // 20 gives crtPage 4 and a limit of 80.
            crtPage = (countAll / perPage) + 2;
            boolean empty = false;
            // The stored stage needs no network call. showOlder is queued right away and simply
            // requeries.
            if(!loadedStored) {
                runOnUiThread(showOlder);
            } else {
                // The last row is the oldest one loaded, and its id becomes maxId. With no rows
                // there is nothing to page from, so only the indicator is reset.
                if(loadedStored && (myCursor == null || myCursor.isClosed() || !myCursor.moveToLast())) {
                    empty = true;
                }
                if(empty) {
                    hideLoading();
                } else {
                    final long maxId = myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                // One row more than a page is requested, starting at maxId, which
                                // is the oldest loaded tweet.
                                Object[] result = srvManager.getTimeline(accountId,
                                        DB.Twitter.Timelines.TYPE_RT_OF_ME, maxId,
                                        -1L, perPage + 1, false, null);
                                // result[1] is the count showOlder uses to decide whether
                                // everything is loaded.
                                countOlder = (Integer)result[1];
                            } catch (ConnectionException e) {
                                errorMsg = getString(e.getTextId());
                                runOnUiThread(showError);
                                return;
                            }
                            runOnUiThread(showOlder);
                        }
                    };
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.start();                    
                }
            }
        }
    }
    
    /**
     * Fills a gap row with the tweets between it and the next row. Nothing happens if the position
     * cannot be reached or the row is already being loaded.
     */
    private void getGap(int position) {
        boolean shouldGoOn = false;
        if(myCursor != null && !myCursor.isClosed() && myCursor.moveToPosition(position)) {
            shouldGoOn = true;
        } else {
            shouldGoOn = false;
        }
        // Only rows whose "timeline" value is below TYPE_GAP_LOADING are fetched, so tapping a gap
        // that is already loading does nothing.
        if(shouldGoOn && 
                myCursor.getInt(myCursor.getColumnIndex("timeline"))
                        < DB.Twitter.Timelines.TYPE_GAP_LOADING) {
            showLoading();
            // The upper bound is the gap row's id, and the lower bound is one less than the next
            // row's id, or -2 when the gap is the last row.
            final long maxId = myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));
            final long sinceId;
            // moveToNext shifts the cursor off the clicked row. The values needed from that row
            // were already read above.
            if(myCursor.moveToNext()) {
                sinceId = myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")) - 1;
            } else {
                sinceId = -2;
            }

            Thread t = new Thread() {
                public void run() {
                    int countGap;
                    try {
                        Object[] result = srvManager.getTimeline(accountId,
                                DB.Twitter.Timelines.TYPE_RT_OF_ME,
                                maxId, sinceId, perPage + 1, false, null);
                        // The count is only logged, and showGap requeries without changing
                        // crtPage.
                        countGap = (Integer)result[1];
                        Utils.printLogInfo("GAP_TWEETS", "countGap = " + countGap);
                    } catch (ConnectionException e) {
                        errorMsg = getString(e.getTextId());
                        runOnUiThread(showError);
                        return;
                    }
                    runOnUiThread(showGap);
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }        
    }
    
    /**
     * Retweets messageID, which was saved when the retweet item was picked, on a background
     * thread.
     */
    private void retweet() {
        showLoading();
        new Thread() {
            public void run() {
                try {
                    srvManager.retweet(accountId, messageID);
                } catch (ConnectionException e) {
                    // A 403 status gets its own retweet error dialog. Other statuses show the
                    // connection error dialog with the exception's text.
                    switch(e.getStatusCode()) {
                        case 403:
                            dialogId = DIALOG_RETWEET_ERROR;
                            break;
                        default:
                            dialogId = DIALOG_CONNECTION_ERROR;
                            errorMsg = getString(e.getTextId());
                            break;
                    }
                    runOnUiThread(showError);
                    return;
                }
                runOnUiThread(showRetweet);
            }
        }.start();        
    }
    
    /**
     * Adds or removes the favorite on a background thread. On success, toastFavorite reads the
     * updated row, and a failure becomes a toast through showError.
     */
    private void favorite(final long id, final boolean add) {
        showLoading();
        Thread t = new Thread() {
            public void run() {
                try {
                    if(add) {
                        srvManager.addFavorite(accountId, id);
                    } else {
                        srvManager.removeFavorite(accountId, id);
                    }
                } catch (ConnectionException e) {
                    errorMsg = getString(e.getTextId());
                    runOnUiThread(showError);
                    return;
                }
                runOnUiThread(toastFavorite);
            }
        };
        t.start();
    }
    
    /**
     * Deletes the status on a background thread. On success, toastDelete shows a toast, and a
     * failure becomes a toast through showError.
     */
    private void removeTweet(final long id) {
        showLoading();
        Thread t = new Thread() {
            public void run() {
                try {
                    srvManager.removeStatus(accountId, id);
                } catch (ConnectionException e) {
                    errorMsg = getString(e.getTextId());
                    runOnUiThread(showError);
                    return;
                }
                runOnUiThread(toastDelete);
            }
        };
        t.start();
    }
    
    /**
     * Replaces the refresh icon with the rotating bar. loadingBar must have been set by initUI.
     */
    private void showLoading() {
        if(icRefresh != null) {
            icRefresh.setVisibility(View.GONE);
        }
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.startAnimation(aniRotate);
    }
    
    /**
     * The reverse of showLoading: restores the refresh icon and stops the rotation.
     */
    private void hideLoading() {
        if(icRefresh != null) {
            icRefresh.setVisibility(View.VISIBLE);
        }
        loadingBar.setVisibility(View.GONE);
        loadingBar.clearAnimation();
    }
    
    /**
     * Back always finishes this activity.
     */
    @Override
    public void onBackPressed() {        
        finish();
    }
    
    /**
     * Name under which Metrics records a view of this screen in onCreate.
     */
    private static final String TAG = "TWITTER/RETWEETS_OF_ME";

}
