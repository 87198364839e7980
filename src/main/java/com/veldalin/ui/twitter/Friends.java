/*
 * Shows a paged list of Twitter users for one account: people followed, followers, user-search
 * results or retweeters. The list is read from the local user-list content provider. onCreate
 * queries the stored rows up to crtPage pages. If none are stored, getFriends calls the service on
 * a background thread and showFriends requeries on the UI thread. Scrolling near the end calls
 * getMoreFriends, which first only widens the local LIMIT. Once a page adds no rows, it sets
 * loadedStored and fetches from the service; a later page that adds nothing ends paging. Worker
 * threads report failures through errorMsg and dialogId to showError, and the static INSTANCE
 * points at the live activity.
 */
package com.veldalin.ui.twitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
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
import com.veldalin.core.TwitterStreamManager;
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

public class Friends extends ListActivity implements OnScrollListener {

	private final static String TAG = "TWITTER.FRIENDS";

	/**
	 * Intent extra keys. The EXTRAS_ID value becomes myId, which is used both as the owner_id
	 * filter and as the id passed to the service calls.
	 */
	public static final String EXTRAS_ID = "ui.twitter.friends.user_id";
	public static final String EXTRAS_TYPE = "ui.twitter.friends.type";
	public static final String EXTRAS_ACCOUNT_ID = "ui.twitter.friends.account_id";

	/**
	 * Saves crtPage so a recreated activity queries as many rows as were already shown.
	 */
	private static final String BUNDLE_KEY_CURRENT_PAGE = "ui.twitter.friends.crtPage";

	/**
	 * The activity instance.
	 */
	public static Friends INSTANCE = null;

	/**
	 * Page size. The cursor LIMIT is crtPage times this, so page 3 reads "LIMIT 0,60".
	 */
	private static final int PER_PAGE_FINAL = 20;

	/**
	 * Ids for showDialog. A dialogId of -1 means no dialog is pending.
	 */
	private static final int DIALOG_UNAUTHORIZED = 0;
	private static final int DIALOG_SQLITE_ERROR = 1;

	/**
	 * Written by worker threads and by the SQLite catch block, then read by showError. A
	 * non-negative dialogId wins over errorMsg.
	 */
	private int dialogId = -1;
	private String errorMsg = "";

	/**
	 * One of the DB.Twitter.UserLists TYPE_ constants. It is also appended as the id of the
	 * default data URI.
	 */
	private int friendsType = 0;
	/**
	 * Starts at 1 and grows by one per getMoreFriends call. showMoreFriends steps it back once,
	 * when paging switches from stored rows to the service.
	 */
	private int crtPage = 1;

	private long myId;
	private String accountId;

	/**
	 * isLoadingFriends and isLoadingMoreFriends keep their loaders from running twice at once.
	 * loadedStored becomes true once the local rows stop growing. After that, getMoreFriends
	 * fetches from the service, and loadedEverything stops paging when a fetch adds nothing.
	 */
	private boolean isLoadingFriends = false;
	private boolean isLoadingMoreFriends = false;
	private boolean loadedEverything = false;
	private boolean loadedStored = false;

	/**
	 * Set in onSaveInstanceState and applied once in onResume. A value of -1 means nothing is
	 * pending.
	 */
	private int savedPos = -1;
	private int savedY = -1;

	private View loadingBar;
	private View icRefresh;
	private Animation aniRotate;

	private View footerView;
	/**
	 * Row count taken just before a more-page load. showMoreFriends compares the new count with it
	 * to detect that no rows were added.
	 */
	private int countAll;

	/**
	 * Loading view inflated from stub_loading. A null value means it has not been inflated.
	 */
	private View listLoading;

	private static final String TAG_FRIENDS = "TWITTER/FRIENDS";
	private static final String TAG_FOLLOWERS = "TWITTER/FOLLOWERS";
	private static final String TAG_USERS_SEARCH = "TWITTER/SEARCH/USERS";
	private static final String TAG_RETWEETERS = "TWITTER/RETWEETERS";

