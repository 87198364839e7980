package com.veldalin.ui.twitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.HSIntroActivity;
import com.veldalin.ui.MuteActivity;
import com.veldalin.ui.Settings;
import com.veldalin.ui.Space;
import com.veldalin.ui.Welcome;
import com.veldalin.util.ApiLevel9;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.PagedCursorAdapter;

import java.util.ArrayList;
import java.util.Random;

public class Timeline extends ListActivity implements AbsListView.OnScrollListener {

	private static final	String			TAG						= "TWITTER.TIMELINE";
	/**
	 * finishOnCreate clears this action and calls getNew once. onCreate also sets it when the
	 * intent arrives with no action, so a plain launch refreshes.
	 */
	public static final		String			ACTION_GET_UPDATES		= "ui.twitter.timeline.get_updates";
	/**
	 * onSaveInstanceState writes this action into the bundle when the intent action is null. A
	 * recreated activity then skips the early first-page path in onCreate and does not refresh
	 * again; finishOnCreate clears it.
	 */
	public static final		String			ACTION_SAVED_INSTANCE	= "ui.twitter.timeline.saved_instance";
	
	/**
	 * Metrics view tags; onCreate reports one of them only on a fresh creation, when there is no
	 * saved bundle.
	 */
	private static final	String			TAG_FAVS				= "TWITTER/FAVORITES";
	private static final	String			TAG_HOME				= "TWITTER/HOME";
	private static final	String			TAG_MENTIONS			= "TWITTER/MENTIONS";
	private static final	String			TAG_TWEET_CONVERSATION	= "TWITTER/TWEETS_CONVERSATION";
	private static final	String			TAG_USER_TIMELINE		= "TWITTER/USER_TIMELINE";
	
	/**
	 * Bundle keys for the paging and loading state that onSaveInstanceState writes and onCreate
	 * reads back; the action key replaces the intent action on restore.
	 */
	private static final	String 	BUNDLE_KEY_CURRENT_PAGE 		= "ui.twitter.timeline.crtPage";
	private static final	String 	BUNDLE_KEY_LOADING_NEW 			= "ui.twitter.timeline.isLoadingNew";
	private static final	String 	BUNDLE_KEY_LOADING_OLDER 		= "ui.twitter.timeline.isLoadingOlder";
	private static final	String 	BUNDLE_KEY_LOADED_EVERYTHING 	= "ui.twitter.timeline.loadedEverything";
	private static final	String 	BUNDLE_KEY_ACTION				= "ui.twitter.timeline.action";
	
	/**
	 * Written by the worker thread in loginTwitter and read by showBrowser on the UI thread after
	 * that thread posts it.
	 */
	protected 				String			authUrl;
	
	/**
	 * Ids passed to showDialog. onCreateDialog builds each one, and showError shows whichever one
	 * dialogId holds.
	 */
	private static final	int		DIALOG_UNAUTHORIZED				= 0 ;
	private static final	int		DIALOG_CONNECTION_ERROR			= 1 ;
	private static final	int		DIALOG_SQLITE_ERROR				= 2 ;
	private static final	int		DIALOG_RETWEET_MENU				= 3 ;
	private static final	int		DIALOG_RETWEET_ERROR			= 4 ;
	public static final	 int		DIALOG_RE_AUTHENTICATE			= 6 ;
	/**
	 * Id of any dialog window we might have to show.
	 */
	private				 int		dialogId						= -1;
	/**
	 * Written by worker threads before they post showError. showError shows it as a toast when no
	 * dialog id is pending, and the connection and SQLite dialogs use it as their message.
	 * onCreateDialog and onPause reset it to empty.
	 */
	private				 String		errorMsg						= "";

	/**
	 * Cursor behind the list. It is replaced in many places, and each replacement stops managing
	 * the old cursor before the new one is managed, so the activity does not requery or close a
	 * cursor the adapter no longer uses.
	 */
	private Cursor		myCursor;
	/**
	 * Either this activity's own title-bar views or the parent's (see initUI). showLoading and
	 * hideLoading swap them, and onDestroy nulls them, which is why those helpers check for null.
	 */
	private View		icRefresh;
	private View		loadingBar;
	/**
	 * Placeholder inflated from a ViewStub while the cursor has no rows; showNew and
	 * finishOnCreate hide it once rows exist.
	 */
	private View		listLoading;
	private Animation	aniRotate;
	/**
	 * List footer shown while more rows may still load. onScroll requires it to be visible before
	 * it calls getOlder, and showOlder removes it once everything is loaded.
	 */
	private View		footerView;
	private boolean		adsPosition;
	
	public	static final	String			EXTRAS_ACCOUNT_ID		= "ui.twitter.timeline.account_id";
	private				 	String			accountId;

	public 	static final	String			EXTRAS_ID				= "ui.twitter.timeline.user_id"; // can be user ID or tweet ID
	/**
	 * For a timeline, the owner whose timeline is shown; it defaults to the account's own Twitter
	 * id. For a conversation, the id of the tweet the chain starts from.
	 */
	private				 	long			myId;

	public 	static final	String			EXTRAS_TYPE				= "ui.twitter.timeline.type";
	/**
	 * Timeline type from DB.Twitter.Timelines; a negative value means a conversation view. It
	 * decides the data URI, the projection, the where clause, the static slot and which service
	 * call fetches data.
	 */
	private				 	int				type					= 0;
	/**
	 * Number of pages the cursor covers. Every query limits to crtPage*perPage rows, so raising it
	 * is how more local rows come into view.
	 */
	private 				int 			crtPage					= 1;
	/**
	 * Cursor position of the row last chosen in the context menu. toastFavorite moves back to it
	 * after a requery to read the new favorited flag.
	 */
	private					int				crtId					= -1;
	/**
	 * Retweet target, copied from the cursor before showDialog, because the dialog's click handler
	 * runs later, when the cursor may have moved.
	 */
	private					String			retweetMessage;
	private					String			retweetScreenname;
	private					long			messageID;
	/**
	 * Set by the favorite thread when a tweet was unfavorited on the favorites timeline;
	 * toastFavorite then reports a removal without reading the row.
	 */
	private					boolean			wasRemoved				= false;
	private					boolean			isLoadingNew			= false;
	private					boolean			isLoadingOlder			= false;
	/**
	 * True once nothing older exists: the server returned no older rows, or the conversation
	 * reached a tweet that replies to nothing. getOlder does nothing while it is set.
	 */
	private					boolean			loadedEverything		= false;
	/**
	 * False while older rows can still come from the local database. getOlder first grows the
	 * LIMIT over stored rows, and only after a page adds no rows does it switch to asking the
	 * server.
	 */
	private					boolean			loadedStored			= false;
	private					boolean			useFullName				= false;
	
	/**
	 * Page size that onStart forces for every type except home and mentions; those two read it
	 * from preferences.
	 */
	private static final	int		PER_PAGE_FINAL					= 20;
	/**
	 * Defaults are strings because the preferences store these values as strings and the code
	 * parses them with Integer.parseInt, which throws if a stored value is not a number.
	 */
	private static final	String	PER_PAGE_DEFAULT				= "50";
	private static final	String	FONT_SIZE_DEFAULT				= "14";
	/**
	 * Row count taken by getOlder before it grows the LIMIT. showOlder compares the new count
	 * against it to tell whether the local database had anything more.
	 */
	private					int				countAll;
	/**
	 * Written on worker threads and read by the posted Runnables; the service calls return each
	 * count in data[1].
	 */
	private					int				countNew;
	private					int				countOlder;
	private					int				perPage					= 50;
	private					int				fontSize				= 14;

	private					boolean			previewPics				= true;
	private					boolean			showAvatars				= true;
	private					boolean			showAbsoluteTime		= false;

	private					SharedPreferences	sharedPrefs;
	
	/**
	 * Pending list position, with -1 meaning none. onSaveInstanceState sets it, and so does
	 * showNew when new tweets arrive while the activity is paused. onStart prefers it over the
	 * live list position, and onResume applies it and then resets it.
	 */
	private					int				savedPos				= -1;
	private					int				savedY					= -1;
	/**
	 * True between onPause and onResume. Posted Runnables skip hideLoading while it is set,
	 * because onResume restores the indicator from the loading flags, and showNew saves the
	 * shifted position instead of only scrolling.
	 */
	private					boolean			isPaused				= false;
	/**
	 * Conversation ids, used only when type is below zero. onCreate seeds it with myId and
	 * getOlderConversation appends each parent, so get(0) always exists for the joins that read
	 * it.
	 */
	private					ArrayList<Long>	statusIds;
	/**
	 * Result of Utils.ifPackageExists in onCreate. When true, setAd shows no ads and
	 * onListItemClick skips the header-view offset.
	 */
	private boolean initialized;

	/**
	 * The second argument is the statusIds list joined with commas and bound as a single parameter
	 * (see finishOnCreate and createAdapter).
	 */
	private static final	String 	CONVERSATION_WHERE 	= "tweets.account_id = ? AND my_tweet_id IN (?)";
	/**
	 * Takes three arguments: account id, owner id and account id again. The first subquery drops
	 * tweets whose author's screen_name is a mute title with mute_type 0. The second drops tweets
	 * whose message contains any mute title with mute_type 1; for example, muting "foo" as type 1
	 * hides "hello foo bar".
	 */
	protected static final	String	TIMELINE_WHERE		= "timelines.account_id = ? AND owner_id = ? AND tweets.account_id = ? AND " + 
				  											"screen_name NOT IN (SELECT mute_title FROM mute WHERE mute_type=0)" +
				  											" AND my_tweet_id NOT IN (SELECT my_tweet_id FROM " + 
				  											"tweets,mute WHERE mute_type=1 AND " +
				  											"message LIKE '%' || mute_title || '%')";
	
	/**
	 * Includes the "timeline" column, which marks gap rows (TYPE_GAP and above). TWEETS_PROJECTION
	 * lacks that column, so every read of "timeline" first checks that type is zero or above.
	 */
	protected static final	String[]	TIMELINE_PROJECTION		= {"_id",  
																  "my_tweet_id", 
																  "sender_id",
																  "tweets.account_id",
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
																  "in_reply_to_status_id",
																  "timeline",
																  "media"};
	private static	final	String[]	TWEETS_PROJECTION		= {"_id",  
																  "my_tweet_id", 
																  "sender_id",
																  "tweets.account_id",
																  "message",
																  "tweet_sent",
																  "media",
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
																  "in_reply_to_status_id"};

