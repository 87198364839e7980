/*
 * Shows the tweets of one list for an account, reading them from the local content provider
 * through a paged cursor and fetching newer and older tweets from the service on background
 * threads. onCreate resolves the account and list from the intent or saved state, queries the
 * first crtPage*perPage rows and, on a fresh start, calls getNew; scrolling close to the footer
 * calls getOlder. Worker threads report back through Runnables passed to runOnUiThread (showNew,
 * showOlder, showError and the toast runnables), which reach the live screen through the static
 * INSTANCE and clear the busy flags the starters set. Context and options menu actions (reply,
 * retweet, favorite, mute, share, delete, follow) follow the same pattern: showLoading, a worker
 * thread, then a result or error runnable.
 */
package com.veldalin.ui.twitter;

import java.net.HttpURLConnection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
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
import com.veldalin.util.ui.PagedCursorAdapter;

/**
 * Registers itself as the list's scroll listener so that onScroll can trigger paging of older
 * tweets.
 */
public class ListTimeline extends ListActivity implements AbsListView.OnScrollListener {
	/**
	 * Default action: onCreate sets it when the intent has none, then clears it after calling
	 * getNew so a recreated screen does not fetch again.
	 */
	public static final String ACTION_GET_UPDATES = "ui.twitter.listtimeline.get_updates";
	/**
	 * Stored by onSaveInstanceState when the intent action has already been cleared; onCreate sees
	 * it, clears it and skips the fetch.
	 */
	public static final String ACTION_SAVED_INSTANCE = "ui.twitter.listtimeline.saved_instance";

	/**
	 * Intent extras read in onCreate; a missing extra falls back to the current account, list id
	 * -1, the account's own user id as creator, an empty name, or false.
	 */
	public static final String EXTRAS_ACCOUNT_ID = "ui.twitter.listtimeline.account_id";
	public static final String EXTRAS_LIST_ID = "ui.twitter.listtimeline.list_id";
	public static final String EXTRAS_CREATOR_ID = "ui.twitter.listtimeline.creator_id";
	public static final String EXTRAS_LIST_FULL_NAME = "ui.twitter.listtimeline.full_name";
	public static final String EXTRAS_LIST_IS_PRIVATE = "ui.twitter.listtimeline.is_private";
	public static final String EXTRAS_LIST_IS_FOLLOWED = "ui.twitter.listtimeline.is_followed";

	/**
	 * Columns for every tweet query here, also handed to the adapter for its own requeries;
	 * lookups in this class go through getColumnIndex rather than the listed positions.
	 */
	private static final String[] TWEETS_PROJECTION = new String[] {
		"_id",                      // 0
		"my_tweet_id",              // 1
		"sender_id",                // 2
		"message",                  // 3
		"tweet_sent",               // 4
		"favorited",                // 5
		"tweet_type",               // 6
		"screen_name",              // 7
		"full_name",                // 8
		"protected",                // 9
		"avatar_url",               // 10
		"latitude",                 // 11
		"longitude",                // 12
		"retweeted_by_id",          // 13
		"retweeted_by_screen_name", // 14
		"retweet_count"             // 15
	};

	/**
	 * Latest created or resumed activity; result Runnables go through it to touch the live screen,
	 * and onDestroy clears it only while it still points at the destroyed one.
	 */
	private static ListTimeline INSTANCE = null;

	/**
	 * Used when no text size preference is stored; createAdapter parses it with Integer.parseInt.
	 */
	private static final String FONT_SIZE_DEFAULT = "14";
	/**
	 * Dialog id showError should open, or -1 for none; worker threads set it before posting
	 * showError, and onPause and onCreateDialog reset it.
	 */
	private int dialogId = -1;
	/**
	 * Text used by the connection and SQLite dialogs, or shown by showError as a toast when no
	 * dialog id is pending.
	 */
	private String errorMsg = "";

	/**
	 * List identity and state from the intent; isFollowed is later refreshed from the database by
	 * getNew and flipped by followList.
	 */
	private long listId;
	private String fullName = null;
	private boolean isPrivate = false;
	private boolean isFollowed = false;
	private long creatorId;

	/**
	 * Number of pages the cursor covers; queries use LIMIT 0,crtPage*perPage, so crtPage 3 at 20
	 * per page reads up to 60 rows.
	 */
	private int crtPage = 1;
	/**
	 * Cursor position of the row a context item acted on; toastFavorite reads the favorited flag
	 * there.
	 */
	private int crtId = -1;

	/**
	 * isLoadingNew and isLoadingOlder block overlapping fetches; loadedStored is set once all
	 * stored rows are paged in, after which getOlder asks the server; loadedEverything is set once
	 * a server fetch of older tweets returns none.
	 */
	private boolean isLoadingNew = false;
	private boolean isLoadingOlder = false;
	private boolean loadedEverything = false;
	private boolean loadedStored = false;

