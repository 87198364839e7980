/*
 * Shows a list of saved searches, tweet search results or trending topics, chosen by the type
 * extra, read from local content-provider tables that background threads fill through the service
 * manager. onCreate restores the bundle, picks the type, and registers the instance in a static
 * slot for that type. It may clear the stored rows, then attaches a cursor adapter and starts
 * getNew. Each worker thread writes shared fields such as countNew, countOlder, errorMsg and
 * dialogId, then posts a runnable to the UI thread. That runnable finds its target activity
 * through the static slot, swaps or requeries the cursor, and resets the loading flags. Scrolling
 * near the end calls getOlder, which first widens the window over rows already stored and only
 * then asks the service for older tweets.
 */
package com.veldalin.ui.twitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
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
import com.veldalin.ui.Shortcut;
import com.veldalin.ui.Space;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.AltCursorAdapter;
import com.veldalin.util.ui.PagedCursorAdapter;

/**
 * Implements the scroll listener so that reaching the end of a result list pulls in older pages
 * through getOlder.
 */
public class Search extends ListActivity implements AbsListView.OnScrollListener {

    /**
     * With this action, onCreate deletes the stored rows for the query or topics, then fetches
     * again. The action is cleared from the intent afterwards, so a recreated activity does not
     * repeat the delete and fetch.
     */
    public static final String ACTION_GET_UPDATES = "ui.twitter.search.get_updates";
    /**
     * Stored in the saved bundle when the intent has no action left. On recreation, onCreate only
     * clears it, so neither the delete nor the fetch runs again.
     */
    public static final String ACTION_SAVED_INSTANCE = "ui.twitter.search.saved_instance";

    /**
     * Dialog ids for showDialog and dialogId. onCreateDialog builds only the retweet menu and the
     * retweet error dialog, and returns null for the others.
     */
    private static final int DIALOG_CONNECTION_ERROR = 0;
    private static final int DIALOG_RETWEET_MENU = 1;
    private static final int DIALOG_RETWEET_ERROR = 2;

    /**
     * Screen names passed to Metrics.trackActivityView in onCreate, one per tracked type.
     */
    private static final String TAG_SAVED = "TWITTER/SEARCH/SAVED";
    private static final String TAG_RESULTS = "TWITTER/SEARCH/RESULTS";
    private static final String TAG_TT = "TWITTER/SEARCH/TOPICS";

    /**
     * Set from the account extra, or else from the current account. It scopes every query, delete
     * and service call below.
     */
    private String accountId;

    private static final String TAG = "TWITTER.SEARCH_LIST";

    /**
     * Keys written by onSaveInstanceState and read back, each only if present, at the start of
     * onCreate.
     */
    private static final String BUNDLE_KEY_ACTION = "ui.twitter.search.action";
    private static final String BUNDLE_KEY_TYPE = "ui.twitter.search.bundle_type";
    private static final String BUNDLE_KEY_QUERY = "ui.twitter.search.bundle_query";
    private static final String BUNDLE_KEY_CURRENT_PAGE = "ui.twitter.search.crtPage";
    private static final String BUNDLE_KEY_LOADING_NEW = "ui.twitter.search.isLoadingNew";
    private static final String BUNDLE_KEY_LOADING_OLDER = "ui.twitter.search.isLoadingOlder";
    private static final String BUNDLE_KEY_LOADED_EVERYTHING = "ui.twitter.search.loadedEverything";
    /**
     * Intent extras read by onCreate, initUI and the options menu. Other Search instances opened
     * from a row or menu receive the query, the saved search id and the account.
     */
    public static final String EXTRAS_TYPE = "ui.twitter.search.type";
    public static final String EXTRAS_QUERY = "ui.twitter.search.query";
    public static final String EXTRAS_KEY_SEARCH_ID = "ui.twitter.search.saved_search_id";
    public static final String EXTRAS_ACCOUNT_ID = "ui.twitter.search.account.id";

    /**
     * Rows per page, for the local cursor window and for service fetches alike. The cursor is
     * limited to crtPage * PER_PAGE rows, so crtPage 3 shows at most 150.
     */
    private static final int PER_PAGE = 50;
    /**
     * String default for the text size preference, which attachAdapter parses with
     * Integer.parseInt.
     */
    private static final String FONT_SIZE_DEFAULT = "14";

    /**
     * -1 means no dialog is pending. retweet's worker sets it, and showError shows the dialog and
     * resets it to -1.
     */
    private int dialogId = -1;
    /**
     * Pages currently covered by the result cursor. showNew and getOlder raise it, and every
     * re-query uses LIMIT 0,crtPage*PER_PAGE.
     */
    private int crtPage = 1;
    protected int currentType = TYPE_FULL_SCREEN;
    protected String currentQuery;
    private boolean isLoadingNew = false;
    private boolean isLoadingOlder = false;
    /**
     * False while getOlder is still widening the window over rows already stored locally.
     * showOlder sets it when a wider window gains no rows, and from then on getOlder calls the
     * service.
     */
    protected boolean loadedStored;
    /**
     * Set by showOlder when a service fetch for older tweets returns nothing. The footer is then
     * removed and getOlder does nothing more.
     */
    protected boolean loadedEverything;

    /**
     * Tweet count reported by searchNew as data[0]. showNew uses it to shift the scroll position
     * down past the newly inserted rows.
     */
    private int countNew;
    /**
     * Count reported by searchOlder. Zero, after stored paging is over, marks the list as
     * complete.
     */
    private int countOlder;
    /**
     * Row count of the cursor before getOlder widens the window. showOlder compares the new count
     * against it to see whether stored rows ran out.
     */
    private int countAll;

    /**
     * Written by worker threads just before they post showError. The toast appears only when it is
     * non-empty.
     */
    private String errorMsg = "";
    /**
     * Exists only for the two result types. onScroll reads its visibility as the signal that more
     * pages may follow.
     */
    private View footerView;
    /**
     * listLoading is the empty-list placeholder inflated from a view stub. It is null whenever the
     * cursor had rows at attach time.
     */
    private View loadingBar,listLoading;
    private Animation aniRotate;
    private ProgressDialog loadingDialog;
    /**
     * The cursor currently shown. Every handler that swaps it calls stopManagingCursor on the old
     * one and startManagingCursor on the new one, so the activity tracks exactly one.
     */
    private Cursor myCursor;

    /**
     * Refresh icon in this activity's own title bar, or the parent's search button when embedded.
     * showLoading hides it, and hideLoading shows it again.
     */
    private View icRefresh;
    private TwitterServiceManager srvManager;

    /**
     * While true, completion runnables skip hideLoading and store the scroll target in
     * savedPos/savedY. onResume then applies both.
     */
    private boolean isPaused = false;
    /**
     * Saved first-visible position and its pixel offset. -1 means nothing is waiting to be
     * restored in onResume.
     */
    private int savedPos = -1;
    private int savedY = -1;

    /**
     * List kinds. TYPE_FULL_SCREEN is the default when no type extra is given, and TYPE_ALL_SEARCH
     * shares every code path with it.
     */
    public static final int TYPE_SAVED_SEARCH = 0;
    public static final int TYPE_ALL_SEARCH = 1;
    public static final int TYPE_TT_SEARCH = 2;
    public static final int TYPE_FULL_SCREEN = 4;
    public static final int TYPE_USERS_SEARCH = 3;
    /**
     * Static slots that let a runnable posted from a worker thread reach the live instance of its
     * type. Saved searches and all-search results share SS_INSTANCE. Every other type falls to
     * OTHER_INSTANCE.
     */
    protected static Search SS_INSTANCE = null;
    protected static Search TT_INSTANCE = null;
    private static Search OTHER_INSTANCE = null;

