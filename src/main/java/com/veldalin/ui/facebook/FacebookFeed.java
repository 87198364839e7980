/*
 * Shows one account's news feed or a user's wall as a paged list backed by locally stored updates,
 * fetching newer and older updates from the service on background threads. onCreate resolves the
 * account and user, registers the activity in one of three static slots chosen by tabType, then
 * either shows a first page and trims the cache before calling finishOnCreate, or calls
 * finishOnCreate at once. finishOnCreate loads enough rows to reach the remembered scroll position
 * and may start getNew. Worker threads write countNew, countOlder, errorMsg and dialogId, then
 * post runnables that look up the live instance through tabType and update its cursor and list.
 * onPause stores the scroll position in the accounts table so a later finishOnCreate can restore
 * it.
 */
package com.veldalin.ui.facebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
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

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.facebook.FacebookServiceManager;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.HSIntroActivity;
import com.veldalin.ui.MuteActivity;
import com.veldalin.ui.Settings;
import com.veldalin.ui.Shortcut;
import com.veldalin.ui.Space;
import com.veldalin.ui.Welcome;
import com.veldalin.util.ApiLevel9;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.PagedCursorAdapter;

import java.util.Random;

/**
 * Implements OnScrollListener so that scrolling near the end of the list triggers getOlder.
 */
public class FacebookFeed extends ListActivity implements AbsListView.OnScrollListener
{	
	/**
	 * Keys for the paging state written in onSaveInstanceState and read back in onCreate; the
	 * action key lets a recreated instance tell a restore apart from a fresh launch.
	 */
	private static final String BUNDLE_KEY_CURRENT_PAGE = "ui.facebook.feed.crtPage";
	private static final String BUNDLE_KEY_LOADING_NEW = "ui.facebook.feed.isLoadingNew";
	private static final String BUNDLE_KEY_LOADING_OLDER = "ui.facebook.feed.isLoadingOlder";
	private static final String BUNDLE_KEY_LOADED_EVERYTHING = "ui.facebook.feed.loadedEverything";
	private static final String BUNDLE_KEY_ACTION = "ui.facebook.feed.action";

	/**
	 * Each FacebookFeed keeps its own tabType; the three instance slots are static and shared by
	 * every FacebookFeed. The posted runnables use tabType to pick the instance they update.
	 */
	private int tabType = -1;
	/**
	 * TAB_NONE covers feeds shown without a parent activity or for a user other than the account
	 * owner; only TAB_NEWS and TAB_WALL remember scroll positions.
	 */
	private static final int TAB_NONE = -1;
	private static final int TAB_NEWS = 0;
	private static final int TAB_WALL = 1;

	/**
	 * Only one activity per slot is reachable by the runnables; a newer onCreate for the same tab
	 * replaces the older one here.
	 */
	private static FacebookFeed MAIN_NEWS_INSTANCE = null;
	private static FacebookFeed MAIN_WALL_INSTANCE = null;
	private static FacebookFeed OTHER_INSTANCE = null;

	/**
	 * Rows are read by column name through getColumnIndex in this class, and the adapter receives
	 * the same projection for its re-queries.
	 */
	private static final String[] PROJECTION = {
		"_id",
		"my_update_id",
		"from_id",
		"to_user",
		"message",
		"created_date",
		"type",
		"link_name",
		"link_caption",
		"link_description",
		"picture_url",
		"comments_count",
		"likes_count",
		"like_it",
		"full_name",
		"avatar_url",
		"like_it"
	};
	
	/**
	 * Takes three positional arguments in the order accountId, myId, accountId, as every args
	 * array here builds them. It drops rows whose full_name matches a mute entry of type 0, which
	 * is what mute() inserts, and updates whose message or link fields contain any type 1 mute
	 * title as a substring.
	 */
	private static final String WHERE =
			"facebook_feeds.account_id = ? AND owner_id = ? AND " +
			"facebook_updates.account_id = ? AND " +
			"full_name NOT IN (SELECT mute_title FROM mute WHERE mute_type=0) AND " +
			"my_update_id NOT IN (SELECT " +
					"my_update_id FROM facebook_updates,mute" +
					" WHERE mute_type=1" +
					" AND ((message LIKE '%' || mute_title || '%')" +
					" OR (link_name LIKE '%' || mute_title || '%')" +
					" OR (link_caption LIKE '%' || mute_title || '%')" +
					" OR (link_description LIKE '%' || mute_title || '%'))" +
					")";
	
	/**
	 * Intent extras read in onCreate; without EXTRAS_ACCOUNT_ID the current account is used, and
	 * without EXTRAS_USER_ID the account's own id is used.
	 */
	public static final String EXTRAS_ACCOUNT_ID = "ui.facebook.feed.account.id";
	public static final String EXTRAS_TYPE = "ui.facebook.feed.type";
	public static final String EXTRAS_USER_ID = "ui.facebook.feed.user_id";
	public static final String EXTRAS_USER_NAME = "ui.facebook.feed.user_name";
	public static final String EXTRAS_CATEGORY = "ui.facebook.feed.page_category";
	
	/**
	 * ACTION_GET_UPDATES makes finishOnCreate call getNew once; ACTION_SAVED_INSTANCE marks a
	 * recreated activity, which skips both the refresh and the early cleanup path.
	 */
	public static final String ACTION_GET_UPDATES = "ui.facebook.feed.get_updates";
	public static final String ACTION_SAVED_INSTANCE = "ui.facebook.feed.saved_instance";

	private static final String TAG = "FACEBOOK.FEED";
	private static final String TAG_NEWS = "FACEBOOK/NEWSFEED";
	private static final String TAG_WALL = "FACEBOOK/WALL";
	private static final String TAG_MY_NEWS = "FACEBOOK/MY_NEWSFEED";
	private static final String TAG_MY_WALL = "FACEBOOK/MY_WALL";

	/**
	 * Kept as a string because the preference stores the page size as text and it is parsed with
	 * Integer.parseInt; PER_PAGE_FINAL is forced in onStart for feeds that are not main tabs.
	 */
	private static final String PER_PAGE_DEFAULT = "50";
	private static final int PER_PAGE_FINAL = 20;
	private static final String FONT_SIZE_DEFAULT = "14";
	
	/**
	 * Ids passed to showDialog and built in onCreateDialog; SQL and connection errors share one
	 * layout that shows errorMsg.
	 */
	private static final int DIALOG_SQLITE_ERROR = 0;
	private static final int DIALOG_CONNECTION_ERROR = 2;
	private static final int DIALOG_TOKEN_EXPIRED = 3;
	
	private ProgressDialog loadingDialog;
	/**
	 * A value of -1 means no dialog is pending, and showError falls back to a toast of errorMsg.
	 * Worker threads set it before posting showError.
	 */
	private int dialogId = -1;
	private String errorMsg = "";

	private FacebookServiceManager srvManager;
	private String accountId;
	private String myId;
	/**
	 * Feed type from the intent; it is also appended as the id of the feeds URI when the intent
	 * carries no data.
	 */
	public int type = 0;
	/**
	 * True when the package checked in onCreate is installed; setAd shows nothing in that case.
	 */
	private boolean initialized;

	private Cursor myCursor;

	private SharedPreferences sharedPrefs;

	private View footerView;
	private View loadingBar;
	private View icRefresh;
	private View listLoading;
	private Animation aniRotate;