	/**
	 * Rows per page; onCreate resets it to PER_PAGE_FINAL.
	 */
	private int perPage = 20;
	private static final int PER_PAGE_FINAL = 20;
	/**
	 * Ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DIALOG_UNAUTHORIZED = 0;
	private static final int DIALOG_CONNECTION_ERROR = 1;
	private static final int DIALOG_SQLITE_ERROR = 2;
	private static final int DIALOG_RETWEET_MENU = 3;
	private static final int DIALOG_NOT_FOUND = 4;
	private static final int DIALOG_RETWEET_ERROR = 5;
	/**
	 * Keys for state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String BUNDLE_KEY_CURRENT_PAGE = "ui.twitter.listtimeline.crtPage";
	private static final String BUNDLE_KEY_LOADING_NEW = "ui.twitter.listtimeline.isLoadingNew";
	private static final String BUNDLE_KEY_LOADING_OLDER = "ui.twitter.listtimeline.isLoadingOlder";
	private static final String BUNDLE_KEY_LOADED_EVERYTHING = "ui.twitter.listtimeline.loadedEverything";
	private static final String BUNDLE_KEY_ACTION = "ui.twitter.listtimeline.action";

	/** Hides tweets of muted authors and tweets containing muted words. */
	private static final String TWEETS_SELECTION = "account_id = ? AND screen_name NOT IN (SELECT mute_title FROM mute WHERE mute_type=0) AND my_tweet_id NOT IN (SELECT my_tweet_id FROM tweets,mute WHERE mute_type=1 AND message LIKE '%' || mute_title || '%')";

	/**
	 * Tweet id picked for a retweet, kept until the retweet dialog's first item calls retweet().
	 */
	private long messageID;

	/**
	 * Blocks a second list deletion while one runs; cleared by toastDeleteList or showError.
	 */
	private boolean isDeleting = false;

	private TwitterServiceManager srvManager;

	private SharedPreferences sharedPrefs;

	/**
	 * Empty-state loading view, inflated from a ViewStub when first needed.
	 */
	private View listLoading;
	/**
	 * Footer whose visibility onScroll checks before loading older tweets; showOlder removes it
	 * from the list once everything is loaded.
	 */
	private View footerView;

	/**
	 * The spinning loading bar and the refresh icon swap places in showLoading and hideLoading.
	 */
	private Animation aniRotate;
	private View loadingBar;
	private View icRefresh;
	private ProgressDialog loadingDialog;

	/**
	 * Author and text of the tweet picked for a retweet, used by the quote item of the retweet
	 * dialog.
	 */
	private String retweetScreenname, retweetMessage;
	private String accountId;
	/**
	 * Current cursor over the list's tweets; showNew and showOlder replace it when a larger window
	 * is needed, moving managed-cursor registration to the new one.
	 */
	private Cursor myCursor;
	/**
	 * Busy flag for followList only.
	 */
	private boolean isLoading = false;
	/**
	 * True between onPause and onResume; result Runnables skip hideLoading while it is set, and
	 * onResume derives the indicator again from the loading flags.
	 */
	private boolean isPaused = false;
	/**
	 * Scroll position to restore in onResume, or -1; set by onSaveInstanceState and by showNew
	 * when it runs while paused.
	 */
	private int savedPos = -1;
	private int savedY = -1;

	/**
	 * countAll is the row count before a getOlder pass; countNew and countOlder hold element 1 of
	 * the service result, the number of tweets fetched.
	 */
	private int countAll, countNew, countOlder;

	private final boolean wasRemoved = false;