	private TwitterServiceManager srvManager;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(android.graphics.PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		Utils.enableDump(getApplicationContext());
		// Loads the account so the AccountManager lookups below have a current account.
		if (AccountManager.getCurrentAccount() == null) {
			AccountManager.loadCurrentAccount(getApplicationContext());
		}

		INSTANCE = this;

		final Intent intent = getIntent();

		// Restoring crtPage makes the first query cover every page loaded before recreation.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(BUNDLE_KEY_CURRENT_PAGE)) {
				crtPage = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_PAGE);
			}
		}

		if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
			this.accountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
		} else {
			this.accountId = AccountManager.getCurrentAccountId();
		}
		if (intent.hasExtra(EXTRAS_TYPE)) {
			this.friendsType = intent.getIntExtra(EXTRAS_TYPE, 0);
		} else {
			this.friendsType = 0;
		}
		if (intent.hasExtra(EXTRAS_ID)) {
			this.myId = intent.getLongExtra(EXTRAS_ID, AccountManager.getTwitterID(accountId));
		} else {
			this.myId = AccountManager.getTwitterID(accountId);
		}
		// Without data, the list URI is the user-list URI with friendsType appended. Both the
		// query and the adapter read it.
		if (intent.getData() == null) {
			intent.setData(ContentUris.withAppendedId(DB.Twitter.UserLists.URI, this.friendsType));
		}

		this.srvManager = TwitterServiceManager.getInstance();

		setContentView(R.layout.timeline);

		// Tracks the view only on a fresh start, not on recreation.
		if (savedInstanceState == null) {
			switch (this.friendsType) {
			case DB.Twitter.UserLists.TYPE_FRIENDS:
				Metrics.getInstance(getApplicationContext()).trackActivityView(Friends.TAG_FRIENDS);
				break;
			case DB.Twitter.UserLists.TYPE_FOLLOWERS:
				Metrics.getInstance(getApplicationContext()).trackActivityView(Friends.TAG_FOLLOWERS);
				break;
			case DB.Twitter.UserLists.TYPE_USERS_SEARCH:
				Metrics.getInstance(getApplicationContext()).trackActivityView(Friends.TAG_USERS_SEARCH);
				break;
			case DB.Twitter.UserLists.TYPE_RETWEETERS:
				Metrics.getInstance(getApplicationContext()).trackActivityView(Friends.TAG_RETWEETERS);
				break;
			}
		}

		initUI();

		ListView listView = getListView();
		listView.setItemsCanFocus(true);
		listView.setOnScrollListener(this);
		listView.setOnCreateContextMenuListener(this);

		// Selects the owner's rows that have a non-empty screen_name, oldest saved first. The
		// LIMIT rides in the sort string, so with crtPage 2 it reads "LIMIT 0,40".
		try {
			myCursor = DbProvider.contentResolver.query(intent.getData(), USERS_PROJECTION,
					"owner_id=? AND screen_name IS NOT NULL AND screen_name<>?", new String[] { String.valueOf(myId),
							"" }, "userlists.userlist_saved ASC LIMIT 0," + (crtPage * PER_PAGE_FINAL));

			startManagingCursor(myCursor);
		} catch (SQLiteException e) {
			// Shows the error dialog and returns before any adapter is set, leaving the list
			// without one.
			errorMsg = e.getMessage();
			dialogId = DIALOG_SQLITE_ERROR;
			runOnUiThread(showError);

			return;
		}
		createAdapter();

		// The footer's visibility is what onScroll checks before paging, so showing it here
		// enables loading more.
		if (!loadedEverything) {
			footerView.setVisibility(View.VISIBLE);
		}
		// An empty store inflates the loading view and fetches from the service. Otherwise the
		// stored rows are shown as they are.
		if (myCursor.moveToFirst()) {
			this.listLoading = null;
		} else {
			ViewStub stub = (ViewStub) findViewById(R.id.stub_loading);
			listLoading = stub.inflate();

			getFriends();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		INSTANCE = this;

		// A user search refetches on every resume while a query is set. getFriends clears the old
		// results first.
		if (this.friendsType == DB.Twitter.UserLists.TYPE_USERS_SEARCH
				&& !TextUtils.isEmpty(SearchSpace.queryString)) {
			Utils.printLogInfo("FRIENDS", "q=" + SearchSpace.queryString);
			getFriends();
		}
		
		// Restores the scroll spot saved before recreation, then resets the fields so it is
		// applied once.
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
	protected void onSaveInstanceState(Bundle outState) {
		ListView listView = getListView();

		// savedY is the top pixel offset of the first visible child, or 0 when the list has no
		// children.
		savedPos = listView.getFirstVisiblePosition();
		View firstVisible = listView.getChildAt(0);
		savedY = (firstVisible != null) ? firstVisible.getTop() : 0;

		outState.putInt(BUNDLE_KEY_CURRENT_PAGE, crtPage);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		// Drops any pending error so it is not shown after resuming.
		dialogId = -1;
		errorMsg = "";
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A newer instance may already have replaced INSTANCE, so it is cleared only if it still
		// points here.
		if (INSTANCE == this) {
			INSTANCE = null;
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (visibleItemCount > 0) {
			// Loads more when the last visible row is within 5 of the total. For example, first 30
			// plus visible 10 plus 5 gives 45, which is at least a total of 45. The footer must
			// also be visible and the empty view hidden.
			if ((firstVisibleItem + visibleItemCount + 5 >= totalItemCount) && footerView.getVisibility() == View.VISIBLE
					&& getListView().getEmptyView().getVisibility() != View.VISIBLE) {
				getMoreFriends();
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position maps straight to a cursor row because the footer was added as
		// non-selectable.
		myCursor.moveToPosition(position);
		Intent iProfile = new Intent(this, Profile.class);
		iProfile.putExtra("ui.twitter.profile.user_id", myCursor.getLong(myCursor.getColumnIndex("_id")));
		iProfile.putExtra("ui.twitter.profile.user_screen_name", myCursor.getString(myCursor
				.getColumnIndex("screen_name")));
		iProfile.putExtra("ui.twitter.profile.account.id", this.accountId);

		startActivity(iProfile);
	}

	/**
	 * Each step moves up by a quarter of the current position and reposts until the top: 40, 30,
	 * 23, 18 and so on. Below 4 the quarter rounds to 0, so it jumps to row 0.
	 */
	private final Runnable scrollUp = new Runnable() {
		public void run() {
			int pos = getListView().getFirstVisiblePosition();
			int dist = pos >> 2;
			getListView().setSelection((dist < 1) ? 0 : pos - dist);
			callMe();
		}
	};

	/**
	 * Posts scrollUp through the list's handler while the list is not at its top, so each step
	 * runs after the last one is laid out.
	 */
	private void callMe() {
		if (getListView().getFirstVisiblePosition() > 0) {
			getListView().getHandler().post(scrollUp);
		}
	}

	/* CONTEXT MENU */

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Moves the cursor to the pressed row so the header shows that user's full_name.
		myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

		menu.setHeaderTitle(myCursor.getString(myCursor.getColumnIndex("full_name")));

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_friends, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Repositions the cursor because the menu can be used after other code has moved it.
		myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		String userName = myCursor.getString(myCursor.getColumnIndex("screen_name"));
		Intent i = null;

		switch (item.getItemId()) {
		case R.id.context_profile:

			Intent iProfile = new Intent(this, Profile.class);
			iProfile.putExtra("ui.twitter.profile.user_id", myCursor.getLong(myCursor.getColumnIndex("_id")));
			iProfile.putExtra("ui.twitter.profile.user_screen_name", userName);
			iProfile.putExtra("ui.twitter.profile.account.id", this.accountId);
			startActivity(iProfile);
			break;

		case R.id.context_view_tweets:
			Intent iTweets = new Intent(this, Timeline.class);
			iTweets.putExtra("ui.twitter.timeline.type", DB.Twitter.Timelines.TYPE_USER_TIMELINE);
			iTweets.putExtra("ui.twitter.timeline.user_id", myCursor.getLong(myCursor.getColumnIndex("_id")));
			iTweets.putExtra("ui.twitter.timeline.account_id", this.accountId);
			startActivity(iTweets);
			break;
		case R.id.context_reply:
			Composer.clearAccountSelectorArrays();
			i = new Intent(this, Composer.class);
			i.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_REPLY);
			i.putExtra("com.veldalin.ui.composer.to", "@" + userName);
			i.putExtra("com.veldalin.ui.account_id", this.accountId);
			startActivity(i);
			break;
		case R.id.context_message:
			Composer.clearAccountSelectorArrays();
			i = new Intent(this, Composer.class);
			i.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
			i.putExtra("com.veldalin.ui.composer.to", "@" + userName);
			i.putExtra("com.veldalin.ui.account_id", this.accountId);
			startActivity(i);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu exists only for following and follower lists.
		if (this.friendsType != DB.Twitter.UserLists.TYPE_USERS_SEARCH
				&& this.friendsType != DB.Twitter.UserLists.TYPE_RETWEETERS) {
			getMenuInflater().inflate(R.menu.options_timeline, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// For those two types this reports the item as handled even when no case matches.
		if (this.friendsType != DB.Twitter.UserLists.TYPE_USERS_SEARCH
				&& this.friendsType != DB.Twitter.UserLists.TYPE_RETWEETERS) {
			super.onOptionsItemSelected(item);

			switch (item.getItemId()) {
			case R.id.opt_accounts:
				Intent iAccounts = new Intent(this, Welcome.class);
				iAccounts.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				iAccounts.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				iAccounts.setAction("com.veldalin.ui.welcome.show");
				startActivity(iAccounts);
				finish();

				break;
			case R.id.opt_settings:
				Intent iSettings = new Intent(this, Settings.class);
				this.startActivity(iSettings);

				break;
			case R.id.opt_lists:
				Intent iLists = new Intent(this, ListsSpace.class);
				iLists.putExtra("ui.twitter.listsspace.owner_id", this.myId);
				iLists.putExtra("ui.twitter.listsspace.account_id", this.accountId);
				this.startActivity(iLists);

				break;
			case R.id.opt_tt:
				Intent iSearch = new Intent(getApplication(), SearchSpace.class);
				iSearch.putExtra("ui.twitter.searchspace.type", SearchSpace.TAB_TT);
				iSearch.putExtra("ui.twitter.searchspace.account.id", this.accountId);
				this.startActivity(iSearch);
				break;
			}

			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this only on the first showDialog for each id and caches the result. Both
		// dialogs finish the activity on OK. errorMsg and dialogId are cleared once the dialog is
		// built.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_UNAUTHORIZED:
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setTitle(R.string.timeline_unauthorized_title);
			dialog.setMessage(R.string.timeline_lists_unauthorized_message);
			dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Friends.this.finish();
				}
			});
			break;

		case DIALOG_SQLITE_ERROR:
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setTitle(R.string.error_title);
			dialog.setMessage(errorMsg);
			dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Friends.this.finish();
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
		Intent iSearch = new Intent(getApplication(), SearchSpace.class);
		iSearch.putExtra("ui.twitter.searchspace.type", SearchSpace.TAB_USERS);
		iSearch.putExtra("ui.twitter.searchspace.account.id", this.accountId);
		this.startActivity(iSearch);
		return true;
	}

	private Cursor myCursor;

	/**
	 * The adapter gets the same URI, projection, selection and order as onCreate, but without the
	 * LIMIT. showMoreFriends later passes "LIMIT 0,N" to runQuery. Avatars show unless the
	 * preference turns them off, with true as the default.
	 */
	private void createAdapter() {
		PagedCursorAdapter mAdapter = new PagedCursorAdapter(this, new int[] { R.layout.friends_item }, myCursor,
				new String[] { "avatar_url", "full_name", "screen_name", "protected" },
				new int[] { R.id.preview, R.id.name, R.id.screen_name, R.id.friend_protected }, getIntent().getData(),
				USERS_PROJECTION, "owner_id=? AND screen_name IS NOT NULL AND screen_name<>?", new String[] {
						String.valueOf(myId), "" }, "userlists.userlist_saved ASC", null);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean useAvatars = prefs.getBoolean(getString(R.string.show_avatars_key), true);

		BinderFriends binder = new BinderFriends(this, useAvatars);

		mAdapter.setViewBinder(binder);

		setListAdapter(mAdapter);
	}

	/**
	 * Column order for the queries. The adapter's from-columns name these columns.
	 */
	private static final String[] USERS_PROJECTION = new String[] { "_id", "screen_name",
			"full_name", "avatar_url", "protected" };

	private void initUI() {
		aniRotate = Utils.createAniRotate();

		// With no parent activity, this activity wires its own title bar. When embedded, its title
		// bar is hidden and the parent's loading view and search button take the loading and
		// refresh roles for showLoading and hideLoading.
		if (getParent() == null) {
			loadingBar = findViewById(R.id.titlebar_loading);
			icRefresh = findViewById(R.id.titlebar_refresh);

			findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent iHome = new Intent(Friends.this, Space.class);
					iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(iHome);
				}
			});

			final TextView tvTitle = (TextView) findViewById(R.id.titlebar_spring);
			// A user search gets no title text here, so the layout's default stays.
			switch (this.friendsType) {
			case DB.Twitter.UserLists.TYPE_FRIENDS:
				tvTitle.setText(R.string.profile_following);
				break;
			case DB.Twitter.UserLists.TYPE_FOLLOWERS:
				tvTitle.setText(R.string.profile_followers);
				break;
			case DB.Twitter.UserLists.TYPE_RETWEETERS:
				tvTitle.setText(R.string.profile_retweeters);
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
					getFriends();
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
					Intent iSearch = new Intent(getApplication(), SearchSpace.class);
					iSearch.putExtra("ui.twitter.searchspace.type", SearchSpace.TAB_USERS);
					iSearch.putExtra("ui.twitter.searchspace.account.id", Friends.this.accountId);
					Friends.this.startActivity(iSearch);
				}
			});
		} else {
			findViewById(R.id.timeline_titlebar).setVisibility(View.GONE);

			loadingBar = getParent().findViewById(R.id.titlebar_loading);

			icRefresh = getParent().findViewById(R.id.search_button);

			INSTANCE = this;
		}

		// The footer is not selectable and starts hidden. Showing it enables paging in onScroll,
		// and showMoreFriends removes it once everything is loaded.
		footerView = getLayoutInflater().inflate(R.layout.timeline_footer, null);
		footerView.setVisibility(View.GONE);
		getListView().addFooterView(footerView, null, false);
	}

	/**
	 * Indicates the <code>ListView</code> can be populated with stored friends
	 * or followers.
	 */
	private final Runnable showFriends = new Runnable() {
		// Runs on the UI thread after a fetch. It stops managing the old cursor, adopts the
		// adapter's cursor and requeries so newly stored users appear. It also clears
		// isLoadingFriends so another refresh can start.
		public void run() {
			ListView listView = getListView();

			if (listLoading != null) {
				listLoading.setVisibility(View.GONE);
			}

			PagedCursorAdapter adapter = (PagedCursorAdapter) getListAdapter();
			if (myCursor != null) {
				stopManagingCursor(myCursor);
			}
			myCursor = adapter.getCursor();
			startManagingCursor(myCursor);
			myCursor.requery();

			hideLoading();
			if (!loadedEverything) {
				footerView.setVisibility(View.VISIBLE);
			}

			if (!listView.hasFocus()) {
				listView.requestFocus();
			}

			isLoadingFriends = false;
		}
	};

	/**
	 * Indicates the <code>ListView</code> can be populated with the next page
	 * of stored friends or followers.
	 */
	private final Runnable showMoreFriends = new Runnable() {
		// Reruns the adapter query with the larger LIMIT and swaps in the new cursor. The first
		// time the count equals countAll, the stored rows are used up. It then sets loadedStored,
		// undoes the page increment and calls getMoreFriends to fetch from the service. For
		// example, countAll 40 at page 3 returns 40, so crtPage drops to 2, getMoreFriends raises
		// it to 3 and fetches, and if the requery still has 40 rows, loadedEverything ends paging.
		public void run() {
			PagedCursorAdapter adapter = (PagedCursorAdapter) getListAdapter();
			if (myCursor != null) {
				stopManagingCursor(myCursor);
			}

			myCursor = adapter.runQuery("LIMIT 0," + (crtPage * PER_PAGE_FINAL));
			startManagingCursor(myCursor);

			adapter.changeCursor(myCursor);

			if (myCursor.getCount() == countAll) {
				if (!loadedStored) {
					loadedStored = true;
					// Cleared before the call, since getMoreFriends returns at once while this
					// flag is set.
					isLoadingMoreFriends = false;
					crtPage--;
					getMoreFriends();
					return;
				} else {
					loadedEverything = true;
					getListView().removeFooterView(footerView);
				}
			}

			hideLoading();
			isLoadingMoreFriends = false;
		}
	};

	/**
	 * Displays a Toast or Dialog with error message passed to
	 * <code>errorMsg</code> field. The errorMsg describes the occured exception
	 * and is set when it is caught during fetching the <code>Cursor</code>
	 * data.
	 */
	private final Runnable showError = new Runnable() {
		// Works through INSTANCE and does nothing when there is no live instance or window. It
		// clears both loading flags so later loads can run, and it prefers a pending dialog over a
		// toast.
		public void run() {

			if (INSTANCE != null && INSTANCE.getWindow() != null) {
				if (INSTANCE.isLoadingFriends) {
					if (INSTANCE.listLoading != null) {
						INSTANCE.listLoading.setVisibility(View.GONE);
					}
					INSTANCE.isLoadingFriends = false;
				}
				if (INSTANCE.isLoadingMoreFriends) {
					INSTANCE.isLoadingMoreFriends = false;
				}

				INSTANCE.hideLoading();

				if (dialogId >= 0) {
					INSTANCE.showDialog(dialogId);
				} else if (!TextUtils.isEmpty(errorMsg)) {
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Runs one fetch at a time. A low-priority thread calls the service method for friendsType,
	 * then posts showFriends. A 401 ConnectionException sets the unauthorized dialog; any other
	 * status turns the exception's text id into errorMsg for showError.
	 */
	protected void getFriends() {
		if (!isLoadingFriends) {
			isLoadingFriends = true;
			showLoading();
			// Search and retweeter lists also show the full loading view during a fetch, inflating
			// it if onCreate did not.
			if (this.friendsType == DB.Twitter.UserLists.TYPE_USERS_SEARCH
					|| this.friendsType == DB.Twitter.UserLists.TYPE_RETWEETERS) {
				if (this.listLoading == null) {
					ViewStub stub = (ViewStub) findViewById(R.id.stub_loading);
					this.listLoading = stub.inflate();
				}
				this.listLoading.setVisibility(View.VISIBLE);
			}

			Thread t = new Thread() {

				public void run() {

					try {
						switch (friendsType) {
						case DB.Twitter.UserLists.TYPE_FRIENDS:
							srvManager.getFriends(accountId, myId);
							break;
						case DB.Twitter.UserLists.TYPE_FOLLOWERS:
							srvManager.getFollowers(accountId, myId);
							break;
						case DB.Twitter.UserLists.TYPE_USERS_SEARCH:
							if (!TextUtils.isEmpty(SearchSpace.queryString)) {
								// Deletes the previous search rows and notifies observers before
								// fetching, so new results do not mix with old ones.
								DbProvider.contentResolver.delete(ContentUris.withAppendedId(DB.Twitter.UserLists.URI,
										DB.Twitter.UserLists.TYPE_USERS_SEARCH), null, null);

								DbProvider.contentResolver.notifyChange(ContentUris.withAppendedId(DB.Twitter.UserLists.URI,
										DB.Twitter.UserLists.TYPE_USERS_SEARCH), null, false);

								srvManager.getSearchedUsers(accountId, SearchSpace.queryString);
							}

							break;
						case DB.Twitter.UserLists.TYPE_RETWEETERS:
							// Retweeters need a positive id; otherwise nothing is fetched and
							// showFriends still runs.
							if (myId > 0) {
								srvManager.getRetweeters(accountId, myId);
							} else {
								Utils.printLogInfo(TAG, "Required tweet id missing! Cannot fetch retweeters.");
							}
							break;
						default:
							break;
						}
					} catch (ConnectionException e) {
						switch (e.getStatusCode()) {
						// Unauthorized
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

					runOnUiThread(showFriends);
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	/**
	 * Skipped while a page is loading or everything is loaded. It records countAll, then
	 * increments crtPage before the thread starts, so showMoreFriends queries the larger LIMIT.
	 * Before loadedStored the thread only posts showMoreFriends. TYPE_RETWEETERS has no case in
	 * the switch, so for that type only the local LIMIT grows.
	 */
	private void getMoreFriends() {
		if (!isLoadingMoreFriends && !loadedEverything) {
			isLoadingMoreFriends = true;
			countAll = myCursor.getCount();
			showLoading();

			crtPage++;

			Thread t = new Thread() {

				public void run() {
					if (loadedStored) {
						try {
							switch (friendsType) {
							case DB.Twitter.UserLists.TYPE_FRIENDS:
								srvManager.getFriends(accountId, myId);
								break;
							case DB.Twitter.UserLists.TYPE_FOLLOWERS:
								srvManager.getFollowers(accountId, myId);
								break;
							case DB.Twitter.UserLists.TYPE_USERS_SEARCH:
								if (SearchSpace.queryString != null) {
									// Asks the service for the next page of search results, using
									// TwitterStreamManager.searchedUsersNextPage.
									srvManager.getSearchedUsers(accountId, SearchSpace.queryString,
											TwitterStreamManager.searchedUsersNextPage);
								}
								break;
							}
						} catch (ConnectionException e) {
							// Every ConnectionException here becomes a toast message; no status
							// maps to the unauthorized dialog.
							errorMsg = getString(e.getTextId());

							runOnUiThread(showError);
							return;
						}
					}

					runOnUiThread(showMoreFriends);
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	/**
	 * Swaps the refresh icon for the rotating loading bar. hideLoading reverses this and stops the
	 * animation.
	 */
	private void showLoading() {
		icRefresh.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);

		loadingBar.startAnimation(aniRotate);
	}

	private void hideLoading() {
		icRefresh.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		loadingBar.clearAnimation();
	}

	@Override
	public void onBackPressed() {
		// Back finishes this activity directly.
		finish();
	}
}