	private TwitterServiceManager srvManager;
	/**
	 * The posted Runnables look up their target here instead of using this, so a result that
	 * arrives after recreation updates the live instance. Timelines other than home and mentions
	 * share OTHER_INSTANCE.
	 */
	private static Timeline HOME_INSTANCE = null;
	private static Timeline MENTIONS_INSTANCE = null;
	private static Timeline OTHER_INSTANCE = null;
	/**
	 * Set per slot once getNew starts a thread in this process. A loading flag restored without
	 * it was saved by a process that is gone.
	 */
	private static final boolean[] NEW_STARTED = new boolean[3];

	/**
	 * Runs in a fixed order. It loads the account if needed, reads the extras and the saved
	 * bundle, registers the slot, picks the data URI and builds the views, reading preferences
	 * before initUI because the banner code uses them. For home or mentions with a pending action
	 * other than SAVED_INSTANCE, it shows only the first perPage rows and calls cleanCache, whose
	 * thread later runs finishOnCreate through showMe; every other case calls finishOnCreate
	 * directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER); // for 16-bit screen
		
		Utils.enableDump(getApplicationContext());
		
		Utils.printLogInfo(TAG, "onCreate()");
		
		initialized =   Utils.ifPackageExists("com.veldalin.pro", this);
		
		// The account id fallback below reads the current account, so it has to be loaded first.
		if (AccountManager.getCurrentAccount() == null)
			AccountManager.loadCurrentAccount(getApplicationContext());

		Intent intent = getIntent(); 

		if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
			accountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
		} else {
			accountId = AccountManager.getCurrentAccountId();
		}


		// Restoring the saved action onto the intent sends a recreated activity down the
		// SAVED_INSTANCE path, so it neither takes the early first-page path nor refreshes.
		if (savedInstanceState != null) {
			
			if (savedInstanceState.containsKey(BUNDLE_KEY_CURRENT_PAGE)) {
				crtPage = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_PAGE);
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
			if (savedInstanceState.containsKey(BUNDLE_KEY_ACTION)) {
				intent.setAction(savedInstanceState.getString(BUNDLE_KEY_ACTION));
			}
		}
		
		if (intent.hasExtra(EXTRAS_ID)) {
			// When the extra is missing or cannot be read as a long, the account's own Twitter id
			// is used.
			myId = intent.getLongExtra(EXTRAS_ID, AccountManager.getTwitterID(accountId));
		} else {
			myId = AccountManager.getTwitterID(accountId);
		}
		
		if (intent.hasExtra(EXTRAS_TYPE)) {
			type = intent.getIntExtra(EXTRAS_TYPE, 0);
		} else {
			type = 0;
		}
		
		// Registers in the slot before any worker thread can post, so the first result already
		// finds this instance.
		switch(type) {
		case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
			HOME_INSTANCE = this;
			break;
		case DB.Twitter.Timelines.TYPE_MENTIONS:
			MENTIONS_INSTANCE = this;
			break;
		default:
			OTHER_INSTANCE = this;
			break;
		}
		// A refresh flag saved before the process died has no thread left to clear it.
		if (!NEW_STARTED[(type == DB.Twitter.Timelines.TYPE_HOME_TIMELINE
				|| type == DB.Twitter.Timelines.TYPE_MENTIONS) ? type : 2]) {
			isLoadingNew = false;
		}
		
		// For a conversation, queries go to the tweets table; otherwise they go to the timelines
		// URI with the type appended. Every later query and the adapter reuse this URI.
		if (intent.getData() == null) { 
			intent.setData((type < 0)? DB.Twitter.Tweets.URI : ContentUris.withAppendedId(DB.Twitter.Timelines.URI, type));
		}
		
		srvManager = TwitterServiceManager.getInstance();
		// Conversation ids start with the tweet that opened the view, so the id list is never
		// empty.
		if (type < 0) {
			statusIds = new ArrayList<Long>(1);
			statusIds.add(Long.valueOf(myId));
		}
		
		setContentView(R.layout.timeline);
		
		if (savedInstanceState == null) {
			if (type < 0) { 
				Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_TWEET_CONVERSATION);
			} else {
				switch (type) {
					case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
						Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_HOME);
						break;
					case DB.Twitter.Timelines.TYPE_MENTIONS:
						Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_MENTIONS);
						break;
					case DB.Twitter.Timelines.TYPE_USER_TIMELINE:
						Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_USER_TIMELINE);
						break;
					case DB.Twitter.Timelines.TYPE_FAVORITES:
						Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_FAVS);
						break;
				}
			}
		}
		
		// initUI calls initHSBanner, which reads sharedPrefs, so sharedPrefs must be assigned
		// before initUI runs.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		initUI();
		
		ListView lv = getListView();
		lv.setItemsCanFocus(true);
		lv.setOnScrollListener(this);
		lv.setOnCreateContextMenuListener(this);

		perPage = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), PER_PAGE_DEFAULT));
		fontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
		useFullName = sharedPrefs.getBoolean(getString(R.string.fullname_key), false);
		previewPics = sharedPrefs.getBoolean(getString(R.string.preview_pics_key), true);
		showAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
		showAbsoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);
		
		// A launch with no action is treated as a request to refresh, which finishOnCreate carries
		// out through getNew.
		if(intent.getAction() == null) {
			Utils.printLogInfo(TAG, "getAction() == null");
			intent.setAction(Timeline.ACTION_GET_UPDATES);
		} else if ((type == DB.Twitter.Timelines.TYPE_HOME_TIMELINE
				|| type == DB.Twitter.Timelines.TYPE_MENTIONS)
				&& !intent.getAction().equals(Timeline.ACTION_SAVED_INSTANCE)) {
			
			// After the first inflate, the stub is replaced by the inflated layout, so looking up
			// list_loading first avoids inflating twice; the stub lookup only runs the first time.
			listLoading = findViewById(R.id.list_loading);
			if (listLoading == null) {
				ViewStub stub = (ViewStub)findViewById(R.id.stub_loading);
				listLoading = stub.inflate();
			}
			listLoading.setVisibility(View.VISIBLE);

			String[] selectionArgs = {accountId, String.valueOf(myId), accountId};
			if (myCursor != null) {
				stopManagingCursor(myCursor);
			}
			try { 
				// The provider puts the sort order into the SQL, so the LIMIT rides along with it:
				// with perPage 50 this reads the newest 50 rows.
				myCursor = DbProvider.contentResolver.query(intent.getData(), TIMELINE_PROJECTION, TIMELINE_WHERE,	selectionArgs,	"my_tweet_id DESC LIMIT 0," + perPage);
				startManagingCursor(myCursor);
			} catch (SQLiteException sqle) {
				errorMsg = sqle.getMessage();
				dialogId = DIALOG_SQLITE_ERROR;
				runOnUiThread(showError);
				return;
			}
			// cleanCache's thread posts showMe, which calls finishOnCreate, so returning here
			// avoids building the list twice.
			createAdapter();
			cleanCache();
			return;
		}
		finishOnCreate();
	}
	
	/**
	 * Builds the full cursor and scroll state. For home and mentions, with the remember-position
	 * preference on, it reads the position the account last saved. crtPage = pos/perPage + 2
	 * covers the saved row and at least one page below it: with pos 120 and perPage 50 that gives
	 * 4, a LIMIT of 200. It then handles the pending action, clearing it before getNew so a later
	 * call does not refresh again.
	 */
	@SuppressWarnings("deprecation")
	private void finishOnCreate() {
		Intent intent = getIntent();
		// And scroll back to what we've saved in the db.
		int crtPos = 0;
		int crtY = 0;
		Account crtAccount = AccountManager.getAccount(accountId);
		if (crtAccount != null) {
			switch (type) {
			case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
				if (sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true)) {
					crtPos = crtAccount.getHomePos();
					crtY = crtAccount.getHomeY();
				}
				break;
			case DB.Twitter.Timelines.TYPE_MENTIONS:
				if (sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true)) {
					crtPos = crtAccount.getMentionsPos();
					crtY = crtAccount.getMentionsY();
				}
				break;
			}
		}
		crtPage = (crtPos / perPage) + 2;

		String[] selectionArgs;
		if (type < 0) {
			int statusesCount = statusIds.size();
			// Allows about 25 characters per id; the StringBuilder grows if ids are longer.
			StringBuilder sb = new StringBuilder(statusesCount * 25);
			sb.append(statusIds.get(0));
			int i = 0;
			while(++i < statusesCount) {
				sb.append(',').append(statusIds.get(i));
			}
			selectionArgs = new String[] {accountId, sb.toString()};
		} else {
			selectionArgs = new String[] {accountId, String.valueOf(myId), accountId};
		}

		if (myCursor != null) {
			stopManagingCursor(myCursor);
		}
		
		try { 
			myCursor = DbProvider.contentResolver.query(intent.getData(),
											(type < 0)? TWEETS_PROJECTION : TIMELINE_PROJECTION,
											(type < 0)? CONVERSATION_WHERE : TIMELINE_WHERE,
											selectionArgs,
											"my_tweet_id DESC LIMIT 0,"+crtPage*perPage);
			startManagingCursor(myCursor);
		} catch (SQLiteException sqle) {
			errorMsg = sqle.getMessage();
			dialogId = DIALOG_SQLITE_ERROR;
			runOnUiThread(showError);
			return;
		}
		createAdapter();

		// A list restored with loadedEverything set keeps its footer hidden, so onScroll will not
		// request more.
		if (!loadedEverything) {
			footerView.setVisibility(View.VISIBLE);
		}

		// With rows present the placeholder is removed for good. The cursor is moved to the same
		// row the list selects, because onStart and onResume read and restore that cursor
		// position.
		if (myCursor.moveToFirst()) {
			if (listLoading != null) {
				listLoading.setVisibility(View.GONE);
				listLoading = null;
			}
			if (type < 0) {
				getListView().setSelection(0);
				myCursor.moveToFirst();
			} else {
				getListView().setSelectionFromTop(crtPos, crtY);
				myCursor.moveToPosition(crtPos);
			}
		} else {
			// With no rows, the placeholder stays visible until showNew, showError or a later
			// requery hides it.
			listLoading = findViewById(R.id.list_loading);
			if (listLoading == null) {
				ViewStub stub = (ViewStub)findViewById(R.id.stub_loading);
				listLoading = stub.inflate();
			}
			listLoading.setVisibility(View.VISIBLE);
		}
		
		String myAction = intent.getAction();
		if (myAction != null) {
			if (myAction.equals(Timeline.ACTION_GET_UPDATES)) {
				intent.setAction(null);
				getNew();
			} else if (myAction.equals(Timeline.ACTION_SAVED_INSTANCE)) {
				intent.setAction(null);
			}
		}
	}

	/**
	 * Re-reads the display preferences and rebuilds the cursor and binder only when one of them
	 * changed, keeping the first visible row and its pixel offset. Types other than home and
	 * mentions always use PER_PAGE_FINAL.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();
		Utils.printLogInfo(TAG, "onStart()");
		
		boolean changedUseFullName = false;
		boolean changedFontSize = false;
		boolean changedPerPage = false;
		boolean changedPreviewPics = false;
		boolean changedShowAvatars = false;
		boolean changedShowAbsoluteTime = false;
		
		boolean crtUseFullName = sharedPrefs.getBoolean(getString(R.string.fullname_key), false);
		int crtFontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
		boolean crtPreviewPics = sharedPrefs.getBoolean(getString(R.string.preview_pics_key), true);
		boolean crtShowAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
		boolean crtShowAbsoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);
		
		if(useFullName != crtUseFullName) {
			useFullName = crtUseFullName;
			changedUseFullName = true;
		}
		if(fontSize != crtFontSize) {
			fontSize = crtFontSize;
			changedFontSize = true;
		}
		if(previewPics != crtPreviewPics) {
			previewPics = crtPreviewPics;
			changedPreviewPics = true;
		}
		if(showAvatars != crtShowAvatars) {
			showAvatars = crtShowAvatars;
			changedShowAvatars = true;
		}
		if(showAbsoluteTime != crtShowAbsoluteTime) {
			showAbsoluteTime = crtShowAbsoluteTime;
			changedShowAbsoluteTime = true;
		}
		if (type == DB.Twitter.Timelines.TYPE_HOME_TIMELINE
				|| type == DB.Twitter.Timelines.TYPE_MENTIONS) {
			int crtPerPage = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), PER_PAGE_DEFAULT));
			if(perPage != crtPerPage) {
				perPage = crtPerPage;
				changedPerPage = true;
			}
		} else {
			perPage = PER_PAGE_FINAL;
		}

		// There is nothing to rebind when the query failed or the cursor was already closed.
		if (myCursor == null || myCursor.isClosed()) {
			return;
		}

		ListView lv = getListView();
		
		if (changedUseFullName || changedFontSize || changedPerPage || changedPreviewPics || changedShowAvatars || changedShowAbsoluteTime) {

			PagedCursorAdapter adapter = (PagedCursorAdapter) getListAdapter();

			int scrollPos, scrollY;
			// A position saved by onSaveInstanceState is preferred over the live list, which may
			// not be laid out yet after a restore.
			scrollPos = (savedPos < 0)? lv.getFirstVisiblePosition() : savedPos;
			View firstVisible = lv.getChildAt(0);
			if (savedY < 0) {
				scrollY = (firstVisible == null) ? 0 : firstVisible.getTop();
			} else {
				scrollY = savedY;
			}

			// Example: a first visible row of 130 and a new perPage of 20 give 130/20 + 2 = 8
			// pages, a LIMIT of 160, which still covers row 130.
			if(changedPerPage) {
				// calculate a new crtPage so we don't have to fully rebuild the list
				crtPage = (scrollPos / perPage) + 2;
			}
			
			if (myCursor != null) {
				stopManagingCursor(myCursor);
			}
			// runQuery re-runs the adapter's stored query with this LIMIT appended to its sort
			// order.
			myCursor = adapter.runQuery("LIMIT 0,"+crtPage*perPage);
			startManagingCursor(myCursor);

			if(changedUseFullName) {
				// The name column has changed, so the columns are bound again
				adapter.changeCursorAndColumns(myCursor, new String[] {"avatar_url",
																	  useFullName? "full_name" : "screen_name",
																	  "message",
																	  "tweet_sent",
																	  "retweeted_by_id",
																	  "message",
																	  "favorited",
																	  },
											   						new int[] {R.id.preview,
													  				  		  R.id.name,
													  				  		  R.id.message,
													  				  		  R.id.updated,
													  				  		  R.id.retweeted_by,
													  				  		  R.id.attach_previews,
													  				  		  R.id.favorite_icon,
													  				  		  });
			} else {
				adapter.changeCursor(myCursor);
			}

			// The binder carries font size, preview, avatar and time settings, so any of them
			// changing needs a new binder.
			if (changedFontSize || changedPreviewPics || changedShowAvatars || changedShowAbsoluteTime) {
				BinderTimeline binder = new BinderTimeline(this, fontSize, previewPics, showAvatars, showAbsoluteTime);
				adapter.setViewBinder(binder);

			}
			
			lv.setSelectionFromTop(scrollPos, scrollY);
		}

		// If the cursor is empty (for example, the cache was cleared), show the placeholder and
		// fetch; otherwise put the cursor back where it was after the moveToFirst check.
		int pos = myCursor.getPosition();
		// Maybe we cleaned up the whole db?
		if (!myCursor.moveToFirst()) {
			listLoading = findViewById(R.id.list_loading);
			if (listLoading == null) {
				ViewStub stub = (ViewStub)findViewById(R.id.stub_loading);
				listLoading = stub.inflate();
			}
			listLoading.setVisibility(View.VISIBLE);
			getNew();
		} else {
			myCursor.moveToPosition(pos);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Utils.printLogInfo(TAG, "onRestoreInstanceState()");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Utils.printLogInfo(TAG, "onRestart()");
	}

	/**
	 * Shows the loading indicator again from the flags, because posted Runnables skip hideLoading
	 * while paused. A refresh requested through the refresh_service preference is cleared with
	 * commit before getNew, so it runs once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Utils.printLogInfo(TAG, "onResume()");
		isPaused = false;

		if (isLoadingNew || isLoadingOlder) {
			showLoading();
		} else {
			hideLoading();
			
			// A refresh was requested while we were away
			if (sharedPrefs.getBoolean(getString(R.string.refresh_service_key), false)) {
				sharedPrefs.edit().putBoolean(getString(R.string.refresh_service_key), false).commit();
				getNew();
			}
		}
		
		// Applies a position saved while paused or during state saving, then resets it to -1 so a
		// later resume does not jump back.
		if (savedPos >= 0) {
			// Update the listView.
			getListView().setSelectionFromTop(savedPos, savedY);
			// Move the cursor to the same pos.
			if (myCursor != null && !myCursor.isClosed()) {
				myCursor.moveToPosition(savedPos);
			}
			
			Utils.printLogInfo(TAG, "onResume(): restore savedPos: " + savedPos);
			savedPos = -1;
			savedY = -1;
		}
	}
	
	/**
	 * The first visible row and its offset go into savedPos and savedY on this instance, not into
	 * the bundle. Page and loading flags go into the bundle. A null action is saved as
	 * ACTION_SAVED_INSTANCE so onCreate will not refresh on restore.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		ListView lv = getListView();
		savedPos = lv.getFirstVisiblePosition();
		View firstVisible = lv.getChildAt(0);
		savedY = (firstVisible == null) ? 0 : firstVisible.getTop();
		outState.putInt(BUNDLE_KEY_CURRENT_PAGE, crtPage);
		outState.putBoolean(BUNDLE_KEY_LOADING_NEW, isLoadingNew);
		outState.putBoolean(BUNDLE_KEY_LOADING_OLDER, isLoadingOlder);
		outState.putBoolean(BUNDLE_KEY_LOADED_EVERYTHING, loadedEverything);

		String myAction = getIntent().getAction();
		if (myAction == null) {
			outState.putString(BUNDLE_KEY_ACTION, ACTION_SAVED_INSTANCE);
		} else {
			outState.putString(BUNDLE_KEY_ACTION, myAction);
		}
		
		Utils.printLogInfo(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Drops any pending dialog id and error text. For home and mentions, with the
	 * remember-position preference on, it writes the first visible row and offset both to the
	 * cached Account and to the accounts table, which finishOnCreate and cleanCache read back.
	 * isPaused is set after super.onPause.
	 */
	@Override
	protected void onPause() {
		
		dialogId = -1;
		errorMsg = "";

		boolean keepPos = sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true);
		if (keepPos && (type == DB.Twitter.Timelines.TYPE_HOME_TIMELINE
				|| type == DB.Twitter.Timelines.TYPE_MENTIONS)) {
			// Save the current position in the database.
			ListView lv = getListView();
			int scrollPos = lv.getFirstVisiblePosition();
			View firstVisible = lv.getChildAt(0);
			int scrollY = (firstVisible == null) ? 0 : firstVisible.getTop();

			Utils.printLogInfo(TAG, "saved scrollPos: " + scrollPos);

			ContentValues values = new ContentValues(2);
			Account crtAccount = AccountManager.getAccount(accountId);
			switch (type) {
			case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
				if (crtAccount != null) {
					// Keep the cached account in sync with the database
					crtAccount.setHomePos(scrollPos);
					crtAccount.setHomeY(scrollY);
				}
				values.put("home_pos", scrollPos);
				values.put("home_y", scrollY);
				break;
			case DB.Twitter.Timelines.TYPE_MENTIONS:
				if (crtAccount != null) {
					// Keep the cached account in sync with the database
					crtAccount.setMentionsPos(scrollPos);
					crtAccount.setMentionsY(scrollY);
				}
				values.put("mentions_pos", scrollPos);
				values.put("mentions_y", scrollY);
				break;
			}
			DbProvider.contentResolver.update(DB.Accounts.URI, values, "_id=?", new String[] {accountId});
		}
		Utils.printLogInfo(TAG, "onPause()");
		super.onPause();
		isPaused = true;
	}
	@Override
	protected void onStop() {
		Utils.printLogInfo(TAG, "onStop()");
		super.onStop();
	}
	/**
	 * Clears the slot only if it still holds this instance; another instance of the same group may
	 * have registered since, and its slot must survive.
	 */
	@Override
	protected void onDestroy() {
		Utils.printLogInfo(TAG, "onDestroy()");
		super.onDestroy();
		
		savedPos = -1;
		savedY = -1;
		
		icRefresh = null;
		loadingBar = null;
		switch(type) {
		case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
			if (HOME_INSTANCE == this) {
				HOME_INSTANCE = null;
			}
			break;
		case DB.Twitter.Timelines.TYPE_MENTIONS:
			if (MENTIONS_INSTANCE == this) {
				MENTIONS_INSTANCE = null;
			}
			break;
		default:
			if (OTHER_INSTANCE == this) {
				OTHER_INSTANCE = null;
			}
			break;
		}
	}

	/**
	 * Only onScroll is needed for loading older rows.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Fires when the last visible row is within five rows of the end. For example, first 40,
	 * visible 8 and total 52 gives 53 >= 52, so older rows are requested. getOlder's own flags
	 * stop repeat calls while a load is running.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if ((visibleItemCount > 0) &&
			((firstVisibleItem + visibleItemCount + 5) >= totalItemCount) &&
			(footerView.getVisibility() == View.VISIBLE) &&
			(getListView().getEmptyView().getVisibility() != View.VISIBLE)
		    ) {
			// The user has reached the end (don't trust the footer as
			// we may have reached this position from a gap loader)
			getOlder();
		}
	}

    /**
     * Moves the cursor to the clicked row, subtracting header views unless the checked package was
     * found. Gap rows start getGap at that position; other rows open the Tweet screen with the
     * row's my_tweet_id. Conversations have no "timeline" column, which is why type is checked
     * first.
     */
    @Override
	protected void onListItemClick(ListView l, View v, final int position,
			long id) {
		final int cursorPos = initialized?position:position - l.getHeaderViewsCount();
		myCursor.moveToPosition(cursorPos);
		if (type >= 0 && myCursor.getInt(myCursor.getColumnIndex("timeline"))
				>= DB.Twitter.Timelines.TYPE_GAP) {
			getGap(cursorPos);
		} else {
			Intent iTweet = new Intent(getApplication(), Tweet.class);
			iTweet.putExtra("ui.twitter.tweet.account_id", accountId);
			iTweet.putExtra("ui.twitter.tweet.message_id", myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")));
			startActivity(iTweet);
		}
	}
    
    /**
     * Each pass jumps up by a quarter of the first visible position, then posts itself again
     * through callMe until the top is reached. From 100: skip 25 gives 75, then 57, 43, 33, 25,
     * 19, 15, 12, 9, 7, 6, 5, 4, 3. At 3 the shift gives 0, so the next step selects row 0.
     */
    private final	Runnable scrollUp = new Runnable() {
	    public void run() {
			ListView lv = getListView(); 
			int firstPos = lv.getFirstVisiblePosition();
			int skipCount =  firstPos >> 2; // divide by 4
			lv.setSelection((skipCount < 1)? 0 : firstPos - skipCount);
			callMe();
		}
	};
	
	/**
	 * Posting only while the first visible row is above zero is what stops the scrollUp loop.
	 */
	private void callMe() {
		ListView lv = getListView();
		if (lv.getFirstVisiblePosition() > 0) {
			lv.getHandler().post(scrollUp);
		}
	}

    /**
     * Gap rows get no menu. Plain tweets and mentions use one menu and the user's own tweets
     * another. The favorite item is relabelled for favorited rows, and the retweeters item shows
     * only when retweet_count is above zero.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position - getListView().getHeaderViewsCount());
		if (type >= 0 && myCursor.getInt(myCursor.getColumnIndex("timeline"))
				>= DB.Twitter.Timelines.TYPE_GAP) {
			return;
		}
		menu.setHeaderTitle(R.string.context_title_tweet);

		MenuInflater inflater = getMenuInflater();

		switch (myCursor.getInt(myCursor.getColumnIndex("tweet_type"))) {
			case DB.Twitter.Tweets.TYPE_TWEET:
			case DB.Twitter.Tweets.TYPE_MENTION:
				inflater.inflate(R.menu.context_tweet, menu);
				break;
			case DB.Twitter.Tweets.TYPE_OWN:
				inflater.inflate(R.menu.context_tweet_own, menu);
				break;
		}
		
		if (myCursor.getInt(myCursor.getColumnIndex("favorited")) > 0) {
			MenuItem mi = menu.findItem(R.id.context_favorite);
			mi.setTitle(R.string.context_unfavorite);
		}
		
		menu.findItem(R.id.context_view_retweeters).setVisible(myCursor.getInt(myCursor.getColumnIndex("retweet_count")) > 0);
	}

	/**
	 * Moves the cursor to the chosen row and records it in crtId for toastFavorite. The tweet id
	 * and screen name are captured as finals for the dialog callbacks, which run after the cursor
	 * may have moved.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position - getListView().getHeaderViewsCount());
		crtId = myCursor.getPosition();
		final String screenName = myCursor.getString(myCursor.getColumnIndex("screen_name"));
		final long tweetId = myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));

		switch (item.getItemId()) {
			case R.id.context_delete:
				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(Timeline.this)
					.setTitle(R.string.context_delete)
					.setMessage(R.string.remove_tweet_ask);
		
				deleteDialog.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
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
				Utils.reply(this,
						screenName,
						myCursor.getString(myCursor.getColumnIndex("message")),
						tweetId+"",
						accountId);
				break;
			case R.id.context_message:
				// Account selector arrays are cleared before Composer starts, as initUI's compose
				// button also does.
				Composer.clearAccountSelectorArrays();
				Intent iComposer = new Intent(getApplication(), Composer.class);
				iComposer.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
				iComposer.putExtra("com.veldalin.ui.composer.to", "@"+screenName);
				iComposer.putExtra("com.veldalin.ui.account_id", accountId);
				startActivity(iComposer);
				break;
			// The retweet dialog offers retweet or quote, and both read these fields later.
			case R.id.context_retweet:
				retweetScreenname = screenName;
				retweetMessage = myCursor.getString(myCursor.getColumnIndex("message"));
				messageID = tweetId;
				showDialog(DIALOG_RETWEET_MENU);
				break;
			case R.id.context_favorite:
				// Sends the opposite of the current favorited flag: a row with favorited above
				// zero is unfavorited.
				favorite(tweetId, (myCursor.getInt(myCursor.getColumnIndex("favorited")) > 0)? false : true);
				break;
			case R.id.context_mute_user:
				mute(screenName);
				break;
			
			case R.id.context_view_retweeters:
				Intent intent = new Intent(this, Friends.class);
				intent.putExtra("ui.twitter.friends.type", DB.Twitter.UserLists.TYPE_RETWEETERS);
				intent.putExtra("ui.twitter.friends.user_id", tweetId);
				intent.putExtra("ui.twitter.friends.account_id", accountId);
				startActivity(intent);
				break;
			case R.id.context_share:
				// For a retweet row, the retweeter is read from the authors table. The share uses
				// the retweeter's full name and screen name in the status link, with the original
				// author as the "to" value. If no author row is found, nothing is shared. The
				// lookup cursor is closed once it has been read.
				if (myCursor.getLong(myCursor.getColumnIndex("retweeted_by_id")) > 0) {
					// Fetch the retweeter from the db to build the share
					Cursor c = DbProvider.contentResolver.query(ContentUris.withAppendedId(DB.Twitter.Authors.URI, myCursor.getLong(myCursor.getColumnIndex("retweeted_by_id"))),
							new String[] {"_id", "screen_name", "full_name"},
							null, null, null);
					startManagingCursor(c);
					if (c != null && c.moveToFirst()) {
						String from = c.getString(c.getColumnIndex("full_name"));
						String to = screenName;
						String retweeter = c.getString(c.getColumnIndex("screen_name"));
						String url = "http://twitter.com/" + retweeter + "/status/" + tweetId;
						String tweet = myCursor.getString(myCursor.getColumnIndex("message"));
						Utils.shareByEmail(this, from, retweeter, tweet, url, to);
					}
					if (c != null && !c.isClosed()) {
						stopManagingCursor(c);
						c.close();
					}
				} else {
					String from = myCursor.getString(myCursor.getColumnIndex("full_name"));
					String url = "http://twitter.com/" + screenName + "/status/" + tweetId;
					Utils.shareByEmail(this, from, screenName, myCursor.getString(myCursor.getColumnIndex("message")), url, null);
				}
				break;
		}

		return super.onContextItemSelected(item);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_timeline, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
    /**
     * The accounts item finishes this activity, or the parent when hosted, so Welcome is not left
     * above a stale timeline. Every branch returns true, including unknown items.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Intent iSettings;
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
				if (getParent() == null) {
					finish();
				} else {
					getParent().finish();
				}
				break;
			case R.id.opt_settings:
				iSettings = new Intent(getApplication(), Settings.class);
				startActivity(iSettings);
				break;
			case R.id.opt_lists:
				Intent iLists = new Intent(getApplication(), ListsSpace.class);
				iLists.putExtra("ui.twitter.listsspace.owner_id", myId);
				iLists.putExtra("ui.twitter.listsspace.account_id", accountId);
				startActivity(iLists);
				break;
			case R.id.opt_tt:
				Intent iSearch = new Intent(getApplication(), SearchSpace.class);
				iSearch.putExtra("ui.twitter.searchspace.type", SearchSpace.TAB_TT);
				iSearch.putExtra("ui.twitter.searchspace.account.id", accountId);
				startActivity(iSearch);
				break;
		}
		return true;
	}
	
	/**
	 * The Activity caches dialogs by id after building them, so message dialogs copy errorMsg at
	 * build time and then clear it. showError calls removeDialog first to force a rebuild with the
	 * current text. An unknown id returns null. After building, dialogId is reset so a later error
	 * with only a message shows as a toast.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog result = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_UNAUTHORIZED:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.timeline_unauthorized_title);
			builder.setMessage(R.string.timeline_unauthorized_message);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			break;
		case DIALOG_CONNECTION_ERROR:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.error_title);
			builder.setMessage(errorMsg);
			builder.setPositiveButton(R.string.button_ok, null);
			errorMsg = "";
			break;
		case DIALOG_SQLITE_ERROR:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.error_title);
			builder.setMessage(errorMsg);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			errorMsg = "";
			break;
		case DIALOG_RETWEET_MENU:
			builder.setTitle(R.string.tweet_retweet_menu_title);
			builder.setItems(new CharSequence[] {getString(R.string.tweet_retweet_menu_retweet), getString(R.string.tweet_retweet_menu_quote)},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: retweet(); break;
						case 1: Utils.quote(Timeline.this, retweetScreenname, retweetMessage, accountId); break;
						}
					}
			});
			break;
		case DIALOG_RETWEET_ERROR:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.retweet_error_title);
			builder.setMessage(R.string.retweet_error_message);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			break;
		case DIALOG_RE_AUTHENTICATE:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.error_title);
			builder.setMessage(R.string.error_need_reauth);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					loginTwitter();
				}
			});
			break;
		default:
			return result;
		}
		dialogId = -1;
		result = builder.create();
		return result;
	}
	
    /**
     * Opens the search screen directly and returns true to consume the search key.
     */
    @Override
	public boolean onSearchRequested() {
		startActivity(new Intent(getApplication(), SearchSpace.class));
		return true;
	}
	
	/**
	 * Builds the adapter with three row layouts (tweet, gap, gap being loaded) and a
	 * column-to-view mapping. "message" is bound twice and "media" also goes to the previews view,
	 * leaving the binder to fill them. The URI, projection, where clause, arguments and sort order
	 * given here are what runQuery and updateMe later re-run with a LIMIT.
	 */
	private void createAdapter() {
        String[] selectionArgs;
        
        if (type < 0) {
			int statusesCount = statusIds.size();
			StringBuilder sb = new StringBuilder(statusesCount * 25);
			sb.append(statusIds.get(0));
			int i = 0;
			while(++i < statusesCount) {
				sb.append(',').append(statusIds.get(i));
			}
			selectionArgs = new String[] {accountId, sb.toString()};
		} else {
			selectionArgs = new String[] {accountId, String.valueOf(myId), accountId};
		}
        PagedCursorAdapter tweetsAdapter = new PagedCursorAdapter(this,
													new int[] {R.layout.timeline_item, 
															   R.layout.timeline_gap,
															   R.layout.timeline_gap_loading},
													myCursor,
													new String[] {
															"avatar_url",
															useFullName? "full_name" : "screen_name",
															"message",
															"tweet_sent",
															"retweeted_by_id",
															"message",
															"media", 
															"favorited"},
													new int[] {R.id.preview,
															  R.id.name,
															  R.id.message,
															  R.id.updated,
															  R.id.retweeted_by,
															  R.id.attach_previews,
															  R.id.attach_previews,
															  R.id.favorite_icon},
													getIntent().getData(),
													(type < 0)? TWEETS_PROJECTION : TIMELINE_PROJECTION,
													(type < 0)? CONVERSATION_WHERE : TIMELINE_WHERE,
													selectionArgs,
													"my_tweet_id DESC",
													"screen_name");
		BinderTimeline binder = new BinderTimeline(this, fontSize, previewPics, showAvatars, showAbsoluteTime);
		tweetsAdapter.setViewBinder(binder);
		setListAdapter(tweetsAdapter);
		
	}
	
	/**
	 * When standalone, wires its own title bar: the logo returns to Space, the title scrolls to
	 * the top, the refresh button fetches and search opens the search screen. When hosted inside a
	 * parent activity, it hides its own bar and drives the parent's loading and refresh views
	 * instead. The footer is added here, before any adapter is set.
	 */
	private void initUI() {

		aniRotate = Utils.createAniRotate();
		
		if (getParent() == null) {
			loadingBar = findViewById(R.id.titlebar_loading);
			icRefresh = findViewById(R.id.titlebar_refresh);
			
			findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent iHome = new Intent(getApplication(), Space.class);
					iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(iHome);
				}
			});
			
			TextView tvTitle = (TextView) findViewById(R.id.titlebar_spring);
			switch (type) {
				case -1:
					tvTitle.setText(R.string.context_title_conversation);
					break;
				case DB.Twitter.Timelines.TYPE_USER_TIMELINE:
					tvTitle.setText(R.string.profile_tweets);
					break;
				case DB.Twitter.Timelines.TYPE_FAVORITES:
					tvTitle.setText(R.string.profile_favorites);
					break;
			}
			
			tvTitle.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        		callMe();
	        	}
	        });
			
			icRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getNew();
				}
			});
			
			if(type < 0) { // we're looking at a conversation
				// A conversation cannot be refreshed, so the refresh button is hidden and the
				// spinner shows from the start. The compose button becomes a reply to the first
				// cursor row, which is the newest tweet in the chain.
				findViewById(R.id.titlebar_refresh).setVisibility(View.GONE);
				findViewById(R.id.titlebar_refresh_divider).setVisibility(View.GONE);
				loadingBar.setVisibility(View.VISIBLE);
				loadingBar.setAnimation(aniRotate);
				
				ImageView iCompose = (ImageView)findViewById(R.id.titlebar_compose);
				iCompose.setImageResource(R.drawable.ic_title_reply);
				iCompose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						myCursor.moveToFirst();
						Utils.reply(Timeline.this,
									   			  myCursor.getString(myCursor.getColumnIndex("screen_name")),
									   			  myCursor.getString(myCursor.getColumnIndex("message")),
									   			  myCursor.getString(myCursor.getColumnIndex("my_tweet_id")),
									   			  null);
					}
				});
			} else {
				icRefresh = findViewById(R.id.titlebar_refresh);
				icRefresh.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						getNew();
					}
				});
				
				findViewById(R.id.titlebar_compose).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Composer.clearAccountSelectorArrays();
						Intent iComposer = new Intent(getApplication(), Composer.class);
						startActivity(iComposer);
					}
				});
			}
			
			findViewById(R.id.titlebar_search).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(getApplication(), SearchSpace.class));
				}
			});		
		} else {
			findViewById(R.id.timeline_titlebar).setVisibility(View.GONE);
			loadingBar = getParent().findViewById(R.id.titlebar_loading);
			icRefresh = getParent().findViewById(R.id.titlebar_refresh);
		}
		
		// Init the List footer
		footerView = getLayoutInflater().inflate(R.layout.timeline_footer, null);
		footerView.setVisibility(View.GONE);
		getListView().addFooterView(footerView, null, false);

		initHSBanner();

	}
	
	/**
	 * Picks one of four banner variants in initHSBanner.
	 */
	Random	r = new Random();
	/**
	 * Runs only when type is 0. A screen below 160 dpi, or a device where the named package is
	 * installed, gets an ad. Otherwise, if the package checked for initialized is absent, a promo
	 * banner shows while the stored hs_banner value is below 34; the value is set to 34 before
	 * showing, so the banner appears once. A random variant is tracked in Metrics, and closing the
	 * banner shows an ad.
	 */
	private void initHSBanner() {
		if (type != 0) {
			return;
		}
		DisplayMetrics metrics = new DisplayMetrics();  
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();  
		display.getMetrics(metrics);  
		// check if the user has low res
		if (metrics.densityDpi<160) {
			setAd();
		} else {
			// check if user has HS
			final PackageManager pm = getPackageManager();
			boolean isInstalled = true;
			try {
				pm.getPackageInfo("com.hootsuite.droid.full", PackageManager.GET_META_DATA);
			} catch(PackageManager.NameNotFoundException e) {
				isInstalled = false;
			}
			if (isInstalled) {
				// HS is already installed, so show ads instead of the banner
				setAd();
			} else if (!Utils.ifPackageExists("com.veldalin.pro", this)){
				if (sharedPrefs.getInt("hs_banner", -1) < 34) {
					ApiLevel9.commitEdits(sharedPrefs.edit().putInt("hs_banner", 34));
					// show banner
					findViewById(R.id.hs_promo).setVisibility(View.VISIBLE);
					
					// nextInt(4) yields 0 to 3. The default branch handles 3, and the same pick is
					// reported again when the download button is clicked.
					final int pick = r.nextInt(4);
					Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.SELECT, "HOME_TWITTER.HS_BANNER_" + pick);
					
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
							Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "HOME_TWITTER.HS_IMPORT_" + pick);
							Intent iMigrate = new Intent(Timeline.this, HSIntroActivity.class);
							iMigrate.setAction("com.veldalin.ui.hs_intro.from_banner");
							startActivity(iMigrate);
						}
					});
					findViewById(R.id.hs_btn_close).setOnClickListener(new View.OnClickListener() {					
						public void onClick(View v) {
							findViewById(R.id.hs_promo).setVisibility(View.GONE);
							setAd();
						}
					});
				} else {
	      			// banner was already shown
					setAd();
				}
     		} 
		}
	}
	/**
	 * Start AdMob
	 */
	public void setAd() {
		// Only type 0 shows ads, and only when the package checked in onCreate is absent. The
		// emulator is registered as a test device, and the listener only logs and reports ad
		// clicks and receipts to Metrics.
		if (type != 0) {
			return;
		}
		
		if(!initialized){
			AdRequest ad = new AdRequest();
			ad.addTestDevice(AdRequest.TEST_EMULATOR); // Emulator

			AdView vAd = (AdView) findViewById(R.id.ad); 
			vAd.loadAd(ad);
			vAd.setVisibility(View.VISIBLE);

			vAd.setAdListener(new AdListener() {

				public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
				}

				public void onPresentScreen(Ad ad) {
					Utils.printLogInfo(TAG, "onPresentScreen");
					Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "AD_CLICK_TWITTER_HOME");
				}

				public void onDismissScreen(Ad ad) {
					Utils.printLogInfo(TAG, "onDismissScreen");
				}

				public void onLeaveApplication(Ad ad) {
					Utils.printLogInfo(TAG, "onLeaveApplication");
				}

				public void onReceiveAd(Ad ad) {	
					Metrics.getInstance(getApplicationContext()).trackAppAction(Metrics.AppAction.GET, "AD_RECEIVE_TWITTER_HOME");					
				}

			});  
		}
	}
	
	/**
	 * Refreshes newer tweets. It does nothing for conversations or while a refresh is running, and
	 * marks the NEW_STARTED slot so a restored loading flag is trusted. The lower bound is one
	 * below the newest stored id, or -2 when nothing is stored; for example, a top id of 1000
	 * gives 999. The worker calls the service that matches the type, takes ok from data[0] and the
	 * count from data[1], then posts showNew, or showError on a ConnectionException.
	 */
	public void getNew() {
		if (!isLoadingNew && type >= 0) {
			isLoadingNew = true;
			NEW_STARTED[(type == DB.Twitter.Timelines.TYPE_HOME_TIMELINE
					|| type == DB.Twitter.Timelines.TYPE_MENTIONS) ? type : 2] = true;
			showLoading();
			countNew = 0;
			boolean dbEmpty = (myCursor == null || myCursor.isClosed() || !myCursor.moveToFirst());
			final long sinceId =  dbEmpty ? -2 : myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")) - 1;

			Thread t = new Thread() {
				public void run() {
					boolean isOk = false;
					try {
						switch(type) {
							case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
							case DB.Twitter.Timelines.TYPE_MENTIONS:
								Object[] data = srvManager.getTimeline(accountId, type, -1, sinceId, perPage, false, null);
								isOk = (Boolean)data[0];
								countNew = ((Integer)data[1]);
								break;
							case DB.Twitter.Timelines.TYPE_USER_TIMELINE:
								data = srvManager.getUserTimeline(accountId, myId, -1, sinceId, perPage, false);
								isOk = (Boolean)data[0];
								countNew = ((Integer)data[1]);
								break;
							case DB.Twitter.Timelines.TYPE_FAVORITES:
								data = srvManager.getFavorites(accountId, myId, -1, sinceId, perPage, false);
								isOk = (Boolean)data[0];
								countNew = ((Integer)data[1]);
								break;
						}
						Utils.printLogInfo("NEW_TWEETS", "isOk (tweet included) = " + isOk + ", countNew = " + countNew);

					} catch (ConnectionException ce) {
						switch (ce.getStatusCode()) {
							// A 401 on the account's own timeline only shows the authentication
							// message. On another user's timeline it shows the unauthorized
							// dialog, whose OK button finishes the activity.
							case 401: // invalid or expired
								if (myId == AccountManager.getTwitterID(accountId)) {
									errorMsg = getString(R.string.error_connection_authentication);
								} else {
									dialogId = DIALOG_UNAUTHORIZED;
								}
								break;
							default:
								errorMsg = getString(ce.getTextId());
						}
						runOnUiThread(showError);
						return;
					}
					runOnUiThread(showNew);
				}
			};
			// Lowest priority, to keep the UI thread responsive while the fetch runs.
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}
	
	/**
	 * countNew, sharedPrefs and other unqualified fields belong to the instance that started the
	 * thread, while the list, cursor and paging belong to refTimeline. With remember-position on,
	 * it keeps the same tweet at the top by shifting the selection down by countNew. It grows
	 * crtPage when the shifted rows would fall past the LIMIT, and clears isLoadingNew last.
	 */
	private final Runnable showNew = new Runnable() {
		public void run() {
			Timeline refTimeline;
			switch(type) {
			case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
				refTimeline = HOME_INSTANCE; 
				break;
			case DB.Twitter.Timelines.TYPE_MENTIONS:
				refTimeline = MENTIONS_INSTANCE;
				break;
			default:
				refTimeline = OTHER_INSTANCE;
			}
			
			if (refTimeline != null) {
				ListView lv = refTimeline.getListView();

				if (refTimeline.listLoading != null) {
					refTimeline.listLoading.setVisibility(View.GONE);
				}

				if (countNew > 0) {
					PagedCursorAdapter adapter = (PagedCursorAdapter) refTimeline.getListAdapter();

					boolean keepPos = sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true);
					boolean isGap = false;
					int scrollPos = 0;
					int scrollY = 0;
					int tweetsOnScreen = 0;

					if (keepPos) {
						
						if(countNew > refTimeline.perPage + 1) {
							Utils.printLogInfo("HACK", "WTF! countNew > perPage + 1");
						} else if(countNew == refTimeline.perPage + 1) {
							isGap = true;
						}
						Utils.printLogInfo("HACK", "isGap = " + isGap);
						
						// hack to remember the scrollpos 
						scrollPos = lv.getFirstVisiblePosition();
						View firstVisible = lv.getChildAt(0);
						scrollY = (firstVisible == null) ? 0 : firstVisible.getTop();
						
						// Rows on screen minus the footer when it is visible. Zero means no tweet
						// row was visible, and the list is then simply kept at the top.
						tweetsOnScreen = (lv.getLastVisiblePosition() - lv.getFirstVisiblePosition() + 1) -
														(refTimeline.footerView.getVisibility() == View.VISIBLE ?
														1 : 0);
					}

					Utils.printLogInfo("HACK", "scrollPos = " + scrollPos);
					Utils.printLogInfo("HACK", "tweetsOnScreen = " + tweetsOnScreen);
					if (refTimeline.myCursor != null) {
						refTimeline.stopManagingCursor(refTimeline.myCursor);
					}

					// Example: scrollPos 10, 7 rows on screen, 30 new and perPage 20 with crtPage
					// 1. Since 47 > 20, crtPage becomes 47/20 + 1 = 3, a LIMIT of 60, which still
					// holds row 40, the old top row.
					if(countNew + scrollPos + tweetsOnScreen > refTimeline.crtPage * refTimeline.perPage) {
						// The last visible tweet might have moved onto the next page
						refTimeline.crtPage = ((countNew + scrollPos + tweetsOnScreen) / refTimeline.perPage) + 1;
						
						refTimeline.myCursor = adapter.runQuery("LIMIT 0,"+refTimeline.crtPage*refTimeline.perPage);
						
						refTimeline.startManagingCursor(refTimeline.myCursor);
						adapter.changeCursor(refTimeline.myCursor);
					} else {
						// When the current LIMIT still covers the shifted rows, requerying the
						// adapter's own cursor is enough.
						refTimeline.myCursor = adapter.getCursor();
						refTimeline.startManagingCursor(refTimeline.myCursor);
						refTimeline.myCursor.requery();
					}
					
					if (keepPos) {
						if (tweetsOnScreen <= 0) {
							// we're at the top, so just adjust selection
							Utils.printLogInfo("HACK", "tweetsOnScreen <= 0");
							lv.setSelectionFromTop(0, scrollY);
							// While paused, the list may not apply the selection, so the position
							// is also stored for onResume.
							if (refTimeline.isPaused) {
								refTimeline.savedPos = 0;
								refTimeline.savedY = scrollY;
							}
						} else {
							Utils.printLogInfo("HACK", "tweetsOnScreen > 0");
							// The old first row now sits countNew rows lower, so selecting
							// countNew + scrollPos keeps the same tweet at the same offset.
							lv.setSelectionFromTop(countNew + scrollPos, scrollY);
							if (refTimeline.isPaused) {
								refTimeline.savedPos = countNew + scrollPos;
								refTimeline.savedY = scrollY;
							}
						}
						
						// If new tweets arrive while the app is paused, intercept the 
						// updates to the position (or it'll be lost) 
						if (refTimeline.isPaused
								&& (refTimeline.type == DB.Twitter.Timelines.TYPE_HOME_TIMELINE
								|| refTimeline.type == DB.Twitter.Timelines.TYPE_MENTIONS)) {
							// Save the current position in the database.
							ContentValues values = new ContentValues(2);
							Account crtAccount = AccountManager.getAccount(accountId);
							switch (refTimeline.type) {
							case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
								if (crtAccount != null) {
									// Keep the cached account in sync with the database
									crtAccount.setHomePos(refTimeline.savedPos);
									crtAccount.setHomeY(refTimeline.savedY);
								}
								values.put("home_pos", refTimeline.savedPos);
								values.put("home_y", refTimeline.savedY);
								break;
							case DB.Twitter.Timelines.TYPE_MENTIONS:
								if (crtAccount != null) {
									// Keep the cached account in sync with the database
									crtAccount.setMentionsPos(refTimeline.savedPos);
									crtAccount.setMentionsY(refTimeline.savedY);
								}
								values.put("mentions_pos", refTimeline.savedPos);
								values.put("mentions_y", refTimeline.savedY);
								break;
							}
							DbProvider.contentResolver.update(DB.Accounts.URI, values, "_id=?", new String[] {accountId});
						}
					} else {
						lv.setSelection(0);
					}
				}
				
				// While paused, the indicator is left to onResume, which reads the loading flags.
				if (!refTimeline.isPaused) { 
					refTimeline.hideLoading();
				}

				if (!refTimeline.loadedEverything) {
					refTimeline.footerView.setVisibility(View.VISIBLE);
				}
				if (!lv.hasFocus()) {
					lv.requestFocus();
				}
				// Cleared only after the list has been updated, so a second refresh cannot start
				// in between.
				refTimeline.isLoadingNew = false;
			}
		}
	};
	
	/**
	 * Follows the reply chain one step back from the oldest row. A missing parent id (zero or
	 * less) ends the chain: everything is marked loaded and the footer hidden without posting.
	 * Otherwise a worker thread counts the parent in the local tweets table and, if it is absent,
	 * fetches it with getTweet; either way the id is appended to statusIds before showOlder runs.
	 */
	private void getOlderConversation() {
		// An empty or closed cursor has no oldest row to follow, so showOlder runs with nothing
		// added.
		if (myCursor == null || myCursor.isClosed()|| !myCursor.moveToLast()) {
			countOlder = 0;
			runOnUiThread(showOlder);
		} else {
			final long id = myCursor.getLong(myCursor.getColumnIndex("in_reply_to_status_id"));
			if (id <= 0) {
				countOlder = 0;
				loadedEverything = true;
				loadedStored = true;
				footerView.setVisibility(View.GONE);
				if (!isPaused) {
					hideLoading();
				}
				isLoadingOlder = false;
			} else {
				new Thread() {
					public void run() {
						StringBuilder sbWhere = new  StringBuilder(30);
						sbWhere.append("my_tweet_id").append('=').append(id);
						// The account id is written into the SQL as a quoted literal, because the
						// selection arguments are passed as null.
						sbWhere.append(" AND ").append("account_id").append(" = '").append(Timeline.this.accountId).append('\'');
						countOlder = DbProvider.getRowsCount("tweets", sbWhere.toString(), null); 
						if(countOlder > 0) {
							statusIds.add(id);
						} else {
							try {
								srvManager.getTweet(accountId, id);
								countOlder = 1; 
								statusIds.add(id);
							} catch (ConnectionException ce) {
								switch (ce.getStatusCode()) {
									// A deleted or hidden parent ends the walk quietly: showOlder
									// runs with countOlder 0. Other errors go to showError.
									case 403: // deleted or not allowed
									case 404: // deleted
										countOlder = 0;
										runOnUiThread(showOlder);
										return;
									default:
										errorMsg = getString(ce.getTextId());
										runOnUiThread(showError);
										return;
								}
							}
						}
						runOnUiThread(showOlder);
					}
				}.start();
			}
		}
	}

	/**
	 * Loads older rows in two phases. While loadedStored is false, it only grows the LIMIT over
	 * stored rows and lets showOlder check whether the count grew. After that, it asks the server
	 * for perPage + 1 rows up to the oldest stored id. Conversations always go to
	 * getOlderConversation instead.
	 */
	private void getOlder() {
		if (!isLoadingOlder && !loadedEverything) {
			Utils.printLogInfo(TAG + " " + type, "getOlder()");

			isLoadingOlder = true;
			showLoading();
			countOlder = 0;
			countAll = myCursor.getCount();
			// Example: 50 rows with perPage 50 give crtPage 3, a LIMIT of 150, which is room for
			// up to 100 more stored rows.
			crtPage = (countAll / perPage) + 2;
			
			if(type < 0) {
				getOlderConversation();
			} else if (!loadedStored) {
				runOnUiThread(showOlder);
			} else {
				boolean getThem = false;
				if (loadedStored && myCursor != null && !myCursor.isClosed()) {
					getThem = myCursor.moveToLast();
				}
				// With no last row, there is no upper bound to fetch below, so loading simply
				// stops.
				if(getThem == false) {
					hideLoading();
					isLoadingOlder = false;
				} else {
					// fetch perPage + last tweet (might be a duplicate) in case something went wrong and we need a gap loader if none of the older
					// tweets are retrieved
					final long maxId = myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));
					Thread t = new Thread() {
						public void run() {
							try {
								switch(type) {
								case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
								case DB.Twitter.Timelines.TYPE_MENTIONS:
									// maxId is the oldest row still on screen, so the reply can
									// overlap it by one row.
									Object[] data = srvManager.getTimeline(accountId, type, maxId, -1, perPage + 1, false, null);
									countOlder = ((Integer)data[1]);
									break;
								case DB.Twitter.Timelines.TYPE_USER_TIMELINE:
									data = srvManager.getUserTimeline(accountId, myId, maxId, -1, perPage + 1, false);
									countOlder = ((Integer)data[1]);
									break;
								case DB.Twitter.Timelines.TYPE_FAVORITES:
									data = srvManager.getFavorites(accountId, myId, maxId, -1, perPage + 1, false);
									countOlder = ((Integer)data[1]);
									break;
								default:
									countOlder = 0;								
								}
								Utils.printLogInfo("OLDER_TWEETS", "countOlder = " + countOlder);
							} catch (ConnectionException ce) { 
								switch (ce.getStatusCode()) {
									// A 401 here ends paging as if nothing older exists, instead
									// of showing an error.
									case 401: // treated as the end of the timeline
										countOlder = 0;
										Utils.printLogInfo("OLDER_TWEETS", "FAKE authentication error. Twitter sux.");
										Utils.printLogInfo("OLDER_TWEETS", "countOlder = " + countOlder);
										break;
									default:
										errorMsg = getString(ce.getTextId());
										runOnUiThread(showError);
										return;
								}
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
	 * If rows may still come from storage, or rows were fetched, it rebuilds the cursor. In the
	 * server phase, a count of zero sets loadedEverything and removes the footer. In the local
	 * phase, an unchanged row count (for example, still 120 after a LIMIT of 200) flips
	 * loadedStored, clears isLoadingOlder so the guard passes, and calls getOlder again to start
	 * the server phase. It returns without hiding the indicator, which that getOlder call has
	 * already shown.
	 */
	private final Runnable showOlder = new Runnable() {
		public void run() {
			
			Timeline refTimeline;
			switch(type) {
			case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
				refTimeline = HOME_INSTANCE; 
				break;
			case DB.Twitter.Timelines.TYPE_MENTIONS:
				refTimeline = MENTIONS_INSTANCE;
				break;
			default:
				refTimeline = OTHER_INSTANCE;
			}
			
			if (refTimeline != null) {

				if (!refTimeline.loadedStored || countOlder > 0) { // when we load all the data we want to trigger a new refresh here until countOlder == 0
					
					PagedCursorAdapter adapter = (PagedCursorAdapter) refTimeline.getListAdapter();
					
					// A conversation with a new parent needs its where clause rebuilt with every
					// id written literally. updateMe stores that clause in the adapter so later
					// runQuery calls include the new id; the cursor is then queried directly with
					// the same clause and a LIMIT.
					if(countOlder > 0 && refTimeline.type < 0) {
						// We need to regenerate the query since we have new statuses
						int statusesCount = refTimeline.statusIds.size();
						StringBuilder sbWhere = new  StringBuilder(statusesCount * 25 + 100);
						sbWhere.append("tweets").append('.').append("account_id").append(" = '").append(accountId).append("' AND ").
							append("my_tweet_id").append(" IN ").append('(').append(refTimeline.statusIds.get(0));
						int i = 0;
						while(++i < statusesCount) {
							sbWhere.append(',').append(refTimeline.statusIds.get(i));
						}
						sbWhere.append(')');

						adapter.updateMe(refTimeline.getIntent().getData(),
										TWEETS_PROJECTION,
										sbWhere.toString(), null,
										"my_tweet_id DESC");
						
						if (refTimeline.myCursor != null) {
							refTimeline.stopManagingCursor(refTimeline.myCursor);
						}
						refTimeline.myCursor = DbProvider.contentResolver.query(refTimeline.getIntent().getData(), TWEETS_PROJECTION,
																				sbWhere.toString(), null,
																				"my_tweet_id DESC LIMIT 0,"+refTimeline.crtPage * refTimeline.perPage);
						
					} else {
						if (refTimeline.myCursor != null) {
							refTimeline.stopManagingCursor(refTimeline.myCursor);
						}
						refTimeline.myCursor = adapter.runQuery("LIMIT 0,"+(refTimeline.crtPage)*(refTimeline.perPage));
						
						
					}
					
					
					refTimeline.startManagingCursor(refTimeline.myCursor);
					adapter.changeCursor(refTimeline.myCursor);
					
				}

				if (refTimeline.loadedStored) {
					if (countOlder == 0) {
						refTimeline.loadedEverything = true;
						refTimeline.getListView().removeFooterView(refTimeline.footerView);
					}
				}
				else if (refTimeline.myCursor.getCount() == countAll) {
					refTimeline.loadedStored = true;
					refTimeline.isLoadingOlder = false;
					refTimeline.getOlder();
					return;
				}
				if (!refTimeline.isPaused) { 
					refTimeline.hideLoading();
				}
				refTimeline.isLoadingOlder = false;
				
			}
		}
	};
	/**
	 * dialogId and errorMsg are read from the instance whose thread failed, while the views and
	 * flags changed belong to refTimeline. The window check skips an instance that no longer has a
	 * window. removeDialog before showDialog makes onCreateDialog rebuild the dialog with the
	 * current message; without a dialog id, a non-empty message shows as a toast.
	 */
	private final Runnable showError = new Runnable() {
		public void run() {
			Timeline refTimeline;
			switch(type) {
			case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
				refTimeline = HOME_INSTANCE; 
				break;
			case DB.Twitter.Timelines.TYPE_MENTIONS:
				refTimeline = MENTIONS_INSTANCE;
				break;
			default:
				refTimeline = OTHER_INSTANCE;
			}
			
			if (refTimeline != null && refTimeline.getWindow() != null) {
				if(refTimeline.isLoadingNew) {
					if (refTimeline.listLoading != null) {
						refTimeline.listLoading.setVisibility(View.GONE);
					}
					if (!refTimeline.loadedEverything) {
						refTimeline.footerView.setVisibility(View.VISIBLE);
					}
					
					refTimeline.isLoadingNew = false;
				}
				refTimeline.isLoadingOlder = false;
				
				if (!refTimeline.isPaused) { 
					refTimeline.hideLoading();
				}
				
				if (dialogId >= 0) {
					refTimeline.removeDialog(dialogId);
					refTimeline.showDialog(dialogId);
				} else if (!TextUtils.isEmpty(errorMsg)) {
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
				}
				
				
			}
		}
	};

	/**
	 * Fills a gap row at a cursor position. It does nothing for conversations, for a position the
	 * cursor cannot reach, and for rows already at TYPE_GAP_LOADING or above. It fetches perPage +
	 * 1 rows with the gap row's id as the upper bound and one below the next row's id as the lower
	 * bound, or -2 when the gap is the last row. For example, a gap at 5000 followed by 4200 asks
	 * for ids between 4199 and 5000.
	 */
	private void getGap(final int pos) {
		if (type >= 0) {
			Utils.printLogInfo("TIMELINE " + type, "getGap()");
			boolean getThem = false;
			if (myCursor != null && !myCursor.isClosed()) {
				getThem = myCursor.moveToPosition(pos);
			}
			if(getThem == false || (getThem && myCursor.getInt(myCursor.getColumnIndex("timeline"))
					>= DB.Twitter.Timelines.TYPE_GAP_LOADING)) {
				// this gap was already loaded
				return;
			}

			showLoading();
			final long maxId = myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));
			// fetch a new page, but always in the context of the last saved page. This means we have to always
			// request gaps if our position is > then what we have saved
			final long sinceId =  (myCursor.moveToNext() ? (myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")) - 1) : -2);

			// Errors of any status go to showError, which clears the loading state; a success
			// posts showGap.
			Thread t = new Thread() {
				public void run() {
					try {
						int countGap = 0;
						switch(type) {
							case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
							case DB.Twitter.Timelines.TYPE_MENTIONS:
								countGap = (Integer)(srvManager.getTimeline(accountId, type, maxId, sinceId, perPage + 1, false, null)[1]);
								break;
							case DB.Twitter.Timelines.TYPE_USER_TIMELINE:
								countGap = (Integer)(srvManager.getUserTimeline(accountId, myId, maxId, sinceId, perPage + 1, false)[1]);
								break;
							case DB.Twitter.Timelines.TYPE_FAVORITES:
								countGap = (Integer)(srvManager.getFavorites(accountId, myId, maxId, sinceId, perPage + 1, false)[1]);
								break;
						}
						Utils.printLogInfo("GAP_TWEETS", "countGap = " + countGap);
					} catch (ConnectionException ce) {
						errorMsg = getString(ce.getTextId());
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
	 * Re-runs the stored query with the unchanged crtPage*perPage LIMIT, so the rows that filled
	 * the gap replace rows at the end of the loaded range.
	 */
	private final Runnable showGap = new Runnable() {
		public void run() {
			Timeline refTimeline;
			switch(type) {
			case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
				refTimeline = HOME_INSTANCE; 
				break;
			case DB.Twitter.Timelines.TYPE_MENTIONS:
				refTimeline = MENTIONS_INSTANCE;
				break;
			default:
				refTimeline = OTHER_INSTANCE;
			}
			if (refTimeline != null) {
				PagedCursorAdapter adapter = (PagedCursorAdapter) refTimeline.getListAdapter();
				if (refTimeline.myCursor != null) {
					refTimeline.stopManagingCursor(refTimeline.myCursor);
				}
				// retrieve maximum crtPage * perPage for the listView to reflect the update
				refTimeline.myCursor = adapter.runQuery("LIMIT 0,"+(refTimeline.crtPage)*(refTimeline.perPage));
				refTimeline.startManagingCursor(refTimeline.myCursor);
				adapter.changeCursor(refTimeline.myCursor);
				if (!refTimeline.isPaused) {
					refTimeline.hideLoading();
				}
			}
		}
	};

	/**
	 * Uses messageID, set from the context menu before the retweet dialog opened. A 403 shows the
	 * retweet error dialog; any other failure shows the connection dialog with the exception's
	 * text.
	 */
	private void retweet() {
		showLoading();
		new Thread() {
			public void run() {
				try {
					srvManager.retweet(accountId, messageID);
				} catch (ConnectionException ce) {
					switch (ce.getStatusCode()) {
						case 403: // restricted
							dialogId = DIALOG_RETWEET_ERROR;
							break;
						default:
							dialogId = DIALOG_CONNECTION_ERROR;
							errorMsg = getString(ce.getTextId());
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
	 * The toast shows even when no instance holds the slot; only the indicator depends on
	 * refTimeline.
	 */
	private final Runnable showRetweet = new Runnable() {
		public void run() {
			Timeline refTimeline;
			switch(type) {
			case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
				refTimeline = HOME_INSTANCE; 
				break;
			case DB.Twitter.Timelines.TYPE_MENTIONS:
				refTimeline = MENTIONS_INSTANCE;
				break;
			default:
				refTimeline = OTHER_INSTANCE;
			}
			if (refTimeline != null && !refTimeline.isPaused) {
				refTimeline.hideLoading();
			}
			Toast.makeText(getApplicationContext(), getString(R.string.tweet_retweet_toast), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Adds or removes a favorite on a worker thread. On success, wasRemoved is set only for a
	 * removal on the favorites timeline before toastFavorite is posted.
	 */
	private void favorite(final long id, final boolean add) {
		showLoading();
		new Thread() {
			public void run() {
				try {
					if(add)
						srvManager.addFavorite(accountId, id);
					else
						srvManager.removeFavorite(accountId, id);
				} catch (ConnectionException ce) {
					errorMsg = getString(ce.getTextId());
					runOnUiThread(showError);
					return;
				}
				wasRemoved = (type == DB.Twitter.Timelines.TYPE_FAVORITES && !add);
				runOnUiThread(toastFavorite);
			}
		}.start();
	}
	/**
	 * Requeries so the favorited flag reflects the change, then reads it at crtId, the row the
	 * menu was opened on. A row removed from the favorites timeline is reported through wasRemoved
	 * instead, since the row at that position may now be a different tweet.
	 */
	private final Runnable toastFavorite = new Runnable() {
		public void run() {
			Timeline refTimeline;
			switch(type) {
			case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
				refTimeline = HOME_INSTANCE; 
				break;
			case DB.Twitter.Timelines.TYPE_MENTIONS:
				refTimeline = MENTIONS_INSTANCE;
				break;
			default:
				refTimeline = OTHER_INSTANCE;
			}
			
			if (refTimeline != null) {
				refTimeline.myCursor.requery();
				refTimeline.myCursor.moveToPosition(crtId);
	
				// A tweet removed from the favorites timeline is reported as removed
				boolean isFav = (!wasRemoved && refTimeline.myCursor.getInt(refTimeline.myCursor.getColumnIndex("favorited")) > 0)?
						true : false;
				
				if (!refTimeline.isPaused) { 
					refTimeline.hideLoading();
				}
				Toast.makeText(getApplicationContext(), (isFav)? R.string.add_favorite : R.string.remove_favorite, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Deletes the tweet through the service; on success, only a toast is shown and the cursor is
	 * not requeried here.
	 */
	private void removeTweet(final long id) {
		showLoading();
		new Thread() {
			public void run() {
				try {
					srvManager.removeStatus(accountId, id);
				} catch (ConnectionException ce) {
					errorMsg = getString(ce.getTextId());
					runOnUiThread(showError);
					return;
				}
				runOnUiThread(toastDelete);
			}
		}.start();
	}
	private final Runnable toastDelete = new Runnable() {
		public void run() {
			Timeline refTimeline;
			switch(type) {
			case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
				refTimeline = HOME_INSTANCE; 
				break;
			case DB.Twitter.Timelines.TYPE_MENTIONS:
				refTimeline = MENTIONS_INSTANCE;
				break;
			default:
				refTimeline = OTHER_INSTANCE;
			}
			
			if (refTimeline != null) {
				Toast.makeText(getApplicationContext(), R.string.remove_tweet, Toast.LENGTH_LONG).show();
				if (!refTimeline.isPaused) { 
					refTimeline.hideLoading();
				}
			}
		}
	};
	
	/**
	 * Stores a mute row for the screen name as TYPE_USER, which TIMELINE_WHERE matches by author.
	 * The mute and timelines URIs are both notified, so cursors watching them requery and the
	 * muted author's tweets drop out. The toast is posted only when the insert reports a row.
	 */
	private void mute(final String user) {
		showLoading();
		new Thread() {
			public void run() {
				ContentValues[] v = new ContentValues[1];						

				v[0] = new ContentValues(8);
				v[0].put("mute_title", user);
				v[0].put("mute_description", "user");
				// TIMELINE_WHERE hides a screen_name equal to the title when mute_type is 0, and
				// any message containing the title when it is 1.
				v[0].put("mute_type", DB.Mute.TYPE_USER);
				int rows = DbProvider.contentResolver.bulkInsert(DB.Mute.URI, v);
				if(rows > 0) {
					DbProvider.contentResolver.notifyChange(DB.Mute.URI, null, false);
					// notifies all listeners that something has changed in the timeline table
					DbProvider.contentResolver.notifyChange(DB.Twitter.Timelines.URI, null, false);
					runOnUiThread(toastMute);
				}
			}
		}.start();
	}
	private final Runnable toastMute = new Runnable() {
		public void run() {
			Timeline refTimeline;
			switch(type) {
			case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
				refTimeline = HOME_INSTANCE; 
				break;
			case DB.Twitter.Timelines.TYPE_MENTIONS:
				refTimeline = MENTIONS_INSTANCE;
				break;
			default:
				refTimeline = OTHER_INSTANCE;
			}
			if (refTimeline != null) {
				if (!refTimeline.isPaused) { 
					refTimeline.hideLoading();
				}
				Toast.makeText(getApplicationContext(), R.string.user_muted, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * For Twitter accounts only, keeps pos/perPage + 2 pages for home and for mentions. For
	 * example, a saved home position of 75 with perPage 50 keeps 3 pages, which is 150 rows. The
	 * worker reads perPage from preferences again before trimming, then posts showMe, which
	 * finishes building the list.
	 */
	private void cleanCache() {
		// Trim the stored tweets to the pages we keep, then finish building the screen
		Account crtAccount = AccountManager.getAccount(accountId);
		
		if (crtAccount == null) {
			return;
		}
		if ((crtAccount.getServiceType() == DB.Accounts.TYPE_TWITTER)) {
			final String accountId = crtAccount.getId();
			final int keepHome = (crtAccount.getHomePos() / perPage) + 2;
			final int keepMentions = (crtAccount.getMentionsPos() / perPage) + 2;
			
			Thread t = new Thread() {
				public void run() {
					int perPage = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), PER_PAGE_DEFAULT));
					DbProvider.cleanupTwitter(accountId, keepHome * perPage, keepMentions * perPage);
					runOnUiThread(showMe);
				}
			};
			t.start();
		}
	}
	/**
	 * Runs finishOnCreate on the instance now in the slot, provided it still has a window, so a
	 * rotation during the trim still builds the list.
	 */
	private final Runnable showMe = new Runnable() {
		public void run() {
			Timeline refTimeline;
			switch(type) {
			case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
				refTimeline = HOME_INSTANCE; 
				break;
			case DB.Twitter.Timelines.TYPE_MENTIONS:
				refTimeline = MENTIONS_INSTANCE;
				break;
			default:
				refTimeline = OTHER_INSTANCE;
			}
			if (refTimeline != null && refTimeline.getWindow() != null) {
				refTimeline.finishOnCreate();
			}
		}
	};
	
	/**
	 * Requests an OAuth request token for the app's callback URI on a worker thread. The
	 * authorization URL goes into authUrl for showBrowser; any exception shows the authentication
	 * error through showError.
	 */
	private void loginTwitter() {
		showLoading();
		
		final TwitterServiceManager srvManager = TwitterServiceManager.getInstance(); 
		new Thread() {
			public void run() {
				try {
					authUrl = srvManager.getProvider().retrieveRequestToken(srvManager.getConsumer(), "veldalin://twitter");
				} catch (Exception e) {
					e.printStackTrace();
					errorMsg = getString(R.string.error_connection_authentication);
					runOnUiThread(showError);
					return;
				}
				
				runOnUiThread(showBrowser);
			}
		}.start();
		
	}
	/**
	 * Opens the authorization URL in a browser as a new task and finishes this activity, so the
	 * callback starts a fresh one. A null URL only shows the error toast.
	 */
	private final Runnable showBrowser = new Runnable() {
		public void run() {
			Timeline refTimeline;
			switch(type) {
			case DB.Twitter.Timelines.TYPE_HOME_TIMELINE:
				refTimeline = HOME_INSTANCE; 
				break;
			case DB.Twitter.Timelines.TYPE_MENTIONS:
				refTimeline = MENTIONS_INSTANCE;
				break;
			default:
				refTimeline = OTHER_INSTANCE;
			}
			
			if(refTimeline != null && refTimeline.getWindow() != null) {
				if (!refTimeline.isPaused) {
					refTimeline.hideLoading();
				}
				if(authUrl != null) {
					Intent iBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
					iBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					iBrowser.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
					
					startActivity(iBrowser);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), R.string.error_connection_authentication, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

    /**
     * Swaps the refresh button for the spinning indicator. Both views may be null after onDestroy
     * or when the parent has no such views.
     */
    private void showLoading() {
    	if (icRefresh != null) {
    		icRefresh.setVisibility(View.GONE);
		}
    	if (loadingBar != null) {
    		loadingBar.setVisibility(View.VISIBLE);
			loadingBar.startAnimation(aniRotate);
		}
    }
    /**
     * Reverses showLoading and stops the rotation, so the animation does not keep running on a
     * hidden view.
     */
    private void hideLoading() {
    	if (icRefresh != null) {
    		icRefresh.setVisibility(View.VISIBLE);
		}
    	if (loadingBar != null) {
    		loadingBar.setVisibility(View.GONE);
    		loadingBar.clearAnimation();
		}
    }

    /**
     * Finishes only this activity, even when it is hosted inside a parent.
     */
    @Override
	public void onBackPressed() {
    	finish();
    }
}
