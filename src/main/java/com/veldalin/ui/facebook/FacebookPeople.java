/*
 * Shows a user's Facebook friends, pages or likers from a local content-provider table, and
 * refreshes that table from the network on a background thread. onCreate reads the list type,
 * owner id and page count from the intent and saved state, queries the table with a row limit of
 * crtPage times 500, and binds the cursor to a PagedCursorAdapter. getPeople runs the service
 * fetch on a low-priority thread, then posts showPeople to re-query the list or showError to
 * report the failure; isLoadingPeople keeps a second fetch from starting while one runs. For
 * friend lists, a floating letter overlay appears during scrolling and hides 1.5 seconds after the
 * last scroll. The intent action records whether an update fetch is still owed when the activity
 * is recreated.
 */
package com.veldalin.ui.facebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.facebook.FacebookServiceManager;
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

public class FacebookPeople extends ListActivity implements AbsListView.OnScrollListener {
	/**
	 * Screen tags passed to Metrics.trackActivityView in onCreate, chosen by list type and by
	 * whether the list owner is the current account.
	 */
	private static final String TAG = "FACEBOOK.PEOPLE";
	private static final String TAG_FRIENDS = "FACEBOOK/FRIENDS";
	private static final String TAG_MY_FRIENDS = "FACEBOOK/MY_FRIENDS";
	private static final String TAG_PAGES = "FACEBOOK/PAGES";
	/**
	 * True between onPause and onResume; the async runnables skip hideLoading while it is set, and
	 * onResume brings the titlebar back in line with isLoadingPeople.
	 */
	private boolean isPaused = false;
	/** Set in onDestroy. UI runnables reach their own activity only while this is false. */
	private boolean mDestroyed = false;

	private static final int DIALOG_UNAUTHORIZED = 0;
	private static final int DIALOG_CONNECTION_UNAVAILABLE_ERROR = 1;
	private static final int DIALOG_CONNECTION_ERROR = 2;
	private static final int DIALOG_SQLITE_ERROR = 3;
	/**
	 * Which dialog showError opens; -1 means none, and showError then falls back to a toast of
	 * errorMsg. onPause and onCreateDialog reset it to -1.
	 */
	private int dialogId = -1;
	private String errorMsg = "";

	public static final String ACTION_SAVED_INSTANCE =
			"ui.facebook.people.saved_instance";
	public static final String EXTRAS_ID =
			"ui.facebook.people.user_id";
	public static final String ACTION_GET_UPDATES =
			"ui.facebook.people.get_updates";
	public static final String EXTRAS_TYPE =
			"ui.facebook.people.type";
	/**
	 * Rows per page. The query limit is crtPage times this, so page 2 gives "LIMIT 0,1000"; the
	 * same value is the count passed to the service fetch.
	 */
	private static final int PER_PAGE_FINAL = 500;

	/**
	 * Defaults to 1 when the intent has no type extra; initUI titles type 1 as friends and types 2
	 * and 3 as pages.
	 */
	private int peopleType = 1;

	/**
	 * _id and category are passed to the profile screen, and full_name drives the letter overlay,
	 * the wall title and the context menu header.
	 */
	private static final String[] USERS_PROJECTION = {
		"_id",
		"full_name",
		"avatar_url",
		"category"
	};

	private String myId;
	private FacebookServiceManager srvManager;
	private Cursor myCursor;
	private SharedPreferences sharedPrefs;

	private View listLoading;
	private View icRefresh;
	private View loadingBar;
	private Animation aniRotate;

	/**
	 * mReady gates onScroll and is true only while the friend overlay can be used; mShowing tracks
	 * whether the overlay letter is currently visible.
	 */
	private boolean mReady;
	private TextView mDialogText;
	private boolean mShowing;
	private WindowManager mWindowManager;
	private static final String BUNDLE_KEY_CURRENT_PAGE =
			"ui.facebook.people.crtPage";
	private static final String BUNDLE_KEY_IS_LIKED =
			"ui.facebook.people.isLiked";
	private static final String BUNDLE_KEY_ACTION =
			"ui.facebook.people.action";