	/**
	 * countAll is the row count seen by getOlder, and showOlder compares it with the re-queried
	 * count to tell when local rows run out.
	 */
	private int countAll;
	private int countNew;
	private int countOlder;
	/**
	 * Number of pages the cursor is limited to; queries use LIMIT 0,crtPage*perPage, so raising it
	 * grows the list.
	 */
	private int crtPage = 1;
	private int menuRowPos = -1;
	private boolean isLoadingNew = false;
	private boolean isLoadingOlder = false;
	/**
	 * loadedEverything becomes true once a server request for older updates returns none; the
	 * footer is then removed and onScroll stops asking for more.
	 */
	private boolean loadedEverything = false;
	/**
	 * False while older rows can still come from the local database; getOlder goes to the server
	 * only after a local re-query adds no rows.
	 */
	private boolean loadedStored = false;

	private int perPage = 50;
	private int fontSize = 14;
	private boolean showAvatars = true;
	private boolean showAbsoluteTime = false;
	
	/**
	 * While paused, the runnables skip hideLoading and showNew records the target position in
	 * savedPos and savedY instead.
	 */
	private boolean isPaused = false;
	/**
	 * A value of -1 means no saved position. It is set by onSaveInstanceState or by showNew while
	 * paused, and onResume applies it and resets it to -1.
	 */
	private int savedPos = -1;
	private int savedY = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		Utils.enableDump(getApplicationContext());
		Utils.printLogInfo(TAG, "onCreate()");
		
		// When the shortcut's account check fails, nothing else in onCreate runs and sharedPrefs
		// stays null; onResume then shows the not-found alert.
		if (Shortcut.checkShortcutAccount(this)) {
		Intent intent = getIntent();
		if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
			accountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
		} else {
			accountId = AccountManager.getCurrentAccountId();
		}