	/**
	 * Resolves account and list, restores paging state, queries stored tweets, builds the adapter
	 * and starts a refresh when the intent action asks for it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		Utils.enableDump(getApplicationContext());
		// Stops setup when the shortcut account check fails; onResume repeats the check and shows
		// an alert.
		if (!Shortcut.checkShortcutAccount(this)) {
			return;
		}

		Intent intent = getIntent();

		/*
		 * allows to manipulate API calls based on select account
		 */
		if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
			accountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
		} else {
			accountId = AccountManager.getCurrentAccountId();
		}

		// Restores paging and loading state; the saved action replaces the intent action, so
		// ACTION_SAVED_INSTANCE prevents a second start-up fetch after recreation.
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

		/*
		 * get list parameters
		 */
		if (intent.hasExtra(EXTRAS_LIST_ID)) {
			listId = intent.getLongExtra(EXTRAS_LIST_ID, -1);
		} else {
			listId = -1;
		}

		// Without a creator extra the list is treated as owned by the account, which picks the
		// own-list options menu.
		if (intent.hasExtra(EXTRAS_CREATOR_ID)) {
			creatorId = intent.getLongExtra(EXTRAS_CREATOR_ID, AccountManager.getTwitterID(accountId));
		} else {
			creatorId = AccountManager.getTwitterID(accountId);
		}

		if (intent.hasExtra(EXTRAS_LIST_FULL_NAME)) {
			fullName = intent.getStringExtra(EXTRAS_LIST_FULL_NAME);
		} else {
			fullName = "";
		}

		isPrivate = intent.hasExtra(EXTRAS_LIST_IS_PRIVATE)
				&& intent.getBooleanExtra(EXTRAS_LIST_IS_PRIVATE, false);

		isFollowed = intent.hasExtra(EXTRAS_LIST_IS_FOLLOWED)
				&& intent.getBooleanExtra(EXTRAS_LIST_IS_FOLLOWED, false);

		// Set before any fetch starts so its result Runnables reach this activity.
		INSTANCE = this;

		// The list URI with the list id appended serves as data URI for the query below and for
		// the adapter's later requeries.
		if (intent.getData() == null) {
			intent.setData(ContentUris.withAppendedId(DB.Twitter.ListInfo.URI, listId));
		}
		// An intent without action is a fresh start, so getNew is called further down.
		if (intent.getAction() == null) {
			intent.setAction(ACTION_GET_UPDATES);
		}

		srvManager = TwitterServiceManager.getInstance();

		setContentView(R.layout.timeline);
		initUI();

		final ListView listView = getListView();
		listView.setItemsCanFocus(true);
		listView.setOnScrollListener(this);
		listView.setOnCreateContextMenuListener(this);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		perPage = PER_PAGE_FINAL;

		if (myCursor != null) {
			stopManagingCursor(myCursor);
		}
		try {
			// Reads the first crtPage pages, newest first by info_status_id; with crtPage 1 and 20
			// per page the order clause ends in LIMIT 0,20.
			myCursor = DbProvider.contentResolver.query(
					intent.getData(),
					TWEETS_PROJECTION,
					TWEETS_SELECTION,
					new String[] {accountId},
					"info_status_id DESC LIMIT 0," + crtPage * perPage
					);
			startManagingCursor(myCursor);
		} catch (SQLiteException e) {
			// On a database error the SQLite dialog is shown, its OK button finishes the activity,
			// and no adapter is created.
			errorMsg = e.getMessage();
			dialogId = DIALOG_SQLITE_ERROR;
			runOnUiThread(showError);
			return;
		}
		createAdapter();

		// The footer stays hidden once everything is loaded, so onScroll never asks for older
		// tweets.
		if (!loadedEverything) {
			footerView.setVisibility(View.VISIBLE);
		}

		// With stored rows the loading view is hidden; with none the stub is inflated once and the
		// view stays shown until showNew or showError hides it.
		if (myCursor.moveToFirst()) {
			if (listLoading != null) {
				listLoading.setVisibility(View.GONE);
				listLoading = null;
			}
		} else {
			listLoading = findViewById(R.id.list_loading);
			if (listLoading == null) {
				ViewStub stub = (ViewStub)findViewById(R.id.stub_loading);
				listLoading = stub.inflate();
			}
			listLoading.setVisibility(View.VISIBLE);
		}

		// Clearing the action after use makes onSaveInstanceState store ACTION_SAVED_INSTANCE, so
		// recreation does not fetch again.
		String myAction = intent.getAction();
		if (myAction != null) {
			if (myAction.equals(ACTION_GET_UPDATES)) {
				intent.setAction(null);
				getNew();
			} else if (myAction.equals(ACTION_SAVED_INSTANCE)) {
				intent.setAction(null);
			}
		}
		// Starts at the top; onResume applies any saved position afterwards.
		listView.setSelection(0);
		myCursor.moveToPosition(0);
	}

	/**
	 * When the cursor is open but empty, shows the loading view and fetches new tweets; otherwise
	 * puts the cursor back where it was, since moveToFirst moved it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (myCursor != null && !myCursor.isClosed()) {
			int pos = myCursor.getPosition();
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
	}

	@Override
	protected void onResume() {
		super.onResume();
		INSTANCE = this;
		
		if (! Shortcut.checkShortcutAccount(this)) {
			Shortcut.notFoundAlert(this, R.string.shortcut_title, R.string.shortcut_account_not_found);
		} else {
			isPaused = false;

			// Matches the title bar indicator to a fetch that may still be running from before the
			// pause.
			if (isLoadingNew || isLoadingOlder) {
				showLoading();
			} else {
				hideLoading();
			}
			// Applies the position saved by onSaveInstanceState or by a showNew that ran while
			// paused, then marks it used with -1.
			if (savedPos >= 0) {
				getListView().setSelectionFromTop(savedPos, savedY);
				if ((myCursor != null) && !myCursor.isClosed()) {
					myCursor.moveToPosition(savedPos);
				}
				savedPos = -1;
				savedY = -1;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		ListView listView = getListView();
		// savedY is the pixel offset of the first visible child, 0 when the list has no children.
		savedPos = listView.getFirstVisiblePosition();
		View firstChild = listView.getChildAt(0);
		savedY = (firstChild == null ? 0 : firstChild.getTop());

		outState.putInt(BUNDLE_KEY_CURRENT_PAGE, crtPage);
		outState.putBoolean(BUNDLE_KEY_LOADING_NEW, isLoadingNew);
		outState.putBoolean(BUNDLE_KEY_LOADING_OLDER, isLoadingOlder);
		outState.putBoolean(BUNDLE_KEY_LOADED_EVERYTHING, loadedEverything);

		// A null action means the start-up fetch already ran, so ACTION_SAVED_INSTANCE is stored
		// to skip it on recreation.
		String myAction = getIntent().getAction();
		if (myAction == null) {
			outState.putString(BUNDLE_KEY_ACTION, ACTION_SAVED_INSTANCE);
		} else {
			outState.putString(BUNDLE_KEY_ACTION, myAction);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		// Drops the pending dialog id and message, so a showError posted later shows neither
		// unless a thread sets them again.
		dialogId = -1;
		errorMsg = "";

		super.onPause();
		isPaused = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		savedPos = -1;
		savedY = -1;
		icRefresh = null;
		loadingBar = null;
		// Clears INSTANCE only if no newer activity has replaced it.
		if (INSTANCE == this) {
			INSTANCE = null;
		}
	}

	// OnScrollListener
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// OnScrollListener
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// near the end of the list: load older tweets
		if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount + 5 >= totalItemCount)
				&& footerView.getVisibility() == View.VISIBLE
				&& getListView().getEmptyView().getVisibility() != View.VISIBLE) {
			// Fires when the last visible row is within five of the end, e.g. first 10 plus 8
			// visible plus 5 gives 23 >= 23 rows; getOlder ignores the call while loading or after
			// everything is loaded.
			getOlder();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the tweet screen with the clicked row's my_tweet_id; the footer sits after the
		// rows, so list and cursor positions match.
		myCursor.moveToPosition(position);
		Intent iTweet = new Intent(getApplication(), Tweet.class);
		iTweet.putExtra("ui.twitter.tweet.message_id", myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")));
		startActivity(iTweet);
	}
	
	/**
	 * Posts scrollUp through the list's handler while the first visible position is above 0, so
	 * each step runs after the previous one is laid out.
	 */
	private void callMe() {
		final ListView listView = getListView();
		if (listView.getFirstVisiblePosition() > 0) {
			listView.getHandler().post(scrollUp);
		}
	}

	private final Runnable scrollUp = new Runnable() {
		public void run() {
			final ListView listView = getListView();
			int firstPos = listView.getFirstVisiblePosition();
			// Moves up by a quarter of the first visible position each step and jumps to 0 once
			// that step is below 1; from position 40 the steps go 30, 23, 18 and so on down to 3,
			// then 0.
			int step = firstPos >> 2;
			listView.setSelection((step < 1) ? 0 : firstPos - step);
			
			callMe();
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Positions the cursor on the pressed row so the columns read below belong to it.
		myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

		menu.setHeaderTitle(R.string.context_title_tweet);

		MenuInflater inflater = getMenuInflater();

		// Own tweets get the own-tweet menu, other tweets and mentions the normal one; other types
		// inflate nothing.
		switch (myCursor.getInt(myCursor.getColumnIndex("tweet_type"))) {
			case DB.Twitter.Tweets.TYPE_TWEET:
			case DB.Twitter.Tweets.TYPE_MENTION:
				inflater.inflate(R.menu.context_tweet, menu);
				break;
			case DB.Twitter.Tweets.TYPE_OWN:
				inflater.inflate(R.menu.context_tweet_own, menu);
				break;
			default:
				break;
		}
		// Titles the favorite item as unfavorite when already favorited, and shows the retweeters
		// item only when retweet_count is positive.
		if (myCursor.getInt(myCursor.getColumnIndex("favorited")) > 0) {
			menu.findItem(R.id.context_favorite).setTitle(R.string.context_unfavorite);
		}

		menu.findItem(R.id.context_view_retweeters)
		.setVisible(myCursor.getInt(myCursor.getColumnIndex("retweet_count")) > 0);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		// Stores the row position in crtId for toastFavorite.
		crtId = myCursor.getPosition();
		final String screenName = myCursor.getString(myCursor.getColumnIndex("screen_name"));
		final long tweetId = myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));

		switch (item.getItemId()) {
			case R.id.context_delete:
				// Deletion on the server runs only after the user confirms.
				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.context_delete)
						.setMessage(R.string.remove_tweet_ask);
				deleteDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)	{
						removeTweet(tweetId);
					}
				});
				deleteDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)	{
						dialog.cancel();
					}
				});
				deleteDialog.show();
				break;
			case R.id.context_reply:
				Utils.reply(this,
						screenName,
						myCursor.getString(myCursor.getColumnIndex("message")),
						"" + tweetId,
						null);
				break;
			case R.id.context_message:
				// Opens the composer as a direct message addressed to the author with an "@"
				// prefix.
				Composer.clearAccountSelectorArrays();
				Intent iComposer = new Intent(getApplication(), Composer.class);
				iComposer.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
				iComposer.putExtra("com.veldalin.ui.composer.to", "@" + screenName);
				startActivity(iComposer);
				break;
			case R.id.context_retweet:
				// Keeps author, text and id for the retweet dialog, whose items run either a
				// retweet or a quote.
				retweetScreenname = screenName;
				retweetMessage = myCursor.getString(myCursor.getColumnIndex("message"));
				messageID = tweetId;
				showDialog(DIALOG_RETWEET_MENU);
				break;
			case R.id.context_favorite:
				// Toggles: adds a favorite when favorited is 0 or less, removes it otherwise.
				favorite(tweetId, myCursor.getInt(myCursor.getColumnIndex("favorited")) <= 0);
				break;
			case R.id.context_mute_user:
				mute(screenName);
				break;
			case R.id.context_view_retweeters:
				Intent i = new Intent(this, Friends.class);
				i.putExtra("ui.twitter.friends.type", DB.Twitter.UserLists.TYPE_RETWEETERS);
				i.putExtra("ui.twitter.friends.user_id", tweetId);
				startActivity(i);
				break;
			case R.id.context_share:
				// For a retweet, the shared link and names come from the retweeting author, looked
				// up by retweeted_by_id, and the original author is passed as retweetOf.
				if (myCursor.getLong(myCursor.getColumnIndex("retweeted_by_id")) > 0) {
					Cursor c = DbProvider.contentResolver.query(
							ContentUris.withAppendedId(DB.Twitter.Authors.URI, myCursor.getLong(myCursor.getColumnIndex("retweeted_by_id"))),
							new String[] {"_id", "screen_name", "full_name"},
							null,
							null,
							null
							);
					startManagingCursor(c);
					if (c != null && c.moveToFirst()) {
						String fullName = c.getString(c.getColumnIndex("full_name"));
						String retweetOf = screenName;
						String retweeterName = c.getString(c.getColumnIndex("screen_name"));
						String link = "http://twitter.com/" + retweeterName + "/status/" + tweetId;
						String msg = myCursor.getString(myCursor.getColumnIndex("message"));
						Utils.shareByEmail(this, fullName, retweeterName, msg, link, retweetOf);
					}
					// The author cursor is released right after use instead of staying managed by
					// the activity.
					if (c != null && !c.isClosed()) {
						stopManagingCursor(c);
						c.close();
					}
				} else {
					String fullName = myCursor.getString(myCursor.getColumnIndex("full_name"));
					String link = "http://twitter.com/" + screenName + "/status/" + tweetId;
					Utils.shareByEmail(this,
							fullName,
							screenName,
							myCursor.getString(myCursor.getColumnIndex("message")),
							link,
							null);
				}
				break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Own lists, where creator id equals the account's user id, get the own-list menu; others
		// get the menu whose follow item onPrepareOptionsMenu retitles.
		if (creatorId == AccountManager.getTwitterID(accountId)) {
			getMenuInflater().inflate(R.menu.options_list_own, menu);
		} else {
			getMenuInflater().inflate(R.menu.options_list, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Retitles the follow item each time the menu opens so it reflects isFollowed as last set
		// by getNew or followList.
		if (creatorId != AccountManager.getTwitterID(accountId)) {
			menu.findItem(R.id.opt_follow).setTitle(isFollowed ? R.string.opt_unfollow_list : R.string.opt_follow_list);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
			case R.id.opt_delete:
				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.context_delete)
						.setMessage(R.string.delete_list_ask);
				deleteDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)	{
						deleteList(listId);
					}
				});
				deleteDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)	{
						dialog.cancel();
					}
				});
				deleteDialog.show();
				break;
			case R.id.opt_follow:
				followList();
				break;
			default:
				break;
		}

		return true;
	}

	/**
	 * Builds the dialogs that showDialog asks for; showError removes a dialog before showing it,
	 * so this runs again and picks up the current errorMsg.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		switch (id) {
			case DIALOG_UNAUTHORIZED:
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(R.string.timeline_unauthorized_title);
				dialog.setMessage(R.string.timeline_unauthorized_message);
				dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				break;
			case DIALOG_RETWEET_MENU:
				dialog.setTitle(R.string.tweet_retweet_menu_title);
				// Item 0 retweets messageID through the service; item 1 opens a quote with the
				// stored author and text.
				dialog.setItems(
						new CharSequence[]{getString(R.string.tweet_retweet_menu_retweet), getString(R.string.tweet_retweet_menu_quote)},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: retweet();
								break;
								case 1: Utils.quote(ListTimeline.this, retweetScreenname, retweetMessage, null);
								break;
								default:
								}
							}
						});
				break;
			case DIALOG_NOT_FOUND:
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(R.string.list_na_title);
				dialog.setMessage(R.string.list_na_message);
				dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				break;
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
			case DIALOG_CONNECTION_ERROR:
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(R.string.error_title);
				dialog.setMessage(errorMsg);
				dialog.setPositiveButton(R.string.button_ok, null);
				// errorMsg is cleared once built into the dialog so it is not reused for a later
				// error.
				errorMsg = "";
				break;
			case DIALOG_SQLITE_ERROR:
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(R.string.error_title);
				dialog.setMessage(errorMsg);
				dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				errorMsg = "";
				break;
			default:
				return null;
		}
		dialogId = -1;

		return dialog.create();
	}

	@Override
	public boolean onSearchRequested() {
		startActivity(new Intent(getApplication(), SearchSpace.class));
		return true;
	}

	/**
	 * Inserts a user mute row on a worker thread; on success the mute and list URIs are notified
	 * and toastMute requeries, so TWEETS_SELECTION drops that author's tweets.
	 */
	private void mute(final String user) {
		showLoading();
		new Thread() {
			@Override
			public void run() {
				ContentValues[] v = new ContentValues[] {new ContentValues(8)};
				v[0].put("mute_title", user);
				v[0].put("mute_description", "user");
				v[0].put("mute_type", DB.Mute.TYPE_USER);
				int rows = DbProvider.contentResolver.bulkInsert(DB.Mute.URI, v);
				if (rows > 0) {
					DbProvider.contentResolver.notifyChange(DB.Mute.URI, null, false);
					DbProvider.contentResolver.notifyChange(DB.Twitter.ListInfo.URI, null, false);
					runOnUiThread(toastMute);
				}
			}
		}.start();
	}

	/**
	 * Runs on the UI thread; the requery applies the new mute row to the current cursor before the
	 * adapter is notified.
	 */
	private final Runnable toastMute = new Runnable() {
		public void run() {
			if (INSTANCE == null) {
				return;
			}
			INSTANCE.hideLoading();
			Toast.makeText(getApplicationContext(), R.string.user_muted, Toast.LENGTH_LONG).show();

			INSTANCE.myCursor.requery();
			((PagedCursorAdapter) INSTANCE.getListAdapter()).notifyDataSetChanged();
		}
	};

	/**
	 * Builds the paged adapter from display preferences, giving it the same URI, projection,
	 * selection, arguments and order, so showNew and showOlder can load a larger window by passing
	 * only a LIMIT clause to runQuery.
	 */
	private void createAdapter() {
		boolean fullName = sharedPrefs.getBoolean(getString(R.string.fullname_key), false);
		// The text size preference is stored as a string and parsed to an int here.
		int tSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
		boolean previewPics = sharedPrefs.getBoolean(getString(R.string.preview_pics_key), true);
		boolean showAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
		boolean showAbsoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);

		// Columns map in order to view ids; the name view shows full_name or screen_name per
		// preference, and message feeds both the message and the attach_previews views.
		PagedCursorAdapter tweetsAdapter = new PagedCursorAdapter(
				this,
				new int[] {
						R.layout.timeline_item,
						R.layout.timeline_gap,
						R.layout.timeline_gap_loading},
				myCursor,
				new String[] {
						"avatar_url",
						(fullName ? "full_name" : "screen_name"),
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
				getIntent().getData(),
				TWEETS_PROJECTION,
				TWEETS_SELECTION,
				new String[] {accountId},
				"info_status_id DESC",
				null);

		BinderTimeline tweetBinder = new BinderTimeline(this, tSize, previewPics, showAvatars, showAbsoluteTime);
		tweetsAdapter.setViewBinder(tweetBinder);
		setListAdapter(tweetsAdapter);
	}

	/**
	 * Wires the title bar and adds the hidden footer; must run after setContentView and before
	 * onCreate reads footerView.
	 */
	private void initUI() {
		aniRotate = Utils.createAniRotate();

		// Titlebar
		findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent iHome = new Intent(getApplication(), Space.class);
				iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(iHome);
			}
		});

		loadingBar = findViewById(R.id.titlebar_loading);
		icRefresh = findViewById(R.id.titlebar_refresh);

		TextView tvTitle = (TextView) findViewById(R.id.titlebar_spring);
		tvTitle.setText(fullName);
		tvTitle.setOnClickListener(new View.OnClickListener() {
			// Tapping the title scrolls to the top in steps via callMe.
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

		findViewById(R.id.titlebar_compose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Composer.clearAccountSelectorArrays();
				Intent iComposer = new Intent(getApplication(), Composer.class);
				startActivity(iComposer);
			}
		});

		findViewById(R.id.titlebar_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplication(), SearchSpace.class));
			}
		});

		// Added as a non-selectable footer and hidden; onCreate and showNew make it visible while
		// more tweets may exist.
		footerView = getLayoutInflater().inflate(R.layout.timeline_footer, null);
		footerView.setVisibility(View.GONE);
		getListView().addFooterView(footerView, null, false);
	}

	/**
	 * Fetches tweets newer than the top stored one on a low-priority thread; isLoadingNew blocks
	 * overlapping calls until showNew or showError clears it.
	 */
	private void getNew() {
		if (!isLoadingNew) {
			isLoadingNew = true;
			showLoading();

			countNew = 0;
			boolean hasItems = false;
			if (myCursor != null && !myCursor.isClosed() && myCursor.moveToFirst()) {
				hasItems = true;
			}
			// sinceId is the top row's my_tweet_id minus one, e.g. 499 for a top id of 500, and -2
			// when no rows are stored.
			final long sinceId = hasItems ? (myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")) - 1) : -2;

			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						// For lists the account does not own, the subscription status is refreshed
						// with the same call pass.
						Object[] data = srvManager.getListTimeline(accountId, creatorId, listId, -1, sinceId, perPage, true);
						countNew = (Integer) data[1];

						if (creatorId != AccountManager.getTwitterID(accountId)) {
							srvManager.getListSubscribedStatus(accountId, listId, AccountManager.getTwitterID(accountId));
						}
					} catch (ConnectionException e) {
						// 401 and 404 open their dialogs; other codes set only the message, which
						// showError shows as a toast when no dialog id is pending.
						switch (e.getStatusCode()) {
							case HttpURLConnection.HTTP_UNAUTHORIZED: dialogId = DIALOG_UNAUTHORIZED;
								break;
							case HttpURLConnection.HTTP_NOT_FOUND: dialogId = DIALOG_NOT_FOUND;
								break;
							default: errorMsg = getString(e.getTextId());
						}
						runOnUiThread(showError);
						return;
					}

					// Reads is_followed back from the lists table so the follow menu title matches
					// what was fetched.
					if (creatorId != AccountManager.getTwitterID(accountId)) {
						Cursor c;
						try {
							c = DbProvider.contentResolver.query(
									DB.Twitter.Lists.URI,
									new String[] {"_id", "is_followed"},
									"list_id = ?", 
									new String[] {String.valueOf(listId)}, 
									null);
						} catch (SQLiteException e) {
							errorMsg = e.getMessage();
							dialogId = DIALOG_SQLITE_ERROR;
							runOnUiThread(showError);
							return;
						}
						if (c.moveToFirst()) {
							isFollowed = c.getInt(c.getColumnIndex("is_followed")) > 0;
						}
						if (!c.isClosed()) {
							c.close();
						}
					}
					runOnUiThread(showNew);
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	/**
	 * Swaps in a cursor covering the new tweets and, when remember position is on, keeps the
	 * reader on the same tweet at the same offset.
	 */
	private final Runnable showNew = new Runnable() {
		public void run() {
			if (INSTANCE != null) {
				final ListView listView = INSTANCE.getListView();
				if (INSTANCE.listLoading != null) {
					INSTANCE.listLoading.setVisibility(View.GONE);
				}

				if (countNew > 0) {
					final PagedCursorAdapter cursorAdapter = (PagedCursorAdapter) INSTANCE.getListAdapter();
					int firstVisible = 0;
					int firstVisibleY = 0;
					int visibles = 0;

					boolean rememberPosition = sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true);
					if (rememberPosition) {
						firstVisible = listView.getFirstVisiblePosition();
						View firstChild = listView.getChildAt(0);
						firstVisibleY = (firstChild == null) ? 0 : firstChild.getTop();
						// visibles counts rows on screen, minus one while the footer is shown.
						visibles = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 1;
						if (INSTANCE.footerView.getVisibility() == View.VISIBLE) {
							visibles--;
						}
					}

					if (INSTANCE.myCursor != null) {
						INSTANCE.stopManagingCursor(INSTANCE.myCursor);
					}

					// Grows the window when new tweets plus rows to the end of the screen exceed
					// it: at 20 per page with crtPage 1, 15 new, first visible 3 and 8 visible, 26
					// > 20 so crtPage becomes 26/20+1 = 2 and 40 rows are read.
					if ((countNew + firstVisible + visibles) > (INSTANCE.crtPage * INSTANCE.perPage)) {
						INSTANCE.crtPage = ((countNew + firstVisible + visibles) / INSTANCE.perPage) + 1;
						INSTANCE.myCursor = cursorAdapter.runQuery("LIMIT 0," + (INSTANCE.crtPage * INSTANCE.perPage));
						INSTANCE.startManagingCursor(INSTANCE.myCursor);
						cursorAdapter.changeCursor(INSTANCE.myCursor);
					} else {
						// Otherwise the adapter's current cursor is requeried in place and
						// registered again as managed.
						INSTANCE.myCursor = cursorAdapter.getCursor();
						INSTANCE.startManagingCursor(INSTANCE.myCursor);
						INSTANCE.myCursor.requery();
					}

					if (rememberPosition) {
						if (visibles <= 0) {
							Utils.printLogInfo("HACK", "tweetsOnScreen <= 0");
							listView.setSelectionFromTop(0, firstVisibleY);
							// While paused, the position is also stored so onResume applies it.
							if (INSTANCE.isPaused) {
								INSTANCE.savedPos = 0;
								INSTANCE.savedY = firstVisibleY;
							}
						} else {
							Utils.printLogInfo("HACK", "tweetsOnScreen > 0");
							// Shifts the selection down by the number of new tweets so the same
							// tweet stays put; from position 3 with 15 new it becomes 18.
							listView.setSelectionFromTop((countNew + firstVisible), firstVisibleY);
							if (INSTANCE.isPaused) {
								INSTANCE.savedPos = (countNew + firstVisible);
								INSTANCE.savedY = firstVisibleY;
							}
						}
					} else {
						// Without remember position the list jumps to the newest tweet.
						listView.setSelection(0);
					}
				}
				if (!INSTANCE.isPaused) {
					INSTANCE.hideLoading();
				}
				if (!INSTANCE.loadedEverything) {
					INSTANCE.footerView.setVisibility(View.VISIBLE);
				}
				if (!listView.hasFocus()) {
					listView.requestFocus();
				}
				INSTANCE.isLoadingNew = false;
			}
		}
	};

	/**
	 * Works in two stages: first stored rows beyond the current window are paged in from the
	 * database; once such a pass adds no rows, loadedStored is set and later calls fetch from the
	 * server below the bottom tweet.
	 */
	private void getOlder() {
		if (!isLoadingOlder && !loadedEverything) {
			isLoadingOlder = true;
			showLoading();

			countOlder = 0;
			countAll = myCursor.getCount();
			// Sets crtPage one page past the current count: 40 rows at 20 per page give 40/20+2 =
			// 4, an 80-row window.
			crtPage = (countAll/perPage) + 2;
			if (!loadedStored) {
				// Called on the UI thread from onScroll or showOlder, so runOnUiThread runs
				// showOlder right away.
				runOnUiThread(showOlder);
			} else {
				boolean hasItems = false;
				if (loadedStored && myCursor != null && !myCursor.isClosed() && myCursor.moveToLast()) {
					hasItems = true;
				}
				if (!hasItems) {
					hideLoading();
				} else {
					// maxId is the bottom row's my_tweet_id; perPage + 1 tweets are requested.
					final long maxId = myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								Object[] data = srvManager.getListTimeline(accountId, creatorId, listId, maxId, -1, perPage + 1, true);
								countOlder = (Integer) data[1];
							} catch (ConnectionException e) {
								// Errors here set only the message, which showError shows as a
								// toast when no dialog id is pending.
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
	 * Reloads with the larger window during stored paging, or after the server returned older
	 * tweets.
	 */
	private final Runnable showOlder = new Runnable() {
		public void run() {
			if (INSTANCE != null) {
				if (!INSTANCE.loadedStored || countOlder > 0) {
					PagedCursorAdapter cursorAdapter = (PagedCursorAdapter) INSTANCE.getListAdapter();
					if (INSTANCE.myCursor != null) {
						INSTANCE.stopManagingCursor(INSTANCE.myCursor);
					}
					INSTANCE.myCursor = cursorAdapter.runQuery("LIMIT 0," + (INSTANCE.crtPage * INSTANCE.perPage));
					INSTANCE.startManagingCursor(INSTANCE.myCursor);
					cursorAdapter.changeCursor(INSTANCE.myCursor);
				}
				if (INSTANCE.loadedStored) {
					// A server fetch that returns none ends paging: loadedEverything makes
					// getOlder do nothing and the footer is removed.
					if (countOlder == 0) {
						INSTANCE.loadedEverything = true;
						INSTANCE.getListView().removeFooterView(INSTANCE.footerView);
					}
				} else {
					// If the larger window added no rows, all stored tweets are shown; the flag is
					// cleared first so the immediate getOlder call reaches the server stage.
					if (INSTANCE.myCursor.getCount() == countAll) {
						INSTANCE.loadedStored = true;
						INSTANCE.isLoadingOlder = false;
						INSTANCE.getOlder();
						return;
					}
				}
				if (!INSTANCE.isPaused) {
					INSTANCE.hideLoading();
				}
				INSTANCE.isLoadingOlder = false;
			}
		}
	};

	private void retweet() {
		showLoading();
		new Thread() {
			@Override
			public void run() {
				try {
					srvManager.retweet(accountId, messageID);
				} catch (ConnectionException e) {
					// 403 gets the retweet error dialog; other failures a connection error dialog
					// with the exception's text.
					switch (e.getStatusCode()) {
						case HttpURLConnection.HTTP_FORBIDDEN: dialogId = DIALOG_RETWEET_ERROR;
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

	private final Runnable showRetweet = new Runnable() {
		public void run() {
			if (INSTANCE != null && !INSTANCE.isPaused) {
				INSTANCE.hideLoading();
			}
			Toast.makeText(getApplicationContext(), getString(R.string.tweet_retweet_toast), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Adds or removes the favorite through the service on a worker thread, then toastFavorite or
	 * showError runs on the UI thread.
	 */
	private void favorite(final long id, final boolean add) {
		showLoading();
		new Thread() {
			@Override
			public void run() {
				try {
					if (add) {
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
		}.start();
	}

	private final Runnable toastFavorite = new Runnable() {
		public void run() {
			if (INSTANCE != null) {
				// Requeries and reads favorited at crtId to pick the message, so the toast follows
				// the stored value after the call.
				INSTANCE.myCursor.requery();
				INSTANCE.myCursor.moveToPosition(crtId);
				boolean favored = INSTANCE.myCursor.getInt(INSTANCE.myCursor.getColumnIndex("favorited")) > 0;

				if (!INSTANCE.isPaused) {
					INSTANCE.hideLoading();
				}
				Toast.makeText(getApplicationContext(),
					favored ? R.string.add_favorite : R.string.remove_favorite,
					Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Deletes the tweet through the service on a worker thread and reports with a toast or
	 * showError.
	 */
	private void removeTweet(final long id) {
		showLoading();
		new Thread() {
			@Override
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
		}.start();
	}

	private final Runnable toastDelete = new Runnable() {
		public void run() {
			if (INSTANCE != null && !INSTANCE.isPaused) {
				INSTANCE.hideLoading();
			}
			Toast.makeText(getApplicationContext(), R.string.remove_tweet, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Guarded by isDeleting; on success toastDeleteList finishes the activity since its list is
	 * gone.
	 */
	private void deleteList(final long listId) {
		if (!isDeleting) {
			isDeleting = true;
			showLoading();
			new Thread() {
				@Override
				public void run() {
					try {
						srvManager.deleteList(accountId, listId);
					} catch (ConnectionException e) {
						errorMsg = getString(e.getTextId());
						runOnUiThread(showError);
						return;
					}
					runOnUiThread(toastDeleteList);
				}
			}.start();
		}
	}

	private final Runnable toastDeleteList = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.deleted_list, Toast.LENGTH_LONG).show();
			if (INSTANCE != null) {
				if (!INSTANCE.isPaused) {
					INSTANCE.hideLoading();
				}
				INSTANCE.isDeleting = false;
				if (!INSTANCE.isFinishing()) {
					INSTANCE.finish();
				}
			}
		}
	};

	/**
	 * Guarded by isLoading; unfollows or follows depending on isFollowed.
	 */
	private void followList() {
		if (!isLoading) {
			isLoading = true;
			showLoading();
			new Thread() {
				@Override
				public void run() {
					try {
						if (isFollowed) {
							srvManager.unfollowList(accountId, listId);
						} else {
							srvManager.followList(accountId, listId);
						}
						// Flips isFollowed on the worker thread only after success, before
						// toastFollow reads it to pick its message.
						isFollowed = !isFollowed;
						runOnUiThread(toastFollow);
					} catch (ConnectionException e) {
						errorMsg = getString(e.getTextId());
						runOnUiThread(showError);
					} catch (SQLiteException e) {
						errorMsg = e.getMessage();
						runOnUiThread(showError);
					}
				}
			}.start();
		}
	}

	private final Runnable toastFollow = new Runnable() {
		public void run() {
			if (INSTANCE != null && INSTANCE.getWindow() != null) {
				Toast.makeText(
						getApplicationContext(),
						(isFollowed ? R.string.list_followed : R.string.list_unfollowed),
						Toast.LENGTH_LONG).show();

				INSTANCE.isLoading = false;
				if (!INSTANCE.isPaused) {
					INSTANCE.hideLoading();
				}
			}
		}
	};

	/**
	 * Common failure path: dismisses the progress dialog, undoes the loading view of a failed
	 * getNew, clears every busy flag so actions can be retried, then opens the pending dialog or
	 * toasts the message.
	 */
	private final Runnable showError = new Runnable() {
		public void run() {
			if (INSTANCE != null && INSTANCE.getWindow() != null) {
				if (INSTANCE.loadingDialog != null && INSTANCE.loadingDialog.getWindow() != null) {
					INSTANCE.loadingDialog.dismiss();
				}

				if (INSTANCE.isLoadingNew) {
					if (INSTANCE.listLoading != null) {
						INSTANCE.listLoading.setVisibility(View.GONE);
					}

					if (!INSTANCE.loadedEverything) {
						INSTANCE.footerView.setVisibility(View.VISIBLE);
					}
					INSTANCE.isLoadingNew = false;
				}
				INSTANCE.isLoadingOlder = false;
				INSTANCE.isDeleting = false;
				INSTANCE.isLoading = false;
				if (!INSTANCE.isPaused) {
					INSTANCE.hideLoading();
				}
				if (dialogId >= 0) {
					// Removing first makes onCreateDialog build the dialog again with the current
					// errorMsg.
					INSTANCE.removeDialog(dialogId);
					INSTANCE.showDialog(dialogId);
				} else if (!TextUtils.isEmpty(errorMsg)) {
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Swaps the refresh icon for the spinning loading bar; loadingBar is not null-checked, so this
	 * needs initUI to have run.
	 */
	private void showLoading() {
		if (icRefresh != null) {
			icRefresh.setVisibility(View.GONE);
		}
		loadingBar.setVisibility(View.VISIBLE);
		loadingBar.startAnimation(aniRotate);
	}

	/**
	 * Reverses showLoading: shows the refresh icon and stops and hides the loading bar.
	 */
	private void hideLoading() {
		if (icRefresh != null) {
			icRefresh.setVisibility(View.VISIBLE);
		}
		loadingBar.setVisibility(View.GONE);
		loadingBar.clearAnimation();
	}
}