    private SharedPreferences sharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Asks for a 32-bit window with dithering enabled.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        Utils.enableDump(getApplicationContext());

        // Returns before any view is set when the shortcut account check fails. onResume repeats
        // the check and shows the alert.
        if (!Shortcut.checkShortcutAccount(this)) {
            return;
        }

        Intent intent = getIntent();

        // Restores paging and loading state. Each key is read only if present, so a missing key
        // keeps the field's default.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_KEY_CURRENT_PAGE)) {
                crtPage = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_PAGE);
            }
            if (savedInstanceState.containsKey(BUNDLE_KEY_TYPE)) {
                currentType = savedInstanceState.getInt(BUNDLE_KEY_TYPE);
            }
            if (savedInstanceState.containsKey(BUNDLE_KEY_QUERY)) {
                currentQuery = savedInstanceState.getString(BUNDLE_KEY_QUERY);
            }
            if (savedInstanceState.containsKey(BUNDLE_KEY_LOADING_NEW)) {
                isLoadingNew = savedInstanceState.getBoolean(BUNDLE_KEY_LOADING_NEW);
            }
            if (savedInstanceState.containsKey(BUNDLE_KEY_LOADING_OLDER)) {
                isLoadingOlder = savedInstanceState.getBoolean(BUNDLE_KEY_LOADING_OLDER);
            }
            if (savedInstanceState.containsKey(BUNDLE_KEY_LOADED_EVERYTHING)) {
                loadedEverything = savedInstanceState.getBoolean(BUNDLE_KEY_LOADED_EVERYTHING);
            }
            // Puts the saved action back on the intent: GET_UPDATES if it was never consumed,
            // otherwise ACTION_SAVED_INSTANCE.
            if (savedInstanceState.containsKey(BUNDLE_KEY_ACTION)) {
                intent.setAction(savedInstanceState.getString(BUNDLE_KEY_ACTION));
            }
        }

        // The account comes from the extra when present, so a list opened from another Search
        // keeps that list's account.
        if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
            accountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
        } else {
            accountId = AccountManager.getCurrentAccountId();
        }

        // The type extra decides the type here and replaces any value restored from the bundle
        // above. Without the extra, the type is TYPE_FULL_SCREEN.
        currentType = intent.getIntExtra(EXTRAS_TYPE, TYPE_FULL_SCREEN);

        // Registers this instance in its type's slot so that posted runnables can find it. Only
        // saved, all-search and topics types log a view metric.
        switch (currentType) {
            case TYPE_SAVED_SEARCH:
                SS_INSTANCE = this;
                Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_SAVED);
                break;
            case TYPE_ALL_SEARCH:
                SS_INSTANCE = this;
                Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_RESULTS);
                break;
            case TYPE_TT_SEARCH:
                TT_INSTANCE = this;
                Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_TT);
                break;
            default:
                OTHER_INSTANCE = this;
                break;
        }

        srvManager = TwitterServiceManager.getInstance();

        // A query extra replaces any query restored from the bundle.
        if (intent.hasExtra(EXTRAS_QUERY)) {
            currentQuery = intent.getStringExtra(EXTRAS_QUERY);
        }

        // The layout must be set before initUI, which looks up title bar and stub views in it.
        setContentView(R.layout.searches);

        initUI();

        // Item focus is allowed inside rows, and this activity serves as both the scroll listener
        // and the context-menu source for long presses.
        ListView listView = getListView(); 
        listView.setItemsCanFocus(true);
        listView.setOnScrollListener(this);
        listView.setOnCreateContextMenuListener(this);

        // Must be set before attachAdapter, whose result branch reads display preferences from it.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final String myAction = intent.getAction();
        Utils.printLogInfo(TAG, "action: " + myAction);

        // if the intent contains the special get new tweets action
        if (myAction != null && myAction.equals(ACTION_GET_UPDATES)) {

            // Deletes the stored rows before the adapter attaches, so the list starts empty and
            // the fetch below refills it. Result rows are keyed by owner_id = query.hashCode(), so
            // currentQuery must be non-null for these types.
            switch (currentType) {
                case TYPE_ALL_SEARCH:
                case TYPE_FULL_SCREEN:
                    // cleanup all previous results
                    DbProvider.contentResolver.delete(DB.Twitter.Timelines.URI, "timeline=? AND account_id=? AND owner_id=?",
                            new String[] {String.valueOf(DB.Twitter.Timelines.TYPE_SEARCH_TIMELINE),
                                    accountId, String.valueOf(currentQuery.hashCode())});
                    // Tells observers of the timelines URI that rows were removed.
                    DbProvider.contentResolver.notifyChange(DB.Twitter.Timelines.URI, null, false);
                    break;

                // Topics are deleted with no selection, so all stored topics go, whatever the
                // account.
                case TYPE_TT_SEARCH:
                    // cleanup all previous entries
                    DbProvider.contentResolver.delete(DB.Twitter.Topics.URI, null, null);
                    DbProvider.contentResolver.notifyChange(DB.Twitter.Topics.URI, null, false);
                    break;
            }
        }

        // Sets myCursor. The moveToFirst below relies on it being non-null.
        attachAdapter(currentType);

        // With no rows, shows the loading placeholder. The stub is inflated at most once, and
        // later calls reuse the view.
        if (myCursor.moveToFirst()) {
            listLoading = null;
        } else {
            if (listLoading == null) {
                ViewStub stub = (ViewStub)findViewById(R.id.stub_loading);
                listLoading = stub.inflate();
            }
            listLoading.setVisibility(View.VISIBLE);
        }

        // Clears the action before fetching, so onSaveInstanceState stores ACTION_SAVED_INSTANCE
        // and a rotation does not delete and refetch.
        if (myAction != null) {
            if (myAction.equals(ACTION_GET_UPDATES)) {
                intent.setAction(null);

                // A standalone list fetches only when a query was supplied. An embedded
                // saved-search list fetches only if nothing is stored yet. Other embedded types
                // always fetch.
                if (getParent() == null) {
                    if (intent.hasExtra(EXTRAS_QUERY)) {
                        getNew(currentType, currentQuery);
                    }
                } else {
                    if (currentType == TYPE_SAVED_SEARCH) {
                        if (!myCursor.moveToFirst()) {
                            getNew(currentType, currentQuery);
                        }
                    } else {
                        getNew(currentType, currentQuery);
                    }
                }
            } else if (myAction.equals(ACTION_SAVED_INSTANCE)) {
                intent.setAction(null);
            }
        }

        Utils.printLogInfo(TAG, "done onCreate()");
    }

    @Override
    protected void onStart() {
        Utils.printLogInfo(TAG,"onStart()");
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.printLogInfo(TAG, "onResume()");

        // Repeats the account check from onCreate. This time it shows the not-found alert instead
        // of returning silently.
        if (!Shortcut.checkShortcutAccount(this)) {
            Shortcut.notFoundAlert(this, R.string.shortcut_title, R.string.shortcut_account_not_found);
            return;
        }

        // Brings the title-bar indicator back in line with the flags, since completion runnables
        // skip hideLoading while paused.
        isPaused = false;
        if (isLoadingNew || isLoadingOlder) {
            showLoading();
        } else
            hideLoading();

        // Applies the position saved by onSaveInstanceState or by showNew while paused. The cursor
        // is moved there too, then both values are reset to -1.
        if (savedPos >= 0) {
            getListView().setSelectionFromTop(savedPos, savedY);
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.moveToPosition(savedPos);
            }
            savedPos = -1;
            savedY = -1;
        }
    }

    @Override
    protected void onPause() {
        Utils.printLogInfo(TAG,"onPause()");

        super.onPause();

        // Completion runnables read this flag to defer their UI changes until onResume.
        isPaused = true;
    }

    @Override
    protected void onStop() {
        Utils.printLogInfo(TAG,"onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the references to title-bar views, which may belong to the parent activity when
        // embedded.
        icRefresh = null;
        loadingBar = null;

        // Clears a slot only if this instance still holds it, so a newer instance of the same type
        // stays registered.
        switch (currentType) {
        case TYPE_SAVED_SEARCH:
        case TYPE_ALL_SEARCH:
            if (SS_INSTANCE == this) {
                SS_INSTANCE = null;
            }
            break;
        case TYPE_TT_SEARCH:
            if (TT_INSTANCE == this) {
                TT_INSTANCE = null;
            }
            break;
        default:
            if (OTHER_INSTANCE == this) {
                OTHER_INSTANCE = null;
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ListView listView = getListView();

        // Records the first visible row and its top pixel offset (0 when no child is laid out) for
        // onResume to restore.
        savedPos = listView.getFirstVisiblePosition();
        View firstVisible = listView.getChildAt(0);
        savedY = (firstVisible == null) ? 0 : firstVisible.getTop();

        outState.putInt(BUNDLE_KEY_CURRENT_PAGE, crtPage);
        outState.putInt(BUNDLE_KEY_TYPE, currentType);
        outState.putString(BUNDLE_KEY_QUERY, currentQuery);
        outState.putBoolean(BUNDLE_KEY_LOADING_NEW, isLoadingNew);
        outState.putBoolean(BUNDLE_KEY_LOADING_OLDER, isLoadingOlder);
        outState.putBoolean(BUNDLE_KEY_LOADED_EVERYTHING, loadedEverything);
        // An intent with no action left saves ACTION_SAVED_INSTANCE, so the restored intent is
        // never mistaken for a fresh launch.
        String myAction = getIntent().getAction();
        if (myAction == null) {
            outState.putString(BUNDLE_KEY_ACTION, ACTION_SAVED_INSTANCE);
        } else {
            outState.putString(BUNDLE_KEY_ACTION, myAction);
        }

        Utils.printLogInfo(TAG,"onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads older tweets once the view is within 5 rows of the end. For example, first 40,
        // visible 8 and total 52 gives 53 ≥ 52, so it loads. This holds only for result types with
        // the footer visible and the empty view hidden. The isLoadingOlder guard in getOlder
        // absorbs repeated scroll events.
        if ((currentType == TYPE_FULL_SCREEN || currentType == TYPE_ALL_SEARCH) && visibleItemCount > 0
                && (firstVisibleItem + visibleItemCount + 5) >= totalItemCount
                && footerView.getVisibility() == View.VISIBLE
                && !(getListView().getEmptyView().getVisibility() == View.VISIBLE)) {
            getOlder();
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means the search key does nothing on this screen.
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions the cursor on the clicked row; the footer was added as not selectable.
        myCursor.moveToPosition(position);
        switch (currentType) {
        case TYPE_SAVED_SEARCH:
            // Opens a new Search with the saved query and its id and no type extra, so that list
            // starts as TYPE_FULL_SCREEN and fetches at once.
            Intent iSearch = new Intent(this, Search.class);
            iSearch.setAction(ACTION_GET_UPDATES);
            iSearch.putExtra(EXTRAS_QUERY, myCursor.getString(myCursor.getColumnIndex("query")));
            iSearch.putExtra(EXTRAS_KEY_SEARCH_ID, myCursor.getLong(myCursor.getColumnIndex("_id")));
            iSearch.putExtra(EXTRAS_ACCOUNT_ID, accountId);
            startActivity(iSearch);
            break;

        case TYPE_FULL_SCREEN:
        case TYPE_ALL_SEARCH:
            // Opens the tweet screen for the row's my_tweet_id under the same account.
            Intent iTweet = new Intent(this, Tweet.class);
            iTweet.putExtra("ui.twitter.tweet.account_id", accountId);
            iTweet.putExtra("ui.twitter.tweet.message_id", myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")));
            startActivity(iTweet);
            break;

        case TYPE_TT_SEARCH:
            // Like a saved search but without a search id, so the new list's options menu offers
            // save and disables remove.
            Intent iTT = new Intent(this, Search.class);
            iTT.setAction(ACTION_GET_UPDATES);
            iTT.putExtra(EXTRAS_QUERY, myCursor.getString(myCursor.getColumnIndex("query")));
            iTT.putExtra(EXTRAS_ACCOUNT_ID, accountId);
            startActivity(iTT);
            break;

        }
    }

    private final Runnable scrollUp = new Runnable() {
        public void run() {

            int firstPos = getListView().getFirstVisiblePosition();

            // the weird speed stuff
            int skipCount = firstPos >> 2;

            // move to top if the new position is less than the step size
            getListView().setSelection(skipCount < 1 ? 0 : firstPos - skipCount);

            // Posts the next step until the list reaches the top.
            callMe();
        }
    };

    private void callMe() {
        // Reposts through the list's handler, so each step runs after the previous selection
        // change is processed.
        if (getListView().getFirstVisiblePosition() > 0) {
            getListView().getHandler().post(scrollUp);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);

        // Result rows get the tweet menu with the profile item shown. Saved searches get their own
        // menu, titled from myCursor's current row. Other types add no items.
        if (currentType == TYPE_FULL_SCREEN || currentType == TYPE_ALL_SEARCH) {
            menu.setHeaderTitle(R.string.context_title_tweet);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_tweet, menu);
            menu.findItem(R.id.context_profile).setVisible(true);
        } else if (currentType == TYPE_SAVED_SEARCH) {
            menu.setHeaderTitle(myCursor.getString(myCursor.getColumnIndex("name")));
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_saved_search, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Moves the cursor to the pressed row first, so every column read below comes from that
        // row.
        myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        if (currentType == TYPE_FULL_SCREEN || currentType == TYPE_ALL_SEARCH){
            final String screenName = myCursor.getString(myCursor.getColumnIndex("screen_name"));
            switch (item.getItemId()) {

            case R.id.context_profile:
                Intent intent = new Intent(getApplication(), Profile.class);
                intent.putExtra("ui.twitter.profile.user_id", myCursor.getLong(myCursor.getColumnIndex("sender_id")));
                intent.putExtra("ui.twitter.profile.account.id", accountId);
                startActivity(intent);
                break;

            case R.id.context_reply:
                Utils.reply(this, screenName, myCursor.getString(myCursor.getColumnIndex("message")), null, accountId);
                break;

            case R.id.context_message:
                Composer.clearAccountSelectorArrays();

                Intent iComposer = new Intent(this, Composer.class);
                iComposer.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
                iComposer.putExtra("com.veldalin.ui.composer.to", "@"+screenName);
                iComposer.putExtra("com.veldalin.ui.account_id", accountId);
                startActivity(iComposer);
                break;

            case R.id.context_retweet:
                // Stores the row's data in fields, because the retweet dialog and retweet() read
                // it later, after the cursor may have moved.
                retweetScreenname = screenName;
                retweetMessage = myCursor.getString(myCursor.getColumnIndex("message"));
                messageID = myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));
                showDialog(DIALOG_RETWEET_MENU);
                break;

            case R.id.context_favorite:
                favorite(myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")));
                break;

            case R.id.context_mute_user:
                mute(screenName);
                break;

            case R.id.context_share:
                String fullName = myCursor.getString(myCursor.getColumnIndex("full_name"));
                // Builds the status link for sharing from the screen name and tweet id.
                String statusUrl = "http://twitter.com/" + screenName + "/status/" + myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));
                String message = myCursor.getString(myCursor.getColumnIndex("message"));
                Utils.shareByEmail(this, fullName, screenName, message, statusUrl, null);
                break;
            }
        } else {
            // Covers the non-result types, whose menus offer view and remove for saved searches.
            switch (item.getItemId()) {
            case R.id.context_view_search:
                Intent iSearch = new Intent(this, Search.class);
                iSearch.setAction(ACTION_GET_UPDATES);
                iSearch.putExtra(EXTRAS_QUERY, myCursor.getString(myCursor.getColumnIndex("query")));
                iSearch.putExtra(EXTRAS_KEY_SEARCH_ID, myCursor.getLong(myCursor.getColumnIndex("_id")));
                iSearch.putExtra(EXTRAS_ACCOUNT_ID, accountId);
                startActivity(iSearch);
                break;
            case R.id.context_remove_search:
                removeSearch(myCursor.getLong(myCursor.getColumnIndex("_id")));
                break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only a standalone list adds its own options menu. When embedded, the parent handles the
        // menu.
        if (getParent() == null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.options_search, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (getParent() == null) {
            Intent intent = getIntent();
            // With a query, the save item is disabled if a saved search id is present, and remove
            // is disabled otherwise. Without a query, both stay enabled.
            if (intent.hasExtra(EXTRAS_QUERY)) {
                if (intent.hasExtra(EXTRAS_KEY_SEARCH_ID)) {
                    menu.findItem(R.id.opt_save_search).setEnabled(false);
                } else {
                    menu.findItem(R.id.opt_remove_search).setEnabled(false);
                }
            }
            return true;
        } else {
            return super.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Occurs when an options menu item is selected.
     *
     * @param item The selected menu item
     * @return true if the menu is consumed, false otherwise
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getParent() != null) {
            return super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
            // Saves the current query in the background. saveSearch ignores an empty query.
            case R.id.opt_save_search:
                saveSearch(currentQuery);

                break;

            case R.id.opt_remove_search:

                Intent intent = getIntent();
                if (intent.hasExtra(EXTRAS_KEY_SEARCH_ID)) {
                    long id = intent.getLongExtra(EXTRAS_KEY_SEARCH_ID, 0);
                    // Removes and closes the screen only for a positive saved-search id. Otherwise
                    // the item does nothing.
                    if (id > 0) {
                        removeSearch(id);
                        finish();
                    }
                }

                break;
            }
            return true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        switch (id) {
        // The framework creates each dialog id once and reuses it, so the click handler reads the
        // retweet fields at click time rather than capturing them. Item 0 retweets messageID, and
        // item 1 opens a quote of the stored name and text.
        case DIALOG_RETWEET_MENU:
            dialog.setTitle(R.string.tweet_retweet_menu_title);
            dialog.setItems(new CharSequence[]{getString(R.string.tweet_retweet_menu_retweet), getString(R.string.tweet_retweet_menu_quote)}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                        retweet();
                        break;
                    case 1:
                        Utils.quote(Search.this, retweetScreenname, retweetMessage, accountId);
                        break;
                    }
                }
            });
            break;
        // Shown by showError when retweet's worker sets dialogId after a 403 status.
        case DIALOG_RETWEET_ERROR:
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setTitle(R.string.retweet_error_title);
            dialog.setMessage(R.string.retweet_error_message);
            dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            break;
        default:
            return null;
        }
        return dialog.create();
    }

    private void initUI() {
        aniRotate = Utils.createAniRotate();
        // Standalone, the activity wires its own title bar. Embedded, it hides the title bar and
        // takes the loading bar and refresh button from the parent, so showLoading and hideLoading
        // change the parent's views.
        if (getParent() == null) {
            findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent iHome = new Intent(Search.this, Space.class);
                    iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(iHome);
                }
            });

            loadingBar = findViewById(R.id.titlebar_loading);
            icRefresh = findViewById(R.id.titlebar_refresh);

            View vTitle = findViewById(R.id.titlebar_spring);

            // When launched with a query, the title shows the results heading and the query text.
            if (getIntent().hasExtra(EXTRAS_QUERY)) {
                TextView tvTitle1 = (TextView)findViewById(R.id.titlebar_spring_1);
                TextView tvTitle2 = (TextView)findViewById(R.id.titlebar_spring_2);
                tvTitle1.setText(R.string.search_results_title);
                tvTitle2.setText(currentQuery);
            }

            // Tapping the title gives haptic feedback and scrolls to the top in steps through
            // callMe.
            vTitle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    callMe();
                }
            });

            // Refreshes with the current type and query. getNew ignores the tap while a fetch for
            // the same query is running.
            icRefresh.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getNew(currentType, currentQuery);
                }
            });

            findViewById(R.id.titlebar_compose).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Composer.clearAccountSelectorArrays();

                    Intent iComposer = new Intent(getApplication(), Composer.class);
                    startActivity(iComposer);
                }
            });
        } else {
            findViewById(R.id.search_titlebar).setVisibility(View.GONE);
            loadingBar = getParent().findViewById(R.id.titlebar_loading);
            icRefresh = getParent().findViewById(R.id.search_button);
        }

        // The footer is added hidden, before attachAdapter sets the adapter, because older
        // ListView versions accept footers only before an adapter is set.
        if (currentType == TYPE_ALL_SEARCH || currentType == TYPE_FULL_SCREEN) {
            footerView = getLayoutInflater().inflate(R.layout.timeline_footer, null);
            footerView.setVisibility(View.GONE);
            getListView().addFooterView(footerView, null, false);
        }
    }

    private void attachAdapter(int type) {
        // Sets the type before querying. The old cursor is kept until the new adapter is in place,
        // then closed at the end.
        currentType = type;

        Cursor oldCursor = myCursor;
        if (myCursor != null)
            stopManagingCursor(myCursor);

        switch (currentType) {
        case TYPE_SAVED_SEARCH:
            try {
                String[] projection = {
                        "_id", "account_id", "name",
                        "query"
                };

                // Saved searches for this account, in provider order.
                myCursor = DbProvider.contentResolver.query(DB.Twitter.Searches.URI, projection, "account_id = ?", new String[] { accountId }, null);
                startManagingCursor(myCursor);
            }
            catch (SQLiteException e1) {
                e1.printStackTrace();
                // On a query failure, myCursor still refers to the previous cursor. The old-cursor
                // check at the end then leaves it open.
                break;
            }

            AltCursorAdapter searchesAdapter = new AltCursorAdapter(
                    this,
                    new int[] {R.layout.search_item},
                    myCursor,
                    new String[] {"name", "_id"},
                    new int[] {R.id.search_name}
                    );

            // Reuses a CharArrayBuffer kept in each view's tag, so rebinding copies characters
            // without building a new String. copyStringToBuffer enlarges the buffer when a value
            // is longer than 140.
            AltCursorAdapter.ViewBinder binder = new AltCursorAdapter.ViewBinder() {
                private CharArrayBuffer messageCache = null;

                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    messageCache = (CharArrayBuffer)view.getTag();
                    if (messageCache == null) {
                        messageCache = new CharArrayBuffer(140);
                        view.setTag(messageCache);
                    }

                    cursor.copyStringToBuffer(columnIndex, messageCache);
                    TextView messageTV = (TextView)view;
                    int messageSize = messageCache.sizeCopied;
                    // An empty or null column copies 0 chars and clears the TextView's previous
                    // text.
                    if (messageSize != 0) {
                        messageTV.setText(messageCache.data, 0, messageSize);
                    } else {
                        messageTV.setText("");
                    }
                    return true;
                }
                @Override
                public int getItemViewType(Cursor cursor, int position) {
                    return 0;
                }
            };
            searchesAdapter.setViewBinder(binder);
            setListAdapter(searchesAdapter);
            break;

        case TYPE_ALL_SEARCH:
        case TYPE_FULL_SCREEN:
            // The account fills both the timelines and tweets conditions, and the query's hash
            // picks the owner_id rows. The adapter reuses these same arguments for its paged
            // re-queries.
            String[] selectionArgs = {accountId, String.valueOf(currentQuery.hashCode()), accountId};
            try {
                // Selects search-timeline rows, newest first, leaving out tweets from muted screen
                // names (mute_type 0) and tweets whose message contains a muted phrase (mute_type
                // 1). The LIMIT follows crtPage, so crtPage 2 shows at most 100 rows.
                myCursor = DbProvider.contentResolver.query(
                        ContentUris.withAppendedId(DB.Twitter.Timelines.URI,
                                DB.Twitter.Timelines.TYPE_SEARCH_TIMELINE),
                        Timeline.TIMELINE_PROJECTION,
                        "timelines.account_id = ? AND owner_id = ? AND tweets.account_id = ? AND screen_name NOT IN (SELECT mute_title FROM mute WHERE mute_type=0) AND my_tweet_id NOT IN (SELECT my_tweet_id FROM tweets,mute WHERE mute_type=1 AND message LIKE '%' || mute_title || '%')",
                        selectionArgs,
                        "my_tweet_id DESC LIMIT 0," + (crtPage * PER_PAGE));

                startManagingCursor(myCursor);
            }
            catch (SQLiteException e1) {
                e1.printStackTrace();
                break;
            }

            // The name column is full_name or screen_name, depending on the preference.
            boolean useFullName = sharedPrefs.getBoolean(getString(R.string.fullname_key), false);

            // Receives the URI, projection, selection, arguments and order without a LIMIT, so
            // runQuery("LIMIT 0,n") can later rebuild the cursor with a wider window. message is
            // bound to both the text view and the attachment previews.
            PagedCursorAdapter tweetsAdapter = new PagedCursorAdapter(
                    this,
                    new int[]{R.layout.timeline_item},
                    myCursor,
                    new String[]{ "avatar_url", useFullName ? "full_name" : "screen_name", "message", "tweet_sent", "retweeted_by_id", "message", "media", "favorited" },
                    new int[]{ R.id.preview, R.id.name, R.id.message, R.id.updated, R.id.retweeted_by, R.id.attach_previews, R.id.attach_previews, R.id.favorite_icon },
                    ContentUris.withAppendedId(DB.Twitter.Timelines.URI,
                            DB.Twitter.Timelines.TYPE_SEARCH_TIMELINE),
                    Timeline.TIMELINE_PROJECTION,
                    "timelines.account_id = ? AND owner_id = ? AND tweets.account_id = ? AND screen_name NOT IN (SELECT mute_title FROM mute WHERE mute_type=0) AND my_tweet_id NOT IN (SELECT my_tweet_id FROM tweets,mute WHERE mute_type=1 AND message LIKE '%' || mute_title || '%')",
                    selectionArgs,
                    "my_tweet_id DESC",
                    "screen_name");

            // The text size is stored as a string. A non-numeric value makes parseInt throw
            // NumberFormatException here.
            int fontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
            boolean previewPics = sharedPrefs.getBoolean(getString(R.string.preview_pics_key), true);
            boolean showAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
            boolean showAbsoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);

            BinderTimeline tweetsBinder = new BinderTimeline(this, fontSize, previewPics, showAvatars, showAbsoluteTime);
            tweetsAdapter.setViewBinder(tweetsBinder);
            setListAdapter(tweetsAdapter);
            // The footer reappears unless an earlier older-fetch found nothing left.
            if (!loadedEverything) {
                footerView.setVisibility(View.VISIBLE);
            }
            break;

        case TYPE_TT_SEARCH:

            try {
                // Topics are read with no account filter, matching the unfiltered delete.
                myCursor = DbProvider.contentResolver.query(DB.Twitter.Topics.URI, new String[] { "_id", "name", "query" }, null, null, null);
                startManagingCursor(myCursor);
            }
            catch (SQLiteException e1) {
                e1.printStackTrace();
                break;
            }

            AltCursorAdapter topicsAdapter = new AltCursorAdapter(
                    this,
                    new int[] {R.layout.search_item},
                    myCursor,
                    new String[] {"name"},
                    new int[] {R.id.search_name}
            );

            AltCursorAdapter.ViewBinder topicsBinder = new AltCursorAdapter.ViewBinder() {
                private CharArrayBuffer messageCache = null;

                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    messageCache = (CharArrayBuffer)view.getTag();
                    if (messageCache == null) {
                        messageCache = new CharArrayBuffer(140);
                        view.setTag(messageCache);
                    }

                    cursor.copyStringToBuffer(columnIndex, messageCache);
                    TextView messageTV = (TextView) view;
                    int messageSize = messageCache.sizeCopied;
                    if (messageSize != 0) {
                        messageTV.setText(messageCache.data, 0, messageSize);
                    } else {
                        messageTV.setText("");
                    }
                    return true;
                }
                @Override
                public int getItemViewType(Cursor cursor, int position) {
                    return 0;
                }
            };
            topicsAdapter.setViewBinder(topicsBinder);
            setListAdapter(topicsAdapter);
            break;
        }
        // It is closed here, once the new adapter no longer uses it.
        if (oldCursor != null && oldCursor != myCursor)
            oldCursor.close();
    }

    private final Runnable showNew = new Runnable() {
        public void run() {
            // Finds the target through the static slot for this instance's type. countNew and
            // sharedPrefs are read from the posting instance, and list state from the target.
            Search INSTANCE = null;
            switch (currentType) {
            case TYPE_SAVED_SEARCH:
            case TYPE_ALL_SEARCH:
                INSTANCE = SS_INSTANCE;
                break;
            case TYPE_TT_SEARCH:
                INSTANCE = TT_INSTANCE;
                break;
            default:
                INSTANCE = OTHER_INSTANCE;
            }
            if (INSTANCE != null) {
                ListView listView = INSTANCE.getListView();

                // Rows have arrived, so the empty-list placeholder is hidden.
                if (INSTANCE.listLoading != null)
                    INSTANCE.listLoading.setVisibility(View.GONE);

                if (INSTANCE.currentType == TYPE_ALL_SEARCH || INSTANCE.currentType == TYPE_FULL_SCREEN) {

                    // Position keeping defaults to on. When it is off, the list jumps to the top
                    // after new tweets arrive.
                    boolean keepPos = sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true);
                    int scrollPos = 0;
                    int scrollY = 0;
                    int tweetsOnScreen = 0;
                    if (keepPos) {
                        scrollPos = listView.getFirstVisiblePosition();
                        View firstVisible = listView.getChildAt(0);
                        scrollY = (firstVisible == null) ? 0 : firstVisible.getTop();
                        // Counts visible tweet rows, leaving out the footer when shown. Positions
                        // 0 to 9 with the footer visible give 9.
                        tweetsOnScreen = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 1 -
                                ((INSTANCE.footerView.getVisibility() == View.VISIBLE) ? 1 : 0);
                    }
                    Utils.printLogInfo("HACK", "scrollPos = " + scrollPos);
                    Utils.printLogInfo("HACK", "tweetsOnScreen = " + tweetsOnScreen);

                    PagedCursorAdapter cursorAdapter = (PagedCursorAdapter)INSTANCE.getListAdapter();

                    // if the current cursor already matches the number of loaded rows, there's no need to change it so just requery
                    if (countNew + scrollPos + tweetsOnScreen > (INSTANCE.crtPage * PER_PAGE)) {
                        INSTANCE.crtPage = ((countNew + scrollPos + tweetsOnScreen) / PER_PAGE) + 1;

                        if (INSTANCE.myCursor != null) {
                            INSTANCE.stopManagingCursor(INSTANCE.myCursor);
                        }

                        // Builds a fresh cursor with the larger LIMIT and hands it to the adapter
                        // in place of the old one.
                        INSTANCE.myCursor = cursorAdapter.runQuery("LIMIT 0," + (INSTANCE.crtPage * PER_PAGE));
                        INSTANCE.startManagingCursor(INSTANCE.myCursor);
                        cursorAdapter.changeCursor(INSTANCE.myCursor);

                    } else {
                        // The window is large enough, so the adapter's own cursor is re-adopted
                        // and requeried.
                        if (INSTANCE.myCursor != null) {
                            INSTANCE.stopManagingCursor(INSTANCE.myCursor);
                        }
                        INSTANCE.myCursor = cursorAdapter.getCursor();
                        INSTANCE.startManagingCursor(INSTANCE.myCursor);
                        INSTANCE.myCursor.requery();
                    }

                    // New tweets sort above the old ones, so the previous first row is now at
                    // scrollPos + countNew. Viewing row 10 when 30 arrive selects row 40 at the
                    // same pixel offset. While paused, the target is also saved for onResume.
                    if (keepPos) {

                        // Nothing was visible before the refresh, so the list stays at the top
                        // with the old offset.
                        if (tweetsOnScreen <= 0) {
                            Utils.printLogInfo("HACK", "tweetsOnScreen <= 0");
                            listView.setSelectionFromTop(0, scrollY);
                            if (INSTANCE.isPaused) {
                                INSTANCE.savedPos = 0;
                                INSTANCE.savedY = scrollY;
                            }
                        } else {
                            Utils.printLogInfo("HACK", "tweetsOnScreen > 0");
                            listView.setSelectionFromTop(scrollPos + countNew, scrollY);
                            if (INSTANCE.isPaused) {
                                INSTANCE.savedPos = scrollPos + countNew;
                                INSTANCE.savedY = scrollY;
                            }
                        }
                    } else {
                        listView.setSelection(0);
                    }

                } else {
                    // Saved searches and topics only need their cursor requeried to show the rows
                    // the worker stored.
                    AltCursorAdapter cursorAdapter = (AltCursorAdapter)INSTANCE.getListAdapter();
                    if (INSTANCE.myCursor != null)
                        INSTANCE.stopManagingCursor(INSTANCE.myCursor);
                    INSTANCE.myCursor = cursorAdapter.getCursor();
                    INSTANCE.startManagingCursor(INSTANCE.myCursor);
                    INSTANCE.myCursor.requery();
                }

                // While paused the indicator is left alone, and onResume resets it from the flags.
                if (!INSTANCE.isPaused)
                    INSTANCE.hideLoading();

                // The footer is shown again for result lists that may still have older pages.
                if (INSTANCE.currentType == TYPE_ALL_SEARCH || INSTANCE.currentType == TYPE_FULL_SCREEN) {
                    if (!INSTANCE.loadedEverything) {
                        INSTANCE.footerView.setVisibility(View.VISIBLE);
                    }
                }

                if (!listView.hasFocus()) {
                    listView.requestFocus();
                }

                // Cleared last, so a refresh request during this update is still refused by
                // getNew.
                INSTANCE.isLoadingNew = false;
            }
        }
    };

    private void getOlder() {
        // The guard lets one older-load run at a time and stops all loading once everything is in.
        if (!isLoadingOlder && !loadedEverything) {

            isLoadingOlder = true;
            showLoading();

            countOlder = 0;

            // Counts rows before widening the window. With 100 rows, crtPage becomes 100/50 + 2 =
            // 4, a window of 200.
            countAll = myCursor.getCount();
            crtPage = (countAll / PER_PAGE) + 2;

            // While stored rows may remain, only the window is widened, on the UI thread, with no
            // network call.
            if (!loadedStored)
                runOnUiThread(showOlder);
            else {
                // An empty or closed cursor has no oldest tweet to page from, so the indicator is
                // hidden and nothing is fetched.
                if (!(myCursor != null && !myCursor.isClosed() && myCursor.moveToLast())) {
                    hideLoading();
                    return;
                }
                // Rows are sorted newest first, so the last row holds the smallest loaded tweet
                // id, which bounds the older fetch.
                final long maxId = myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));

                Thread t = new Thread() {
                    public void run() {
                        try {
                            Utils.printLogInfo(TAG, "maxid: " + maxId);
                            // The service stores older tweets locally and returns their count as
                            // data[0].
                            Object data[] = srvManager.searchOlder(accountId, currentQuery, maxId, PER_PAGE);
                            countOlder = (Integer) data[0];
                        } catch (ConnectionException e) {
                            errorMsg = getString(e.getTextId());
                            runOnUiThread(showError);
                            return;
                        }

                        runOnUiThread(showOlder);
                    }
                };
                // Runs the fetch at minimum priority so it competes less with the UI thread.
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        }
    }

    private final Runnable showOlder = new Runnable() {
        public void run() {
            Search INSTANCE = null;
            switch (currentType) {
            case TYPE_SAVED_SEARCH:
            case TYPE_ALL_SEARCH:
                INSTANCE = SS_INSTANCE;
                break;
            case TYPE_TT_SEARCH:
                INSTANCE = TT_INSTANCE;
                break;
            default:
                INSTANCE = OTHER_INSTANCE;
                break;
            }

            if (INSTANCE != null) {
                // Widens the window when stored rows may still fill it or when the service added
                // rows. Otherwise the cursor stays as it is.
                if (!INSTANCE.loadedStored || countOlder > 0) {
                    PagedCursorAdapter cursorAdapter = (PagedCursorAdapter)INSTANCE.getListAdapter();

                    if (INSTANCE.currentType == TYPE_ALL_SEARCH || INSTANCE.currentType == TYPE_FULL_SCREEN) {

                        if (INSTANCE.myCursor != null)
                            INSTANCE.stopManagingCursor(INSTANCE.myCursor);
                        // Uses the crtPage that getOlder set on the posting instance.
                        INSTANCE.myCursor = cursorAdapter.runQuery("LIMIT 0," + (crtPage * PER_PAGE));
                        INSTANCE.startManagingCursor(INSTANCE.myCursor);
                        cursorAdapter.changeCursor(INSTANCE.myCursor);
                    } else {
                        if (INSTANCE.myCursor != null)
                            INSTANCE.stopManagingCursor(INSTANCE.myCursor);
                        INSTANCE.myCursor = cursorAdapter.getCursor();
                        INSTANCE.startManagingCursor(INSTANCE.myCursor);
                        INSTANCE.myCursor.requery();
                    }
                }

                // After stored paging ends, a service fetch of zero rows means nothing older
                // exists. The footer is removed, and getOlder's loadedEverything check stops
                // further requests.
                if (INSTANCE.loadedStored) {
                    if (countOlder == 0) {
                        INSTANCE.loadedEverything = true;
                        if (INSTANCE.currentType == TYPE_ALL_SEARCH || INSTANCE.currentType == TYPE_FULL_SCREEN)
                            INSTANCE.getListView().removeFooterView(INSTANCE.footerView);
                    }
                } else {
                    // An unchanged count after widening means the stored rows ran out. With 120
                    // stored rows and a 200-row window, the count stays 120, so the flag is
                    // cleared and getOlder immediately asks the service.
                    if (INSTANCE.myCursor.getCount() == countAll) {
                        // all were gotten from the cursor, now do the query
                        INSTANCE.loadedStored = true;
                        INSTANCE.isLoadingOlder = false;
                        INSTANCE.getOlder();
                        return;
                    }
                }

                if (!INSTANCE.isPaused)
                    INSTANCE.hideLoading();

                INSTANCE.isLoadingOlder = false;
            }
        }
    };

    protected void getNew(final int type, final String query) {

        // Result searches need a non-empty query. Without one, nothing happens.
        if ((type == TYPE_ALL_SEARCH || type == TYPE_FULL_SCREEN) && TextUtils.isEmpty(query))
            return;

        // A new type, or a different query (ignoring case), resets the list before fetching. The
        // same type and query are refused while a fetch is already running.
        if (type != currentType || ((type == TYPE_ALL_SEARCH || type == TYPE_FULL_SCREEN) && !query.equalsIgnoreCase(currentQuery))) {
            switch (type) {

            case TYPE_ALL_SEARCH:
            case TYPE_FULL_SCREEN:
                Utils.printLogInfo(TAG, query);
                // The query is updated before the delete, so the stored rows are keyed by the new
                // query's hash.
                currentQuery = query;
                // cleanup all previous results
                DbProvider.contentResolver.delete(DB.Twitter.Timelines.URI,
                        "timeline=? AND account_id=? AND owner_id=?",
                        new String[] {String.valueOf(DB.Twitter.Timelines.TYPE_SEARCH_TIMELINE),
                                accountId, String.valueOf(currentQuery.hashCode())});
                DbProvider.contentResolver.notifyChange(DB.Twitter.Timelines.URI, null, false);

                // Adds the footer when switching to results from a type that never created one.
                if (footerView == null) {
                    footerView = getLayoutInflater().inflate(R.layout.timeline_footer, null);
                    footerView.setVisibility(View.GONE);
                    getListView().addFooterView(footerView, null, false);
                }
                break;

            case TYPE_TT_SEARCH:
                // cleanup all previous entries
                DbProvider.contentResolver.delete(DB.Twitter.Topics.URI, null, null);
                DbProvider.contentResolver.notifyChange(DB.Twitter.Topics.URI, null, false);
                break;
            }

            attachAdapter(type);

            // Shows the placeholder when the new cursor is empty, inflating the stub only once.
            if (myCursor.moveToFirst()) {
                listLoading = null;
            } else {
                if (listLoading == null) {
                    ViewStub stub = (ViewStub)findViewById(R.id.stub_loading);
                    listLoading = stub.inflate();
                }
                listLoading.setVisibility(View.VISIBLE);
            }

        } else if (isLoadingNew) {
            return;
        }

        // countNew is reset before the worker starts, so showNew never sees a count from an
        // earlier fetch.
        isLoadingNew = true;
        countNew = 0;
        showLoading();

        Thread t = new Thread() {
            public void run() {
                try {
                    // Each type asks the service to refresh its table. Only result searches report
                    // a count, which showNew uses to keep the scroll position.
                    switch (type) {
                    case TYPE_SAVED_SEARCH:
                        srvManager.getSavedSearches(accountId);
                        break;
                    case TYPE_ALL_SEARCH:
                    case TYPE_FULL_SCREEN:
                        Object data[] = srvManager.searchNew(accountId, query, -1L, PER_PAGE);
                        countNew = (Integer) data[0];
                        break;
                    case TYPE_TT_SEARCH:
                        srvManager.getTrendingTopics(accountId);
                        break;
                    default:
                        break;
                    }
                } catch (ConnectionException e) {
                    // The message is taken from the exception's text resource before the UI thread
                    // is asked to show it.
                    errorMsg = getString(e.getTextId());
                    runOnUiThread(showError);
                    return;
                }
                runOnUiThread(showNew);
            }
        };

        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private final Runnable showError = new Runnable() {
        public void run() {

            Search INSTANCE = null;
            switch (currentType) {
            case TYPE_SAVED_SEARCH:
            case TYPE_ALL_SEARCH:
                INSTANCE = SS_INSTANCE;
                break;
            case TYPE_TT_SEARCH:
                INSTANCE = TT_INSTANCE;
                break;
            default:
                INSTANCE = OTHER_INSTANCE;
                break;
            }

            // Works only while the target still has a window. An open loading dialog is dismissed
            // first.
            if (INSTANCE != null && INSTANCE.getWindow() != null) {
                if (INSTANCE.loadingDialog != null && INSTANCE.loadingDialog.getWindow() != null)
                    INSTANCE.loadingDialog.dismiss();

                // New-load state is reset only if a refresh was running. The older-load flag is
                // always cleared, so scrolling can try again.
                if (INSTANCE.isLoadingNew) {
                    if (INSTANCE.listLoading != null)
                        INSTANCE.listLoading.setVisibility(View.GONE);

                    if (INSTANCE.currentType == TYPE_ALL_SEARCH || INSTANCE.currentType == TYPE_FULL_SCREEN) {
                        if (!INSTANCE.loadedEverything) {
                            INSTANCE.footerView.setVisibility(View.VISIBLE);
                        }
                    }

                    INSTANCE.isLoadingNew = false;
                }

                INSTANCE.isLoadingOlder = false;

                if (!INSTANCE.isPaused)
                    INSTANCE.hideLoading();
                // The retweet error dialog set by retweet() takes precedence over the error toast.
                if (dialogId == DIALOG_RETWEET_ERROR)
                    INSTANCE.showDialog(dialogId);
                else if (!TextUtils.isEmpty(errorMsg))
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                // Cleared so a later error from another action does not reopen the retweet dialog.
                dialogId = -1;
            }
        }
    };

    private void removeSearch(final long id) {
        showLoading();
        new Thread() {
            public void run() {
                try {
                    // Deletes the saved search through the service. A failure goes to showError,
                    // and success shows a toast.
                    srvManager.deleteSearch(accountId, id);
                } catch (ConnectionException e) {
                    errorMsg = getString(e.getTextId());
                    runOnUiThread(showError);
                    return;
                }

                runOnUiThread(toastRemoveSearch);
            }
        }.start();
    }

    private final Runnable toastRemoveSearch = new Runnable() {
        public void run() {

            Search INSTANCE = null;
            switch (currentType) {
            case TYPE_SAVED_SEARCH:
            case TYPE_ALL_SEARCH:
                INSTANCE = SS_INSTANCE;
                break;
            case TYPE_TT_SEARCH:
                INSTANCE = TT_INSTANCE;
                break;
            default:
                INSTANCE = OTHER_INSTANCE;
                break;
            }

            // The toast is shown even when no instance holds the slot. Only the indicator change
            // depends on the target.
            if (INSTANCE != null && !INSTANCE.isPaused)
                INSTANCE.hideLoading();
            Toast.makeText(getApplicationContext(), R.string.search_remove_toast, Toast.LENGTH_LONG).show();
        }
    };

    protected void saveSearch(final String query) {
        if (!TextUtils.isEmpty(query)) {
            showLoading();
            new Thread() {
                public void run() {
                    try {
                        srvManager.saveSearch(accountId, query);
                    } catch (ConnectionException e) {
                        // A 403 status gets the saved-search limit message. Other failures use the
                        // exception's own text.
                        errorMsg = e.getStatusCode() == 403 ? getString(R.string.api_limit_save_search) : getString(e.getTextId());
                        runOnUiThread(showError);
                        return;
                    }
                    runOnUiThread(toastSaveSearch);
                }
            }.start();
        }
    }

    private final Runnable toastSaveSearch = new Runnable() {
        public void run() {

            Search INSTANCE = null;
            switch (currentType) {
            case TYPE_SAVED_SEARCH:
            case TYPE_ALL_SEARCH:
                INSTANCE = SS_INSTANCE;
                break;
            case TYPE_TT_SEARCH:
                INSTANCE = TT_INSTANCE;
                break;
            default:
                INSTANCE = OTHER_INSTANCE;
                break;
            }

            if (INSTANCE != null) {
                if (!INSTANCE.isPaused)
                    INSTANCE.hideLoading();
                // Hides the indicator unless paused, then confirms the save.
                Toast.makeText(getApplicationContext(), R.string.search_save_toast, Toast.LENGTH_LONG).show();
            }
        }
    };

    private void mute(final String user) {
        showLoading();
        new Thread() {
            public void run() {

                // Inserts one user-type mute row for the screen name. Only when a row is inserted
                // are both the mute and timeline observers notified and the toast posted.
                ContentValues v[] = new ContentValues[1];
                v[0] = new ContentValues(8);
                v[0].put("mute_title", user);
                v[0].put("mute_description", "user");
                v[0].put("mute_type", DB.Mute.TYPE_USER);

                int rows = DbProvider.contentResolver.bulkInsert(DB.Mute.URI, v);
                if (rows > 0) {
                    DbProvider.contentResolver.notifyChange(DB.Mute.URI, null, false);
                    DbProvider.contentResolver.notifyChange(DB.Twitter.Timelines.URI, null, false);

                    runOnUiThread(toastMute);
                }
            }
        }.start();
    }

    private final Runnable toastMute = new Runnable() {
        public void run() {

            hideLoading();
            Toast.makeText(getApplicationContext(), R.string.user_muted, Toast.LENGTH_LONG).show();

            // The requery drops the muted user's tweets through the NOT IN subquery. The cast
            // holds because mute is offered only from the result-list context menu.
            myCursor.requery();
            ((PagedCursorAdapter)getListAdapter()).notifyDataSetChanged();
        }
    };

    /**
     * Filled from the pressed row in onContextItemSelected, then read by the retweet dialog, by
     * quote and by retweet().
     */
    private String retweetScreenname;
    private String retweetMessage;
    private long messageID;

    private void retweet() {
        showLoading();
        new Thread() {
            public void run() {
                try {
                    srvManager.retweet(accountId, messageID);
                } catch (ConnectionException e) {
                    // A 403 status leaves errorMsg untouched and sets the retweet error dialog,
                    // which showError shows instead of a toast. Other failures show their message
                    // as a toast.
                    switch (e.getStatusCode()) {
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

                runOnUiThread(toastRetweet);
            }
        }.start();
    }

    private final Runnable toastRetweet = new Runnable() {
        public void run() {

            Search INSTANCE = null;
            switch (currentType) {
            case TYPE_SAVED_SEARCH:
            case TYPE_ALL_SEARCH:
                INSTANCE = SS_INSTANCE;
                break;
            case TYPE_TT_SEARCH:
                INSTANCE = TT_INSTANCE;
                break;
            default:
                INSTANCE = OTHER_INSTANCE;
                break;
            }

            // The confirmation appears only while the target still has a window. Unlike the other
            // toasts, this one uses the activity as context.
            if (INSTANCE != null && INSTANCE.getWindow() != null) {
                INSTANCE.hideLoading();
                Toast.makeText(Search.this, getString(R.string.tweet_retweet_toast), Toast.LENGTH_LONG).show();
            }
        }
    };

    private void favorite(final long id) {
        showLoading();
        new Thread() {
            public void run() {
                try {
                    // Marks the tweet id as a favorite through the service. A failure goes to
                    // showError.
                    srvManager.addFavorite(accountId, id);
                } catch (ConnectionException e) {
                    errorMsg = getString(e.getTextId());
                    runOnUiThread(showError);
                    return;
                }

                runOnUiThread(toastFavorite);
            }
        }.start();
    }

    private final Runnable toastFavorite = new Runnable() {
        public void run() {

            Search INSTANCE = null;
            switch (currentType) {
            case TYPE_SAVED_SEARCH:
            case TYPE_ALL_SEARCH:
                INSTANCE = SS_INSTANCE;
                break;
            case TYPE_TT_SEARCH:
                INSTANCE = TT_INSTANCE;
                break;
            default:
                INSTANCE = OTHER_INSTANCE;
                break;
            }

            // Hides the indicator unless paused, then confirms the favorite.
            if (INSTANCE != null && !INSTANCE.isPaused)
                INSTANCE.hideLoading();
            Toast.makeText(getApplicationContext(), R.string.add_favorite, Toast.LENGTH_LONG).show();
        }
    };

    private void showLoading() {
        // Swaps the refresh control for the rotating bar. When embedded, these are the parent's
        // views.
        icRefresh.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.startAnimation(aniRotate);
     }

    private void hideLoading() {
        // Reverses showLoading. Callers skip it while paused, and onResume resyncs.
        icRefresh.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        loadingBar.clearAnimation();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly rather than leaving back handling to a parent activity.
        finish();
    }
}