		// Restores the paging flags, and puts the saved action back on the intent so the branch
		// below sees ACTION_SAVED_INSTANCE.
		if (savedInstanceState != null) {
			if ( savedInstanceState.containsKey(BUNDLE_KEY_CURRENT_PAGE) )
				crtPage = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_PAGE);
			if ( savedInstanceState.containsKey(BUNDLE_KEY_LOADING_NEW) )
				isLoadingNew = savedInstanceState.getBoolean(BUNDLE_KEY_LOADING_NEW);
			if ( savedInstanceState.containsKey(BUNDLE_KEY_LOADING_OLDER) )
				isLoadingOlder = savedInstanceState.getBoolean(BUNDLE_KEY_LOADING_OLDER);
			if ( savedInstanceState.containsKey(BUNDLE_KEY_LOADED_EVERYTHING) )
				loadedEverything = savedInstanceState.getBoolean(BUNDLE_KEY_LOADED_EVERYTHING);
			if ( savedInstanceState.containsKey(BUNDLE_KEY_ACTION) ) 
				intent.setAction(savedInstanceState.getString(BUNDLE_KEY_ACTION));
		}

		if (intent.hasExtra(EXTRAS_USER_ID)) {
			myId = intent.getStringExtra(EXTRAS_USER_ID);
		} else {
			// If the lookup throws, myId stays null.
			try {
				myId = AccountManager.getFacebookID(accountId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		initialized = Utils.ifPackageExists("com.veldalin.pro", this);

		type = intent.getIntExtra(EXTRAS_TYPE, 0);
		// A feed becomes a main tab only when it is hosted in a parent and shows the account
		// owner's own id; anything else goes to OTHER_INSTANCE. Metrics are recorded only on a
		// fresh start, not on recreation.
		try {
			switch (type) {
			case DB.Facebook.Feeds.TYPE_NEWS:
				if (getParent()==null || !myId.equals(AccountManager.getFacebookID(accountId))) {
					OTHER_INSTANCE = this;
					tabType = TAB_NONE;
					if (savedInstanceState == null)
						Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_NEWS);
				} else {
					MAIN_NEWS_INSTANCE = this;
					tabType = TAB_NEWS;
					if (savedInstanceState == null)
						Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_MY_NEWS);
				} break;
			case DB.Facebook.Feeds.TYPE_WALL:
				if (getParent()==null || !myId.equals(AccountManager.getFacebookID(accountId))) {
					OTHER_INSTANCE = this;
					tabType = TAB_NONE;
					if (savedInstanceState == null)
						Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_WALL);
				} else {
					MAIN_WALL_INSTANCE = this;
					tabType = TAB_WALL;
					if (savedInstanceState == null)
						Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_MY_WALL);
				} break;
			default:
				OTHER_INSTANCE = this;
				tabType = TAB_NONE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Queries and the adapter all use this URI, so it must be set before initUI and
		// createAdapter run.
		if (intent.getData() == null) {
			intent.setData(ContentUris.withAppendedId(DB.Facebook.Feeds.URI, type));
		}

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		srvManager = FacebookServiceManager.getInstance();
		setContentView(R.layout.facebook_feed);
		initUI();

		ListView lv = getListView();
		lv.setItemsCanFocus(true);
		lv.setOnScrollListener(this);
		lv.setOnCreateContextMenuListener(this);

		// Both values come from preferences stored as strings; onStart re-reads them and
		// re-queries if they changed.
		perPage = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), PER_PAGE_DEFAULT));
		fontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
		showAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
		showAbsoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);
		
		// Three paths. With no action, the action becomes ACTION_GET_UPDATES and finishOnCreate
		// fetches new updates. A main tab with any action except ACTION_SAVED_INSTANCE shows one
		// page, starts cleanCache and returns, and cleanCache's showMe later calls finishOnCreate.
		// Every other case calls finishOnCreate directly.
		if (intent.getAction() == null) {
			Utils.printLogInfo(TAG, "getAction() == null");
			intent.setAction(ACTION_GET_UPDATES);
		} else if ( (tabType==TAB_NEWS || tabType==TAB_WALL) && !intent.getAction().equals(ACTION_SAVED_INSTANCE) ) {
			// The loading placeholder is a ViewStub inflated on first use; later lookups find the
			// inflated view by its own id.
			listLoading = findViewById(R.id.list_loading);
			if (listLoading == null) {
				ViewStub stub = (ViewStub)findViewById(R.id.stub_loading);
				listLoading = stub.inflate();
			}
			listLoading.setVisibility(View.VISIBLE);

			String[] args = { accountId, myId, accountId };
			
			// The old cursor is released from activity management before the field is replaced, so
			// the activity no longer deactivates or re-queries it.
			if (myCursor != null)
				stopManagingCursor(myCursor);
			try {
				// Loads only the first perPage rows so the list appears before cleanCache trims
				// stored updates.
				myCursor = DbProvider.contentResolver.query(intent.getData(), PROJECTION, WHERE, args, "created_date DESC" +
						" LIMIT 0,"+perPage);
				startManagingCursor(myCursor);
			}
			catch (SQLiteException e) {
				// An SQL failure is reported through showError with the SQL dialog, and setup
				// stops here.
				errorMsg = e.getMessage();
				dialogId = DIALOG_SQLITE_ERROR;
				runOnUiThread(showError);
				return;
			}

			createAdapter();

			// After cleanup on a background thread, showMe calls finishOnCreate on the live
			// instance, which re-queries with the full page count.
			cleanCache();
			return;
		}
		finishOnCreate();
		} // shortcut account
	}
	
	/**
	 * Re-queries enough rows to reach the remembered position, restores the scroll, and starts
	 * getNew when the action asks for it.
	 */
	private void finishOnCreate() {
		Intent intent = getIntent();
		
		int crtPos = 0, crtY = 0;
		Account crtAccount = AccountManager.getAccount(accountId);
		if (accountId != null) {
			// Only main tabs restore a remembered position, and only when the remember-position
			// preference is on; other feeds start at row 0.
			switch (tabType) {
			case TAB_NEWS:
				if (sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true)) {
					crtPos = crtAccount.getHomePos();
					crtY = crtAccount.getHomeY();
				} break;
			case TAB_WALL:
				if (sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true)) {
					crtPos = crtAccount.getMentionsPos();		
					crtY = crtAccount.getMentionsY();
				} break;
			}
		}
		// Loads the page holding the remembered row plus one more. For example, crtPos 73 with
		// perPage 50 gives crtPage 3, so LIMIT 0,150; crtPos 0 gives 100 rows.
		crtPage = crtPos / perPage + 2;

		String[] args = { accountId, myId, accountId };
		
		if (myCursor != null)
			stopManagingCursor(myCursor);
		try {
			myCursor = DbProvider.contentResolver.query(intent.getData(), PROJECTION, WHERE, args, "created_date DESC" +
					" LIMIT 0,"+crtPage*perPage);
			startManagingCursor(myCursor);
		}
		catch (SQLiteException e) {
			errorMsg = e.getMessage();
			dialogId = DIALOG_SQLITE_ERROR;
			runOnUiThread(showError);
			return;
		}
		
		createAdapter();
		
		// The footer's visibility is what lets onScroll call getOlder.
		if (loadedEverything == false) {
			footerView.setVisibility(View.VISIBLE);
		}

		// With stored rows, the placeholder is hidden and the scroll is restored. With none, the
		// placeholder stays until showNew or showError hides it.
		if (myCursor.moveToFirst()) {
			if (listLoading != null) {
				listLoading.setVisibility(View.GONE);
				listLoading = null;
			}
			getListView().setSelectionFromTop(crtPos, crtY);
			myCursor.moveToPosition(crtPos);
		} else {
			listLoading = findViewById(R.id.list_loading);
			if (listLoading == null) {
				ViewStub stub = (ViewStub)findViewById(R.id.stub_loading);
				listLoading = stub.inflate();
			}
			listLoading.setVisibility(View.VISIBLE);
		}

		// The action is cleared before getNew, so a later finishOnCreate, for example after
		// cleanCache, does not fetch again; onSaveInstanceState then saves ACTION_SAVED_INSTANCE.
		String myAction = intent.getAction();
		if (myAction != null) {
			if (myAction.equals(ACTION_GET_UPDATES)) {
				intent.setAction(null);
				getNew();
			} else
			if (myAction.equals(ACTION_SAVED_INSTANCE)) {
				intent.setAction(null);
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Utils.printLogInfo(TAG, "onStart()");

		// sharedPrefs is null when onCreate stopped at the shortcut check. Each setting is
		// compared with the copy in the field to decide whether to rebuild the list.
		if (sharedPrefs != null) {
			boolean changedFontSize = false,
				changedPerPage = false,
				changedShowAvatars = false,
				changedShowAbsoluteTime = false;
			
			int crtFontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
			boolean crtShowAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
			boolean crtShowAbsoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);

			if (fontSize != crtFontSize) {
				fontSize = crtFontSize;
				changedFontSize = true;
			}
			if (showAvatars != crtShowAvatars) {
				showAvatars = crtShowAvatars;
				changedShowAvatars = true;
			}
			if (showAbsoluteTime != crtShowAbsoluteTime) {
				showAbsoluteTime = crtShowAbsoluteTime;
				changedShowAbsoluteTime = true;
			}
			
			// Only main tabs follow the page-size preference; other feeds always use
			// PER_PAGE_FINAL and never count as changed.
			if (tabType==TAB_NEWS || tabType==TAB_WALL) {
				int crtPerPage = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), PER_PAGE_DEFAULT));
				if (perPage != crtPerPage) {
					perPage = crtPerPage;
					changedPerPage = true;
				}
			} else {
				perPage = PER_PAGE_FINAL;
			}

			if (myCursor != null && !myCursor.isClosed()) {
				ListView lv = getListView();
	
				// savedPos and savedY, when set by onSaveInstanceState, take precedence over the
				// list's current position for the re-query below.
				if ( changedFontSize || changedPerPage || changedShowAvatars || changedShowAbsoluteTime ) {
					PagedCursorAdapter ad = (PagedCursorAdapter)getListAdapter();

					int scrollPos, scrollY;
					if (savedPos < 0) scrollPos = lv.getFirstVisiblePosition(); else scrollPos = savedPos;
					View oldChild = lv.getChildAt(0);
					if (savedY < 0) scrollY = (oldChild == null) ? 0 : oldChild.getTop(); else scrollY = savedY;
		
					// A new page size recomputes the page count from the scroll position. For
					// example, scrollPos 120 with perPage 25 gives crtPage 6, which loads 150
					// rows.
					if (changedPerPage) crtPage = scrollPos / perPage + 2;
	
					if (myCursor != null)
						stopManagingCursor(myCursor);
					myCursor = ad.runQuery("LIMIT 0,"+crtPage*perPage);
					startManagingCursor(myCursor);
					ad.changeCursor(myCursor);
					
					// The binder is rebuilt only for display settings, since a page-size change
					// affects only the query limit.
					if (changedFontSize || changedShowAvatars || changedShowAbsoluteTime) {
						BinderFeed myBinder = new BinderFeed(this, fontSize, showAvatars, showAbsoluteTime);
						ad.setViewBinder(myBinder);
					}
					
					lv.setSelectionFromTop(scrollPos, scrollY);
				}
				// moveToFirst is used here only as an emptiness test, so the previous cursor
				// position is put back; an empty list shows the placeholder and fetches new
				// updates.
				int pos = myCursor.getPosition();
				
				if (!myCursor.moveToFirst()) {
					listLoading = findViewById(R.id.list_loading);
					if (listLoading == null) {
						ViewStub stub = (ViewStub)findViewById(R.id.stub_loading);
						listLoading = stub.inflate();
					}
					listLoading.setVisibility(View.VISIBLE);
					
					getNew();
				} else myCursor.moveToPosition(pos);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Utils.printLogInfo(TAG, "onRestoreInstanceState()");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Utils.printLogInfo(TAG, "onRestart()");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Utils.printLogInfo(TAG, "onResume()");

		// When the shortcut's account no longer exists, only the alert is shown and no state is
		// restored.
		if (!Shortcut.checkShortcutAccount(this)) {
			Shortcut.notFoundAlert(this, R.string.shortcut_title, R.string.shortcut_account_not_found);
		} else {

		isPaused = false;
		// The spinner is shown again if a load started before the pause is still running. A true
		// refresh flag in preferences is reset to false and triggers exactly one getNew.
		if (isLoadingNew || isLoadingOlder) {
			showLoading();
		} else {
			hideLoading();
			if (sharedPrefs.getBoolean(getString(R.string.refresh_service_key), false)) {
				sharedPrefs.edit().putBoolean(getString(R.string.refresh_service_key), false).commit();
				getNew();
			}
		}

		// Applies a pending position once, then clears it so later resumes do not jump back.
		if (savedPos>=0) {
			getListView().setSelectionFromTop(savedPos, savedY);
			if (myCursor != null && !myCursor.isClosed())
				myCursor.moveToPosition(savedPos);
			Utils.printLogInfo(TAG, "onResume(): restore savedPos: "+savedPos);
			savedPos = -1;
			savedY = -1;
		}
	}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		ListView lv = getListView();
		// Captured here so onStart and onResume can restore the exact row and pixel offset after
		// recreation.
		savedPos = lv.getFirstVisiblePosition();
		View oldChild = lv.getChildAt(0);
		savedY = (oldChild == null) ? 0 : oldChild.getTop();
		
		outState.putInt(BUNDLE_KEY_CURRENT_PAGE, crtPage);
		outState.putBoolean(BUNDLE_KEY_LOADING_NEW, isLoadingNew);
		outState.putBoolean(BUNDLE_KEY_LOADING_OLDER, isLoadingOlder);
		outState.putBoolean(BUNDLE_KEY_LOADED_EVERYTHING, loadedEverything);
		// A null action means the startup fetch already ran, so ACTION_SAVED_INSTANCE is saved and
		// the recreated activity skips the refresh in finishOnCreate.
		String myAction = getIntent().getAction();
		if (myAction == null) {
			outState.putString(BUNDLE_KEY_ACTION, ACTION_SAVED_INSTANCE);
		} else {
			outState.putString(BUNDLE_KEY_ACTION, myAction);
		}
		Utils.printLogInfo(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}
	
    @Override
    protected void onPause()
    {
    	Utils.printLogInfo(TAG, "onPause()");
    	super.onPause();
		// Clears any pending error so a dialog or toast is not shown for a request that failed
		// before the pause.
		dialogId = -1;
		errorMsg = "";
		isPaused = true;
    	
    	// For main tabs, the first visible row and its pixel offset go to the in-memory Account
    	// and to the accounts row. finishOnCreate and cleanCache read them back.
    	if (sharedPrefs != null) {
        	// remember position
    		boolean keepPos = sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true);
    		
			if (keepPos && (tabType == TAB_NEWS || tabType == TAB_WALL)) {
    			ListView lv = getListView();
				int scrollPos = lv.getFirstVisiblePosition();
				int scrollY;
				View oldChild = lv.getChildAt(0);
				if (oldChild == null) scrollY = 0; else scrollY = oldChild.getTop();
				Utils.printLogInfo(TAG, "saved scrollPos: " + scrollPos);
				
				ContentValues value = new ContentValues(2);
				Account crtAccount = AccountManager.getAccount(accountId);
				switch (tabType) {
				case TAB_NEWS:
					if (crtAccount != null) {
						crtAccount.setHomePos(scrollPos);
						crtAccount.setHomeY(scrollY);
					}
					value.put("home_pos", scrollPos);
					value.put("home_y", scrollY); break;
				case TAB_WALL:
					if (crtAccount != null) {
						crtAccount.setMentionsPos(scrollPos);
						crtAccount.setMentionsY(scrollY);
					}
					value.put("mentions_pos", scrollPos);
					value.put("mentions_y", scrollY); break;
				}
				DbProvider.contentResolver.update(DB.Accounts.URI, value, "_id=?", new String[] { accountId });
			}
		}
    }

	@Override
	protected void onStop()
	{
		Utils.printLogInfo(TAG, "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Utils.printLogInfo(TAG, "onDestroy()");
		super.onDestroy();
		savedPos = -1;
		savedY = -1;
		icRefresh = null;
		loadingBar = null;

		// A slot is cleared only if it still points to this activity, because a newer instance for
		// the same tab may already have replaced it.
		switch (tabType) {
		case TAB_NEWS:
			if (MAIN_NEWS_INSTANCE==this) MAIN_NEWS_INSTANCE = null; break;
		case TAB_WALL:
			if (MAIN_WALL_INSTANCE==this) MAIN_WALL_INSTANCE = null; break;
		default:
			if (OTHER_INSTANCE==this) OTHER_INSTANCE = null;
		}
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Fires within five rows of the end, while the footer is visible and the empty view
		// hidden. For example, first 80 plus 15 visible plus 5 reaches a total of 100. getOlder's
		// own flags absorb the repeated calls made while scrolling.
		if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount + 5 >= totalItemCount && footerView.getVisibility() == View.VISIBLE) {
			if (getListView().getEmptyView().getVisibility() != View.VISIBLE)
				getOlder();
		}
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
    	// a tap on an update opens its details
         myCursor.moveToPosition(position);
         // Opens the detail screen for the tapped row, identified by its my_update_id column.
         Intent iMessage = new Intent(getApplication(), FacebookUpdate.class);
         iMessage.putExtra("ui.base.update.update_id", myCursor.getString(myCursor.getColumnIndex("my_update_id")));
         
         startActivity(iMessage);
    }
	
	/**
	 * Starts the step-by-step scroll to the top when the list is not already there.
	 */
	private void callMe()
	{
		ListView lv = getListView();
		if (lv.getFirstVisiblePosition() > 0) {
			lv.getHandler().post(scrollUp);
		}
	}
	
	/**
	 * Each step moves up by a quarter of the first visible position and posts the next step. For
	 * example, 100 goes to 75, then 57, then 43; once the position is below 4 the quarter is 0,
	 * the list jumps to row 0 and callMe stops.
	 */
	private final Runnable scrollUp = new Runnable() {
		public void run() {
			ListView lv = getListView();
			int pos = lv.getFirstVisiblePosition();
			int howMuch = pos >> 2;
			lv.setSelection( (howMuch < 1) ? 0 : pos - howMuch );
			callMe();
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(R.string.context_title_update);

		try {
			// Rows written by the account owner get the own-update menu; the other menu is used
			// otherwise. The row is whatever myCursor currently points to.
			if (myCursor.getString(myCursor.getColumnIndex("from_id")).equals(AccountManager.getFacebookID(accountId)))
				getMenuInflater().inflate(R.menu.context_facebook_update_own, menu);
			else
				getMenuInflater().inflate(R.menu.context_facebook_update, menu);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// The like item's title toggles on the like_it column, where any value above 0 means
		// liked.
		final boolean isLiked = (myCursor.getInt(myCursor.getColumnIndex("like_it")) > 0);
		menu.findItem(R.id.context_like).setTitle( isLiked ? getString(R.string.context_unlike) : getString(R.string.context_like) );
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The tapped row is kept in menuRowPos because toastLike re-reads it after the cursor is
		// re-queried.
		menuRowPos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		myCursor.moveToPosition(menuRowPos);
        
		switch(item.getItemId()) {
		
		case R.id.context_delete:
			final String updateId = myCursor.getString(myCursor.getColumnIndex("my_update_id"));
			// Deleting asks for confirmation first, and deleteMessage runs only on OK.
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this).setTitle(R.string.context_delete).setMessage(R.string.remove_message_ask);
			deleteDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	             
				public void onClick(DialogInterface dialog, int which)
		         {
		        	 deleteMessage(updateId);
		         }
	         });
			deleteDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	             
				public void onClick(DialogInterface dialog, int which)
		         {
		           dialog.cancel();
		         }
	         });
			deleteDialog.show();
			
			break;

		case R.id.context_like:
			
			// Sends the opposite of the current like state, so the item acts as a toggle.
			final boolean isLiked = (myCursor.getInt(myCursor.getColumnIndex("like_it")) > 0);
        	likeMessage(myCursor.getString(myCursor.getColumnIndex("my_update_id")), !isLiked);
			break;

		case R.id.context_view:
			Intent iMessage = new Intent(getApplication(), FacebookUpdate.class);
			iMessage.putExtra("ui.base.update.update_id", myCursor.getString(myCursor.getColumnIndex("my_update_id")));
           
			startActivity(iMessage);
			break;

		// Mutes by author name, which the WHERE clause then filters out.
		case R.id.context_mute_fb_user:
			mute(myCursor.getString(myCursor.getColumnIndex("full_name")));
			break;

		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The options menu exists only when hosted in a parent; onPrepareOptionsMenu returns false
		// otherwise, so nothing is shown standalone.
		if (getParent()!=null)
			getMenuInflater().inflate(R.menu.options_facebook_feed, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (getParent()==null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.opt_mute:
			Intent iMute = new Intent(getApplication(), MuteActivity.class);
			startActivity(iMute);

			break;

		case R.id.opt_accounts:
			Intent iAccounts = new Intent(getApplication(), Welcome.class);
			iAccounts.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			iAccounts.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			iAccounts.setAction("com.veldalin.ui.welcome.show");
			startActivity(iAccounts);

			// When hosted, the parent is finished as well, so the accounts screen is not left
			// under the tab container.
			if (getParent() == null)
				finish();
			else
				getParent().finish();
			
			break;

		case R.id.opt_settings:
			Intent iSettings = new Intent(getApplication(), Settings.class);
			startActivity(iSettings);

			break;
			
		case R.id.opt_profile:
			Intent iProfile = new Intent(this, FacebookProfile.class);
			try {
				iProfile.putExtra("com.veldalin.ui.facebook.profile.id", AccountManager.getFacebookID(accountId));
			} catch (Exception e) {
				Utils.printStackTrace(e);
			}
			startActivity(iProfile);
			
			break;
		}
		
    	return true;
	}

	@Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
    	AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
            
        // Connection and SQL errors show errorMsg as the message. An expired token offers a button
        // that opens the accounts screen with the login action.
        switch (id) {
        case DIALOG_SQLITE_ERROR:
        case DIALOG_CONNECTION_ERROR:
            
        	builderDialog.setIcon(android.R.drawable.ic_dialog_alert);
			builderDialog.setTitle(R.string.error_title);
        	builderDialog.setMessage(errorMsg);
        	builderDialog.setPositiveButton(R.string.button_ok, null);
            break;

        case DIALOG_TOKEN_EXPIRED:
            
			builderDialog.setIcon(android.R.drawable.ic_dialog_alert);
			builderDialog.setTitle(R.string.facebook_invalid_token_title);
			builderDialog.setMessage(R.string.facebook_expired_token_message);
			builderDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			    
				public void onClick(DialogInterface dialog, int which)
                {
                    Intent iAccounts = new Intent(getApplication(), Welcome.class);
                    iAccounts.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    iAccounts.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    iAccounts.setAction("com.veldalin.ui.welcome.login_fb");
                    
                    startActivity(iAccounts);
                }
			});
	        break;

        default:
                return dialog;
        }

        // The pending id is reset once a dialog is built, so showError does not raise the same
        // dialog again.
        dialogId = -1;
        dialog = builderDialog.create();

        return dialog;
    }
    
	//// User Interface
	
    private void createAdapter() {
    	// The adapter keeps the URI, projection, WHERE, arguments and sort order so runQuery can
    	// re-run the same query with a new LIMIT.
    	String[] args = { accountId, myId, accountId };

    	PagedCursorAdapter myAdapter = new PagedCursorAdapter(this,
				new int[] { R.layout.facebook_feed_item },
				myCursor,
				new String[] {
					"avatar_url",
					"full_name",
					"message",
					"created_date",
					"link_name",
					"picture_url",
					"comments_count",
					"likes_count",
					"like_it"
				},
				new int[] {
					R.id.author_avatar,
					R.id.author_name,
					R.id.update_content,
					R.id.update_date,
					R.id.attach_articles,
					R.id.attach_previews_facebook,
					R.id.update_comments,
					R.id.update_likes,
					R.id.like_icon
				},
				getIntent().getData(), PROJECTION,
				WHERE,
				args,
				"created_date DESC", "full_name"
			);

		// BinderFeed renders rows with the current font size, avatar and time settings; onStart
		// swaps in a new binder when they change.
		BinderFeed myBinder = new BinderFeed(this, fontSize, showAvatars, showAbsoluteTime);
		myAdapter.setViewBinder(myBinder);
		setListAdapter(myAdapter);
    }
    
	private void initUI()
	{
		aniRotate = Utils.createAniRotate();

		// Standalone, the activity wires up its own title bar. Hosted, it hides its title bar and
		// drives the parent's spinner and refresh icon instead. showLoading and hideLoading rely
		// on loadingBar being set here.
		if (getParent()==null) {
			loadingBar = findViewById(R.id.titlebar_loading);
			icRefresh = findViewById(R.id.titlebar_refresh);

			// Titlebar logo
			int idLogo = R.id.titlebar_logo;
			findViewById(idLogo).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent iHome = new Intent(getApplication(), Space.class);
					iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(iHome);
				}
			});

			// Titlebar title
			TextView tvTitle = (TextView)findViewById(R.id.titlebar_spring);
			// The title text is changed only for the wall; other types keep the layout's default
			// title.
			switch (type) {
			case DB.Facebook.Feeds.TYPE_WALL: tvTitle.setText(R.string.facebook_wall_title); break;
			}
			tvTitle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)	{
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// Tapping the title scrolls the list to the top in steps.
					callMe();
				}
			});
			
			// Titlebar update button
			icRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)	{
					getNew();
				}
			});

			// Titlebar compose button
			findViewById(R.id.titlebar_compose).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)	{
					Composer.clearAccountSelectorArrays();

					Intent iComposer = null;
					switch (type) {
					// On a wall, the author name comes from the first loaded row or, with no rows,
					// from the authors table by myId escaped as an SQL literal. Writing on one's
					// own wall opens a normal composer; another user's wall opens a reply to that
					// author.
					case DB.Facebook.Feeds.TYPE_WALL: {
						String author = null;
						
						if (myCursor != null && myCursor.moveToFirst()) {
							author = myCursor.getString(myCursor.getColumnIndex("full_name"));
						} else { // just in case
							StringBuilder sbQuery = new StringBuilder(100);
							sbQuery.append("SELECT ");
							sbQuery.append("full_name");
							sbQuery.append(" FROM ");
							sbQuery.append("facebook_authors");
							sbQuery.append(" WHERE ");
							sbQuery.append("_id");
							sbQuery.append('=');

							try {
								sbQuery.append(DatabaseUtils.sqlEscapeString(myId));
								author = DbProvider.queryForString(sbQuery.toString(), null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						try {
							if (AccountManager.getFacebookID(accountId).equalsIgnoreCase(myId)) {
								Composer.clearAccountSelectorArrays();
								iComposer = new Intent(FacebookFeed.this, Composer.class);	
								iComposer.putExtra("com.veldalin.ui.composer.type",
										Composer.TYPE_NORMAL);
							} else {
								iComposer = Utils.getComposerReplyIntent(getApplication(), author, myId);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					default:
						iComposer = new Intent(getApplication(), Composer.class);
					} 
					
					iComposer.putExtra("com.veldalin.ui.account_id", accountId);
					startActivity(iComposer);
				}
			});
		} else {
			findViewById(R.id.feed_titlebar).setVisibility(View.GONE);
			
			loadingBar = getParent().findViewById(R.id.titlebar_loading);
			icRefresh = getParent().findViewById(R.id.titlebar_refresh);
		}

		// The footer cannot be selected and starts hidden; finishOnCreate and showNew show it
		// while more rows may exist.
		footerView = getLayoutInflater().inflate(R.layout.timeline_footer, null);
		footerView.setVisibility(View.GONE);
		getListView().addFooterView(footerView, null, false);
		
		initHSBanner();
	}
	
	Random r = new Random();
    private void initHSBanner() {
    	// Only the news tab shows the banner or an ad. Displays below 160 dpi, or devices with the
    	// other checked package installed, get the ad; with the pro package installed, neither is
    	// shown.
    	if (tabType == TAB_NEWS) {
    		    		
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			if (metrics.densityDpi < 160) {
				setAd();
				return;
			}
			
			boolean hsInstalled = true;
			PackageManager pm = getPackageManager();
			try {
				pm.getPackageInfo("com.hootsuite.droid.full", PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				hsInstalled = false;
			}
			if (hsInstalled) {
				setAd();
				return;
			}
			if (Utils.ifPackageExists("com.veldalin.pro", this))
				return;
			
			// show the banner only once per banner version
			if (sharedPrefs.getInt("hs_banner", -1) < 34) {
				ApiLevel9.commitEdits(sharedPrefs.edit().putInt("hs_banner", 34));
				
				// show rotating HS cross-promo
				findViewById(R.id.hs_promo).setVisibility(View.VISIBLE);
				
				// One of four text variants is picked at random, and its index is added to the
				// metrics event names for both the display and the click.
				final int pick = r.nextInt(4);;
				Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.SELECT, "HOME_FACEBOOK.HS_BANNER_"+pick );
				
				TextView tvManage = (TextView)findViewById(R.id.hs_txt_more);
				TextView tvNetworks = (TextView)findViewById(R.id.hs_txt_networks);
				switch (pick) {
				case 0:
					tvManage.setText(R.string.hs_manage_1);
					tvNetworks.setText(R.string.hs_networks_1);
					break;
				case 1:
					tvManage.setText(R.string.hs_manage_2);
					tvNetworks.setText(R.string.hs_networks_2);
					break;
				case 2:
					tvManage.setText(R.string.hs_manage_3);
					tvNetworks.setText(R.string.hs_networks_3);
					break;
				default:
					tvManage.setText(R.string.hs_manage_4);
					tvNetworks.setText(R.string.hs_networks_4);
					break;
				}
				
				findViewById(R.id.hs_btn_download).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "HOME_FACEBOOK.HS_IMPORT_"+pick );
						
						Intent iMigrate = new Intent(FacebookFeed.this, HSIntroActivity.class);
						iMigrate.setAction("com.veldalin.ui.hs_intro.from_banner");
						startActivity(iMigrate);
					}
				});
				// Closing the promo hides it and shows the ad in its place.
				findViewById(R.id.hs_btn_close).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						findViewById(R.id.hs_promo).setVisibility(View.GONE);
						setAd();
					}
				});

			} else {
				setAd();
				return;
			}
		}
    }
    
    public void setAd() {

		// Loads an ad only on the news tab and only when the pro package is absent; the listener
		// records ad displays and receipts in metrics.
		if (tabType==TAB_NEWS && !initialized) {
			AdRequest ad = new AdRequest();
			ad.addTestDevice(AdRequest.TEST_EMULATOR);
			
			AdView vAd = (AdView)findViewById(R.id.ad);
			vAd.loadAd(ad);
			vAd.setVisibility(View.VISIBLE);
			vAd.setAdListener(new AdListener() {

				public void onDismissScreen(Ad arg0) {}
				public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {}
				public void onLeaveApplication(Ad arg0) {}

				public void onPresentScreen(Ad arg0) {
					Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "AD_CLICK_FACEBOOK_NEWSFEED" );
				}
				public void onReceiveAd(Ad arg0) {
					Metrics.getInstance(getApplicationContext()).trackAppAction(Metrics.AppAction.GET, "AD_RECEIVE_FACEBOOK_NEWSFEED" );
				}
			});
		}
    }

	/**
	 * Ignored while a fetch of newer updates is running. since is the created_date of the first
	 * row, the newest because the list is sorted descending, or 0 with no rows.
	 */
	public void getNew() {
		if (!isLoadingNew) {
			isLoadingNew = true;
			showLoading();
			countNew = 0;
			final long since = ( myCursor != null && !myCursor.isClosed() && myCursor.moveToFirst() ) ? myCursor.getLong(myCursor.getColumnIndex("created_date")) : 0;

			Thread t = new Thread() {
				public void run() {
					try {
						Object[] result = null;
						switch (type) {
						case DB.Facebook.Feeds.TYPE_NEWS: 
						case DB.Facebook.Feeds.TYPE_WALL:
							// result[0] holds the number of updates the service stored. A 400
							// status shows the expired-token dialog; other failures show the
							// message for the exception's text id.
							result = srvManager.getFeed(accountId, type, myId, perPage, since, 0l, false, null);
							countNew = (Integer)result[0]; break;
						default:
							countNew = 0;
						}
					} catch (ConnectionException e) {
						switch (e.getStatusCode()) {
						case 400: dialogId = DIALOG_TOKEN_EXPIRED; break;
						default: errorMsg = getString(e.getTextId());
						}
						runOnUiThread(showError);
						return;
					}
					if (countNew == perPage) {
					}
					runOnUiThread(showNew);
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}
	
	/**
	 * Looks up the live instance through tabType, because the activity that started the thread may
	 * have been recreated; the new one sits in the same slot.
	 */
	private final Runnable showNew = new Runnable() {
		public void run() {
			FacebookFeed INSTANCE = null;
			switch (tabType) {
			case TAB_NEWS: INSTANCE = MAIN_NEWS_INSTANCE; break;
			case TAB_WALL: INSTANCE = MAIN_WALL_INSTANCE; break;
			default: INSTANCE = OTHER_INSTANCE;
			}
			if (INSTANCE==null) return;
			
			ListView lv = INSTANCE.getListView();

			// always
			if (INSTANCE.listLoading != null)
				INSTANCE.listLoading.setVisibility(View.GONE);

			// Only new rows need a re-query and a shifted scroll; with none, only the loading
			// state is reset below.
			if (countNew > 0) {
				PagedCursorAdapter ad = (PagedCursorAdapter)INSTANCE.getListAdapter();
				
				boolean isGap = false, keepPos = sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true);
				int scrollPos = 0, tweetsOnScreen = 0;
				int scrollY = 0;
				
				// keeping position ONLY: try to add countNew to saved position
				if (keepPos) {
					/* countNew == perPage + 1 -> close the gap OR keep the current tweets rolling on fast
					 * countNew > perPage + 1 -> BUG: don't close the gap */
					if (countNew > INSTANCE.perPage + 1) {
						Utils.printLogInfo("HACK", "WTF! countNew > perPage + 1");
					} else
					if (countNew == INSTANCE.perPage + 1) {
						isGap = true;
					}
					{
						Utils.printLogInfo("HACK", "isGap = "+isGap);

						scrollPos = lv.getFirstVisiblePosition();
						View oldChild = lv.getChildAt(0);
						scrollY = (oldChild == null) ? 0 : oldChild.getTop();
						// Counts the visible update rows, leaving out the footer when it is
						// visible.
						tweetsOnScreen = lv.getLastVisiblePosition() - lv.getFirstVisiblePosition() + 1 -
								((INSTANCE.footerView.getVisibility() == View.VISIBLE) ? 1 : 0);
					}
				}

				Utils.printLogInfo("HACK", "scrollPos = "+scrollPos);
				Utils.printLogInfo("HACK", "tweetsOnScreen = "+tweetsOnScreen);

				// this could take a while with large scroll offset
				if (countNew + scrollPos + tweetsOnScreen > INSTANCE.crtPage * INSTANCE.perPage) {
					// the user has not scrolled to the position where the listview will be set, so try to keep the same behaviour on screen.
					INSTANCE.crtPage = (countNew + scrollPos + tweetsOnScreen) / INSTANCE.perPage + 1;
					if (INSTANCE.myCursor != null)
						INSTANCE.stopManagingCursor(INSTANCE.myCursor);
					INSTANCE.myCursor = ad.runQuery("LIMIT 0,"+INSTANCE.crtPage*INSTANCE.perPage);
					INSTANCE.startManagingCursor(INSTANCE.myCursor);
					ad.changeCursor(INSTANCE.myCursor);
				} else {
					if (INSTANCE.myCursor != null)
						INSTANCE.stopManagingCursor(INSTANCE.myCursor);

					INSTANCE.myCursor = ad.getCursor();
					INSTANCE.startManagingCursor(INSTANCE.myCursor);
					INSTANCE.myCursor.requery();
				}
				
				// Shifts the selection down by countNew, so the rows the user was reading stay in
				// place; a row at position 30 moves to 80. While paused, the target is kept in
				// savedPos for onResume.
				if (keepPos) {
					/* if there were no tweets on the screen (FirstVisiblePos == LastVisiblePos), keep
					 * the same position, but add the current offset to the first tweet (old display) */
					if (tweetsOnScreen <= 0) {
						
						Utils.printLogInfo("HACK", "tweetsOnScreen <= 0");

						lv.setSelectionFromTop(0, scrollY);
						if (INSTANCE.isPaused) {
							INSTANCE.savedPos = 0;
							INSTANCE.savedY = scrollY;
						}
					} else {
						
						Utils.printLogInfo("HACK", "tweetsOnScreen > 0");

						lv.setSelectionFromTop(countNew + scrollPos, scrollY);
						if (INSTANCE.isPaused) {
							INSTANCE.savedPos = countNew + scrollPos;
							INSTANCE.savedY = scrollY;
						}
					}
					// makes sure the timeline position is saved for when user jumps back into the app
					if (INSTANCE.isPaused && (tabType == TAB_NEWS || tabType == TAB_WALL)) {
						ContentValues values = new ContentValues(2);
						Account crtAccount = AccountManager.getAccount(accountId);
						switch (tabType) {
						case TAB_NEWS:
							if (crtAccount != null) {
								crtAccount.setHomePos(INSTANCE.savedPos);
								crtAccount.setHomeY(INSTANCE.savedY);
							}
							values.put("home_pos", INSTANCE.savedPos);
							values.put("home_y", INSTANCE.savedY); break;
						case TAB_WALL:
							if (crtAccount != null) {
								crtAccount.setMentionsPos(INSTANCE.savedPos);
								crtAccount.setMentionsY(INSTANCE.savedY);
							}
							values.put("mentions_pos", INSTANCE.savedPos);
							values.put("mentions_y", INSTANCE.savedY); break;
						}
						DbProvider.contentResolver.update(DB.Accounts.URI, values, "_id=?", new String[] { accountId });
					}
				} else lv.setSelection(0);
			}

			if (!INSTANCE.isPaused)
				INSTANCE.hideLoading();

			if (INSTANCE.loadedEverything == false)
				INSTANCE.footerView.setVisibility(View.VISIBLE);
			if (!lv.hasFocus()) lv.requestFocus();
			// Cleared last, so a refresh requested in between is ignored until this update has
			// finished.
			INSTANCE.isLoadingNew = false;
		}
	};

	/**
	 * Works in two phases. While loadedStored is false, showOlder runs inline on the UI thread and
	 * only re-queries local rows. Once a re-query adds nothing, requests go to the server for
	 * updates older than the last row.
	 */
	private void getOlder() {
		if (!isLoadingOlder && !loadedEverything) {
			
			Utils.printLogInfo(TAG + " " + type, "getOlder()");
			
			isLoadingOlder = true;
			showLoading();
			countOlder = 0;

			countAll = myCursor.getCount();
			// The re-query asks for more than is loaded. For example, 100 rows with perPage 50
			// gives crtPage 4, so LIMIT 0,200.
			crtPage = countAll / perPage + 2;
			
			if (!loadedStored) {
				runOnUiThread(showOlder);
			} else {
				boolean getThem = true;
				
				// With no last row to take a date from, the server request is skipped and only the
				// spinner is hidden.
				if (loadedStored && (myCursor == null || myCursor.isClosed() || !myCursor.moveToLast())) {
					getThem = false;
				}
				if (!getThem) {
					hideLoading();
				} else {
					// The last row is the oldest one in descending order, so its created_date
					// bounds the server request.
					final long until = myCursor.getLong(myCursor.getColumnIndex("created_date"));
					
					Thread t = new Thread() {
						public void run() {
							try {
								Object[] result = null;
								switch (type) {
								case DB.Facebook.Feeds.TYPE_NEWS:
								case DB.Facebook.Feeds.TYPE_WALL:
									result = srvManager.getFeed(accountId, type, myId, perPage, 0l, until, false, null);
									countOlder = (Integer)result[0]; break;
								default:
									countOlder = 0;
								}
								Utils.printLogInfo("OLDER_UPDATES", "countOlder = "+countOlder);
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
	 * Looks up the live instance through tabType, as showNew does.
	 */
	private final Runnable showOlder = new Runnable() {
		public void run() {
			FacebookFeed INSTANCE = null;
			switch (tabType) {
			case TAB_NEWS: INSTANCE = MAIN_NEWS_INSTANCE; break;
			case TAB_WALL: INSTANCE = MAIN_WALL_INSTANCE; break;
			default: INSTANCE = OTHER_INSTANCE;
			}
			if (INSTANCE==null) return;
			
			// Re-queries during the local phase, or when the server stored older updates.
			if (!INSTANCE.loadedStored || countOlder > 0) {
				PagedCursorAdapter ad = (PagedCursorAdapter)INSTANCE.getListAdapter();
				if (INSTANCE.myCursor != null)
					INSTANCE.stopManagingCursor(INSTANCE.myCursor);
				INSTANCE.myCursor = ad.runQuery("LIMIT 0,"+INSTANCE.crtPage*INSTANCE.perPage);
				INSTANCE.startManagingCursor(INSTANCE.myCursor);
				ad.changeCursor(INSTANCE.myCursor);
			}
			// A server reply with no older updates ends paging and removes the footer, which stops
			// onScroll from calling getOlder.
			if (INSTANCE.loadedStored) {
				if (countOlder == 0) {
					INSTANCE.loadedEverything = true;
					INSTANCE.getListView().removeFooterView(INSTANCE.footerView);
				}
			} else {
				// An unchanged row count means local rows are exhausted, so the activity switches
				// to the server phase and calls getOlder again. The early return leaves hiding the
				// spinner to that call.
				if (INSTANCE.myCursor.getCount() == countAll) {
					INSTANCE.loadedStored = true;
					INSTANCE.isLoadingOlder = false;
					INSTANCE.crtPage--;
					INSTANCE.getOlder(); // will call hideLoading()
					return;
				}
			}
			if (!INSTANCE.isPaused)
				INSTANCE.hideLoading();
			INSTANCE.isLoadingOlder = false;
		}
	};
	
	/**
	 * The delete runs on a background thread. A failure shows errorMsg as a toast, because
	 * dialogId is set to -1; success posts toastDelete.
	 */
	private void deleteMessage(final String id) {
		showLoading();

		new Thread() {
			public void run() {
				try {
					srvManager.delete(accountId, id);
				} catch (ConnectionException e) {
					dialogId = -1;
					errorMsg = getString(e.getTextId());
					runOnUiThread(showError);
					return;
				}

				// update UI
				runOnUiThread(toastDelete);
			}
		}.start();
	}
	
	/**
	 * Confirms the deletion and hides the spinner started by deleteMessage, unless the activity is
	 * paused.
	 */
	private final Runnable toastDelete = new Runnable() {
		public void run() {
			FacebookFeed INSTANCE = null;
			switch (tabType) {
			case TAB_NEWS: INSTANCE = MAIN_NEWS_INSTANCE; break;
			case TAB_WALL: INSTANCE = MAIN_WALL_INSTANCE; break;
			default: INSTANCE = OTHER_INSTANCE;
			}
			if (INSTANCE==null) return;
			
			Toast.makeText(getApplicationContext(), R.string.remove_message, Toast.LENGTH_LONG).show();
			if (!INSTANCE.isPaused)
				INSTANCE.hideLoading();
		}
	};
	
	/**
	 * The like or unlike request runs on a background thread, and no spinner is started for it.
	 */
	private void likeMessage(final String id, final boolean add) {
		new Thread() {
			public void run() {
				try {
					srvManager.like(accountId, id, add);
				} catch (ConnectionException e) {
					errorMsg = getString(e.getTextId());
					runOnUiThread(showError);
					return;
				}

				// update UI
				runOnUiThread(toastLike);
			}
		}.start();
	}
	
	/**
	 * Re-queries so like_it reflects the change, then reads it at menuRowPos to choose the toast
	 * text.
	 */
	private final Runnable toastLike = new Runnable() {
		public void run() {
			FacebookFeed INSTANCE = null;
			switch (tabType) {
			case TAB_NEWS: INSTANCE = MAIN_NEWS_INSTANCE; break;
			case TAB_WALL: INSTANCE = MAIN_WALL_INSTANCE; break;
			default: INSTANCE = OTHER_INSTANCE;
			}
			if (INSTANCE==null) return;

			INSTANCE.myCursor.requery();
			INSTANCE.myCursor.moveToPosition(menuRowPos);
			final boolean isLiked = (INSTANCE.myCursor.getInt(INSTANCE.myCursor.getColumnIndex("like_it")) > 0);
			
			Toast.makeText(getApplicationContext(), isLiked ? R.string.add_like : R.string.remove_like, Toast.LENGTH_LONG).show();
			if (!INSTANCE.isPaused)
				INSTANCE.hideLoading();
		}
	};
	
	/**
	 * Inserts a type 0 mute entry holding the author name, which matches the WHERE clause's first
	 * exclusion.
	 */
	private void mute(final String user) {
		showLoading();

		new Thread() {
			public void run() {
				final ContentValues[] v = { new ContentValues(8) };
				v[0].put("mute_title", user);
				v[0].put("mute_description", "user");
				v[0].put("mute_type", 0);

				int rows = DbProvider.contentResolver.bulkInsert(DB.Mute.URI, v);

				// Change notifications go out for both the mute and feed URIs, so their observers
				// can re-query; the toast appears only when a row was inserted.
				if (rows > 0) {
					DbProvider.contentResolver.notifyChange(DB.Mute.URI, null, false);
					DbProvider.contentResolver.notifyChange(DB.Facebook.Feeds.URI, null, false);
	
					runOnUiThread(toastMute);
				}
			}
		}.start();
	}
	
	private final Runnable toastMute = new Runnable() {
		public void run() {
			FacebookFeed INSTANCE = null;
			switch (tabType) {
			case TAB_NEWS: INSTANCE = MAIN_NEWS_INSTANCE; break;
			case TAB_WALL: INSTANCE = MAIN_WALL_INSTANCE; break;
			default: INSTANCE = OTHER_INSTANCE;
			}
			if (INSTANCE==null) return;
			
			if (!INSTANCE.isPaused)
				INSTANCE.hideLoading();
			Toast.makeText(getApplicationContext(), R.string.user_muted, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Dismisses any loading dialog, resets the loading flags, and restores the footer if a refresh
	 * failed. Then it shows the pending dialog, or else a toast when errorMsg is not empty.
	 */
	private final Runnable showError = new Runnable() {
		public void run() {
			FacebookFeed INSTANCE = null;
			switch (tabType) {
			case TAB_NEWS: INSTANCE = MAIN_NEWS_INSTANCE; break;
			case TAB_WALL: INSTANCE = MAIN_WALL_INSTANCE; break;
			default: INSTANCE = OTHER_INSTANCE;
			}
			if (INSTANCE==null || INSTANCE.getWindow()==null) return;
			
			if (INSTANCE.loadingDialog!=null && INSTANCE.loadingDialog.getWindow()!=null) INSTANCE.loadingDialog.dismiss();
			
			if (INSTANCE.isLoadingNew) {
				if (INSTANCE.listLoading != null)
					INSTANCE.listLoading.setVisibility(View.GONE);
				if (INSTANCE.loadedEverything == false)
					INSTANCE.footerView.setVisibility(View.VISIBLE);
				INSTANCE.isLoadingNew = false;
			}
			INSTANCE.isLoadingOlder = false;
			
			if (!INSTANCE.isPaused)
				INSTANCE.hideLoading();

			if (dialogId >= 0) INSTANCE.showDialog(dialogId);
			else if (!TextUtils.isEmpty(errorMsg)) Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Only Facebook accounts are trimmed. Each feed keeps the pages up to its remembered position
	 * plus one; for example, homePos 120 with perPage 50 keeps 4 pages, or 200 news rows.
	 */
	private void cleanCache() {
		Account crtAccount = AccountManager.getAccount(accountId);
		if (crtAccount != null && crtAccount.getServiceType() == DB.Accounts.TYPE_FACEBOOK) {
			final String accountId = crtAccount.getId();
			final int keepNews = crtAccount.getHomePos() / perPage + 2;
			final int keepWall = crtAccount.getMentionsPos() / perPage + 2;

			Thread t = new Thread() {
				public void run() {
					// The thread reads the page size from preferences into a local variable that
					// hides the field of the same name.
					int perPage = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key),
							PER_PAGE_DEFAULT));
					
					DbProvider.cleanupFacebook(accountId, keepNews*perPage, keepWall*perPage);
					runOnUiThread(showMe);
				}
			};
			t.start();
		}
	}
	/**
	 * Runs after cleanup and finishes setup on the live instance, provided its window still
	 * exists.
	 */
	private final Runnable showMe = new Runnable() {
		public void run() {
			FacebookFeed INSTANCE = null;
			switch (tabType) {
			case TAB_NEWS: INSTANCE = MAIN_NEWS_INSTANCE; break;
			case TAB_WALL: INSTANCE = MAIN_WALL_INSTANCE; break;
			default: INSTANCE = OTHER_INSTANCE;
			}
			if (INSTANCE==null || INSTANCE.getWindow()==null) return;

			INSTANCE.finishOnCreate();
		}
	};
		
    /**
     * icRefresh may be null and is checked; loadingBar is assumed to have been set by initUI.
     */
    private void showLoading()
	{
		if (icRefresh != null) icRefresh.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		loadingBar.startAnimation(aniRotate);
	}
    
	private void hideLoading()
	{
		if (icRefresh != null) icRefresh.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		loadingBar.clearAnimation();
	}
	
	/**
	 * Finishes this activity directly when Back is pressed.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
	}
}