	/**
	 * Saved across recreation and multiplied by PER_PAGE_FINAL to size the query limit.
	 */
	private int crtPage = 1;
	private boolean isLoadingPeople = false;
	/**
	 * Captured in onSaveInstanceState, applied once in onResume, then reset to -1 so later resumes
	 * leave the scroll position alone.
	 */
	private int savedPos = -1;
	private int savedY = -1;
	public static final String EXTRAS_IS_LIKED =
			"ui.facebook.people.is_liked";
	private boolean isLiked = false;

	/**
	 * A single instance, so removeCallbacks in onScroll can cancel the pending hide before
	 * scheduling a new one.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	Handler mHandler = new Handler();

	/**
	 * First letter of the top row when onScroll last ran; the overlay only appears when scrolling
	 * reaches a different letter.
	 */
	private char mPrevLetter = Character.MIN_VALUE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		Utils.enableDump(getApplicationContext());

		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// Loads the current account if none is set, because later steps ask AccountManager for its
		// Facebook id.
		if (AccountManager.getCurrentAccount() == null) {
			AccountManager.loadCurrentAccount(getApplicationContext());
		}

		sharedPrefs =
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Intent intent = getIntent();
		// The liked flag counts only when the intent also carries a type; saved state below can
		// override it.
		isLiked = intent.hasExtra(EXTRAS_TYPE) &&
				intent.getBooleanExtra(EXTRAS_IS_LIKED, false);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(BUNDLE_KEY_CURRENT_PAGE)) {
				crtPage = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_PAGE);
			}
			if (savedInstanceState.containsKey(BUNDLE_KEY_IS_LIKED)) {
				isLiked = savedInstanceState.getBoolean(BUNDLE_KEY_IS_LIKED);
			}
			if (savedInstanceState.containsKey(BUNDLE_KEY_ACTION)) {
				// The saved action goes back into the intent so the action check at the end of
				// onCreate sees it after recreation.
				intent.setAction(savedInstanceState.getString(BUNDLE_KEY_ACTION));
			}
		}

		if (intent.hasExtra(EXTRAS_TYPE)) {
			peopleType = intent.getIntExtra(EXTRAS_TYPE, 1);
		} else {
			peopleType = 1;
		}

		if (intent.hasExtra(EXTRAS_ID)) {
			// Without an explicit user id, the list belongs to the current account's Facebook id;
			// a lookup failure is only printed.
			myId = intent.getStringExtra(EXTRAS_ID);
		} else {
			try {
				myId = AccountManager.getFacebookID(
						AccountManager.getCurrentAccountId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (intent.getData() == null) {
			intent.setData(DB.Facebook.People.URI);
		}

		srvManager = FacebookServiceManager.getInstance();

		setContentView(R.layout.facebook_people);

		// Tracked only on first creation, not on recreation. A friend list whose owner is the
		// current account is tagged MY_FRIENDS, any other owner FRIENDS.
		if (savedInstanceState == null) {
			if (peopleType == DB.Facebook.People.TYPE_PAGE) {
				Metrics.getInstance(getApplicationContext()).trackActivityView(TAG_PAGES);
			} else {
				String fbId = null;
				try {
					fbId = AccountManager.getFacebookID(AccountManager.getCurrentAccountId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Metrics.getInstance(getApplicationContext())
						.trackActivityView(myId.equals(fbId) ? TAG_MY_FRIENDS : TAG_FRIENDS);
			}
		}

		initUI();

		ListView listView = getListView();
		listView.setItemsCanFocus(true);
		listView.setOnScrollListener(this);
		listView.setOnCreateContextMenuListener(this);

		try {
			String where;
			// A page list matches both MY_PAGE and PAGE relationship types, and every other type
			// matches exactly one value. createAdapter builds the same selection and must stay in
			// step with it.
			if (peopleType == DB.Facebook.People.TYPE_PAGE) {
				where = "owner_id = ? AND relationship_type IN (?, ?)";
			} else {
				where = "owner_id = ? AND relationship_type = ?";
			}
			String[] args;
			if (peopleType == DB.Facebook.People.TYPE_PAGE) {
				args = new String[] {myId, String.valueOf(DB.Facebook.People.TYPE_MY_PAGE),
						String.valueOf(DB.Facebook.People.TYPE_PAGE)};
			} else {
				args = new String[] {myId, String.valueOf(peopleType)};
			}

			if (myCursor != null) {
				stopManagingCursor(myCursor);
			}
			// Likers sort by "saved" and all other types by full_name; with crtPage 1 the order
			// clause is "full_name ASC LIMIT 0,500".
			myCursor = DbProvider.contentResolver.query(intent.getData(), USERS_PROJECTION, where,
					args, (peopleType == DB.Facebook.People.TYPE_LIKER ? "saved" : "full_name") +
					" ASC LIMIT 0," + (crtPage * PER_PAGE_FINAL));
			startManagingCursor(myCursor);
		} catch (SQLiteException e) {
			// On a database failure, showError opens the SQLite dialog, whose OK button finishes
			// the activity. The return skips adapter setup entirely.
			errorMsg = e.getMessage();
			dialogId = DIALOG_SQLITE_ERROR;
			runOnUiThread(showError);
			return;
		}

		// Seeds mPrevLetter from the first row so the overlay does not pop up on the first scroll
		// within the same letter. An empty name counts as 'A', the same rule onScroll uses.
		if (myCursor.moveToFirst()) {
			String fullName = myCursor.getString(myCursor.getColumnIndex("full_name"));
			if (TextUtils.isEmpty(fullName)) { //no name
				mPrevLetter = 'A';
			} else {
				mPrevLetter = fullName.charAt(0);
			}
		}

		createAdapter();

		listView.setFastScrollEnabled(peopleType == DB.Facebook.People.TYPE_FRIEND);

		// An empty table means nothing has been fetched yet, so the loading stub is inflated and a
		// fetch starts.
		if (myCursor.moveToFirst()) {
			listLoading = null;
		} else {
			ViewStub stub = (ViewStub) findViewById(R.id.stub_loading);
			listLoading = stub.inflate();
			getPeople();
		}

		// On a fresh launch with no action, the action becomes GET_UPDATES, so a recreation
		// fetches once and then clears it. Launching with GET_UPDATES fetches now; if the table
		// was empty, this second getPeople call is ignored because isLoadingPeople is already set.
		// SAVED_INSTANCE marks a recreation that owes no fetch.
		String myAction = intent.getAction();
		if (myAction == null) {
			Utils.printLogInfo(TAG, "getAction() == null");
			intent.setAction(ACTION_GET_UPDATES);
		} else if (myAction.equals(ACTION_GET_UPDATES)) {
			intent.setAction(null);
			getPeople();
		} else if (myAction.equals(ACTION_SAVED_INSTANCE)) {
			intent.setAction(null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// If the list is still empty on start, the loading view is shown and a fetch begins.
		// Otherwise the cursor is moved back to the position that moveToFirst disturbed.
		if ((myCursor != null) && (!myCursor.isClosed())) {
			int pos = myCursor.getPosition();
			if (!myCursor.moveToFirst()) {
				listLoading = findViewById(R.id.list_loading);
				if (listLoading == null) {
					ViewStub stub = (ViewStub) findViewById(R.id.stub_loading);
					listLoading = stub.inflate();
				}
				listLoading.setVisibility(View.VISIBLE);
				getPeople();
			} else {
				myCursor.moveToPosition(pos);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-enables the overlay for friend lists, since onPause turned it off.
		if (peopleType == DB.Facebook.People.TYPE_FRIEND) {
			mReady = true;
		}

		isPaused = false;

		// Brings the titlebar spinner in line with any fetch that finished or is still running
		// while paused.
		if (isLoadingPeople) {
			showLoading();
		} else {
			hideLoading();
		}

		if (savedPos >= 0) {
			getListView().setSelectionFromTop(savedPos, savedY);
			if ((myCursor != null) && (!myCursor.isClosed())) {
				myCursor.moveToPosition(savedPos);
			}
			savedPos = -1;
			savedY = -1;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		ListView listView = getListView();
		// Records the adapter position and pixel offset of the first visible row, which onResume
		// feeds to setSelectionFromTop.
		savedPos = listView.getFirstVisiblePosition();
		View firstVisible = listView.getChildAt(0);
		savedY = (firstVisible != null ? firstVisible.getTop() : 0);

		outState.putInt(BUNDLE_KEY_CURRENT_PAGE, crtPage);
		outState.putBoolean(BUNDLE_KEY_IS_LIKED, isLiked);

		String myAction = getIntent().getAction();
		// A null action is saved as SAVED_INSTANCE so the recreated activity clears it without
		// fetching again.
		if (myAction == null) {
			outState.putString(BUNDLE_KEY_ACTION, ACTION_SAVED_INSTANCE);
		} else {
			outState.putString(BUNDLE_KEY_ACTION, myAction);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		// Pending error state is dropped, so a showError that runs after the pause neither opens a
		// dialog nor shows a toast.
		dialogId = -1;
		errorMsg = "";
		super.onPause();
		removeWindow();
		mReady = false;

		isPaused = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (peopleType == DB.Facebook.People.TYPE_FRIEND) {
			// The overlay is removed only if it is still attached to a window, which a non-null
			// window token indicates.
			if ((mDialogText != null) && (mDialogText.getWindowToken() != null)) {
				mWindowManager.removeView(mDialogText);
			}
		}
		mReady = false;

		mDestroyed = true;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (mReady) {
			// The shared cursor is moved to the top visible row to read its name; other handlers
			// reposition it before each of their own reads.
			if (myCursor.moveToPosition(firstVisibleItem)) {
				char firstLetter = 'A';
				String fullName = myCursor.getString(myCursor.getColumnIndex("full_name"));
				if (!TextUtils.isEmpty(fullName)) {
					firstLetter = fullName.charAt(0);
				}

				// The overlay becomes visible only on a letter change, but its text is refreshed
				// on every scroll event.
				if (!mShowing && firstLetter != mPrevLetter) {
					mShowing = true;
					mDialogText.setVisibility(View.VISIBLE);
				}
				mDialogText.setText(Character.toString(firstLetter));

				// Restarts the 1.5-second hide timer, so the letter stays visible while scrolling
				// continues.
				mHandler.removeCallbacks(mRemoveWindow);
				mHandler.postDelayed(mRemoveWindow, 1500);
				mPrevLetter = firstLetter;
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		myCursor.moveToPosition(position);
		// A preference chooses what a tap opens, the profile by default and otherwise the person's
		// wall.
		if (sharedPrefs.getString(getString(R.string.open_user_key), "profile").equals("profile")) {
			Intent iProfile = new Intent(this, FacebookProfile.class);
			iProfile.putExtra("com.veldalin.ui.facebook.profile.id",
					myCursor.getString(myCursor.getColumnIndex("_id")));
			iProfile.putExtra("com.veldalin.ui.facebook.profile.category",
					myCursor.getString(myCursor.getColumnIndex("category")));
			startActivity(iProfile);
		} else {
			Intent iWall = new Intent(this, FacebookFeed.class);
			iWall.putExtra("ui.facebook.feed.type", DB.Facebook.Feeds.TYPE_WALL);
			iWall.putExtra("ui.facebook.feed.user_id",
					myCursor.getString(myCursor.getColumnIndex("_id")));
			iWall.putExtra("ui.facebook.feed.user_name",
					myCursor.getString(myCursor.getColumnIndex("full_name")));
			startActivity(iWall);
		}
	}

	/**
	 * Each step of the scroll-to-top runs through scrollUp and then calls back here until the
	 * first visible position reaches 0.
	 */
	private void callMe() {
		if (getListView().getFirstVisiblePosition() > 0) {
			getListView().getHandler().post(scrollUp);
		}
	}

	private final Runnable scrollUp = new Runnable() {
		public void run() {
			int firstPos = getListView().getFirstVisiblePosition();
			// Each step moves back a quarter of the current position, so 40 goes to 30, then 23,
			// then 18, and so on. When the position is below 4 the shift gives 0 and the list
			// jumps straight to the top.
			int skipCount = (firstPos >> 2);  // scroll pos/4 elements
			getListView().setSelection(skipCount < 1 ? 0 : firstPos - skipCount);

			callMe();
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Points the shared cursor at the long-pressed row so the header and later item actions
		// read that person.
		myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

		menu.setHeaderTitle(myCursor.getString(
				myCursor.getColumnIndex("full_name")));

		getMenuInflater().inflate(R.menu.context_facebook_people, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
			case R.id.context_profile:
				Intent iProfile = new Intent(this, FacebookProfile.class);
				iProfile.putExtra("com.veldalin.ui.facebook.profile.id",
						myCursor.getString(myCursor.getColumnIndex("_id")));
				iProfile.putExtra("com.veldalin.ui.facebook.profile.category",
						myCursor.getString(myCursor.getColumnIndex("category")));
				startActivity(iProfile);
				break;

			case R.id.context_view_wall:
				Intent iWall = new Intent(this, FacebookFeed.class);
				iWall.putExtra("ui.facebook.feed.type", DB.Facebook.Feeds.TYPE_WALL);
				iWall.putExtra("ui.facebook.feed.user_id",
						myCursor.getString(myCursor.getColumnIndex("_id")));
				iWall.putExtra("ui.facebook.feed.user_name",
						myCursor.getString(myCursor.getColumnIndex("full_name")));
				startActivity(iWall);
				break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu exists only when a parent activity hosts this one, and the feed menu's mute
		// item is hidden; onPrepareOptionsMenu suppresses the menu when running standalone.
		if (getParent() != null) {
			getMenuInflater().inflate(R.menu.options_facebook_feed, menu);
			menu.findItem(R.id.opt_mute).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return getParent() != null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.opt_accounts:
				// Returns to the account screen, clearing the activities above it, and finishes
				// this list.
				Intent iAccounts = new Intent(this, Welcome.class);
				iAccounts.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				iAccounts.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				iAccounts.setAction("com.veldalin.ui.welcome.show");
				startActivity(iAccounts);
				finish();
				break;

			case R.id.opt_settings:
				Intent iSettings = new Intent(this, Settings.class);
				startActivity(iSettings);
				break;

			case R.id.opt_profile:
				Intent iProfile = new Intent(this, FacebookProfile.class);
				try {
					iProfile.putExtra("com.veldalin.ui.facebook.profile.id",
							AccountManager.getFacebookID(AccountManager.getCurrentAccountId()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(iProfile);
				break;
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(FacebookPeople.this);
		switch (id) {
			// The unauthorized and SQLite dialogs finish the activity on OK, while the two
			// connection dialogs only dismiss.
			case DIALOG_UNAUTHORIZED:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.facebook_unauthorized_title);
				builder.setMessage(R.string.facebook_unauthorized_message);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				break;

			case DIALOG_CONNECTION_UNAVAILABLE_ERROR:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.error_title);
				builder.setMessage(R.string.error_connection_unavailable);
				builder.setPositiveButton(R.string.button_ok, null);
				break;

			case DIALOG_CONNECTION_ERROR:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.error_title);
				builder.setMessage(R.string.error_connection);
				builder.setPositiveButton(R.string.button_ok, null);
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
				// The message is cleared once it is built into the dialog, so showError does not
				// also show it as a toast later.
				errorMsg = "";
				break;

			// An unknown id yields a null dialog and leaves dialogId untouched.
			default:
				return dialog;
		}

		dialogId = -1;
		dialog = builder.create();

		return dialog;
	}

	@Override
	public boolean onSearchRequested() {
		return false; // no need to search
	}

	private void createAdapter() {
		String where;
		if (peopleType == DB.Facebook.People.TYPE_PAGE) {
			where = "owner_id = ? AND relationship_type IN (?, ?)";
		} else {
			where = "owner_id = ? AND relationship_type = ?";
		}
		String[] args;
		if (peopleType == DB.Facebook.People.TYPE_PAGE) {
			args = new String[] {myId, String.valueOf(DB.Facebook.People.TYPE_MY_PAGE),
					String.valueOf(DB.Facebook.People.TYPE_PAGE)};
		} else {
			args = new String[] {myId, String.valueOf(peopleType)};
		}

		// The adapter receives the same URI, projection, selection, arguments and order as the
		// query in onCreate, so its queries cover the same rows as myCursor.
		PagedCursorAdapter peopleAdapter = new PagedCursorAdapter(
				this,
				new int[] {R.layout.people_item},
				myCursor,
				new String[] {"avatar_url",
						"full_name",
						"category"},
				new int[] {R.id.preview, R.id.name, R.id.screen_name},
				getIntent().getData(),
				USERS_PROJECTION,
				where,
				args,
				(peopleType == DB.Facebook.People.TYPE_LIKER ? "saved" : "full_name") +
				" ASC LIMIT 0," + (crtPage * PER_PAGE_FINAL),
				null
		);

		// Avatar display follows a preference that defaults to on.
		boolean showAvatars =
			sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
		BinderPeople userBinder = new BinderPeople(this, showAvatars, false);
		peopleAdapter.setViewBinder(userBinder);
		setListAdapter(peopleAdapter);
	}

	private void initUI() {
		aniRotate = Utils.createAniRotate();

		// Standalone, the activity wires up its own titlebar. Hosted inside a parent, it hides
		// that titlebar and borrows the parent's loading and refresh views, so showLoading and
		// hideLoading then change the parent's titlebar.
		if (getParent() == null) {
			loadingBar = findViewById(R.id.titlebar_loading);
			icRefresh = findViewById(R.id.titlebar_refresh);

			findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent iHome = new Intent(FacebookPeople.this, Space.class);
					iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(iHome);
				}
			});

			TextView tvTitle = (TextView) findViewById(R.id.titlebar_spring);
			switch (peopleType) {
				case 1:
					tvTitle.setText(R.string.facebook_friends_title);
					break;

				case 2:
				case 3:
					tvTitle.setText(R.string.facebook_pages_title);
					break;
			}
			// Tapping the title scrolls the list back to the top in shrinking steps.
			tvTitle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					callMe();
				}
			});

			icRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getPeople();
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
			findViewById(R.id.people_titlebar).setVisibility(View.GONE);
			loadingBar = getParent().findViewById(R.id.titlebar_loading);
			icRefresh = getParent().findViewById(R.id.titlebar_refresh);
		}

		// The overlay is inflated without a parent because it is added straight to the window
		// manager, not to this layout.
		mDialogText = (TextView) getLayoutInflater().inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);

		if (peopleType == DB.Facebook.People.TYPE_FRIEND) {
			// For friend lists, adding the overlay is posted to the handler, so it runs after the
			// current message finishes. It is not touchable or focusable, so touches go through to
			// the list.
			mHandler.post(new Runnable() {
				public void run() {
					mReady = true;
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_APPLICATION,
							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);
					mWindowManager.addView(mDialogText, lp);
				}
			});
		}
	}

	private final Runnable showPeople = new Runnable() {
		public void run() {
			// Runs through INSTANCE, so once onDestroy has run, a late result from the fetch
			// thread does nothing.
			final FacebookPeople INSTANCE = mDestroyed ? null : FacebookPeople.this;
			if (INSTANCE != null) {
				ListView listView = INSTANCE.getListView();
				if (INSTANCE.listLoading != null) {
					INSTANCE.listLoading.setVisibility(View.GONE);
				}

				PagedCursorAdapter cursorAdapter =
						(PagedCursorAdapter) INSTANCE.getListAdapter();
				// Swaps the managed cursor for the adapter's current one and re-queries it to pick
				// up the rows the fetch wrote.
				if (INSTANCE.myCursor != null) {
					INSTANCE.stopManagingCursor(INSTANCE.myCursor);
				}
				INSTANCE.myCursor = cursorAdapter.getCursor();
				INSTANCE.startManagingCursor(INSTANCE.myCursor);
				INSTANCE.myCursor.requery();

				// The titlebar is left alone while paused, and onResume fixes it from
				// isLoadingPeople.
				if (!INSTANCE.isPaused) {
					INSTANCE.hideLoading();
				}
				if (!listView.hasFocus()) {
					listView.requestFocus();
				}

				// Clearing the flag lets the next getPeople call start a new fetch.
				INSTANCE.isLoadingPeople = false;
			}
		}
	};

	private final Runnable showError = new Runnable() {
		public void run() {
			final FacebookPeople INSTANCE = mDestroyed ? null : FacebookPeople.this;
			if ((INSTANCE != null) && (INSTANCE.getWindow() != null)) {
				if (INSTANCE.isLoadingPeople) {
					if (INSTANCE.listLoading != null) {
						INSTANCE.listLoading.setVisibility(View.GONE);
					}
					INSTANCE.isLoadingPeople = false;
				}

				if (!INSTANCE.isPaused) {
					INSTANCE.hideLoading();
				}
				// A set dialogId opens that dialog; otherwise a non-empty errorMsg appears as a
				// long toast, and with neither set nothing is shown.
				if (dialogId >= 0) {
					INSTANCE.showDialog(dialogId);
				} else {
					if (!TextUtils.isEmpty(errorMsg)) {
						Toast.makeText(
								getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};

	public void getPeople() {
		// Only one fetch runs at a time; a call during a fetch does nothing, and showPeople or
		// showError clears the flag.
		if (!isLoadingPeople) {
			isLoadingPeople = true;

			showLoading();

			final String accountId = AccountManager.getCurrentAccountId();
			Thread t = new Thread() {
				public void run() {
					try {
						// Fetches PER_PAGE_FINAL rows from offset 0 for the list owner and type;
						// the rows reach the screen through showPeople's re-query.
						srvManager.getPeople(
								accountId,
								peopleType,
								myId,
								PER_PAGE_FINAL,
								0,
								false);
					} catch (ConnectionException e) {
						switch (e.getStatusCode()) {
							// Status 400 opens the unauthorized dialog, which finishes the
							// activity, while any other status shows the exception's text resource
							// as a toast.
							case 400:
								dialogId = DIALOG_UNAUTHORIZED;
								break;

							default:
								errorMsg = getString(e.getTextId());
								break;
						}

						// The return keeps showPeople from also being posted after an error.
						runOnUiThread(showError);
						return;
					}

					runOnUiThread(showPeople);
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	/**
	 * Swaps the refresh icon for the spinning loading bar; both views may belong to the parent
	 * activity, as set in initUI.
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

	/**
	 * Posted with a delay from onScroll to hide the overlay once scrolling stops.
	 */
	private final class RemoveWindow implements Runnable {
		public void run() {
			removeWindow();
		}
	}

	/**
	 * Only hides the letter; the view stays attached to the window until onDestroy removes it.
	 */
	private void removeWindow() {
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
