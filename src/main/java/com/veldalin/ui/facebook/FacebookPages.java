/*
 * Shows the Facebook pages tied to one user id, read from a local content provider in two
 * name-sorted sections: the user's own pages and liked pages, each under its own header row in a
 * MergeAdapter. onCreate reads the type, id and action from the intent (or the saved bundle) and
 * builds the adapter. If the liked section is empty, or the action asks for it, getPages downloads
 * from the service manager on a low-priority background thread. That thread then posts showPages
 * or showError back to the UI thread. Those runnables reach the activity through the static
 * INSTANCE and share isLoadingPages, dialogId and errorMsg with the worker thread.
 */
package com.veldalin.ui.facebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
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
import android.view.LayoutInflater;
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
import com.veldalin.ui.Composer;
import com.veldalin.ui.Settings;
import com.veldalin.ui.Space;
import com.veldalin.ui.Welcome;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.MergeAdapter;
import com.veldalin.util.ui.PagedCursorAdapter;

public class FacebookPages extends ListActivity implements AbsListView.OnScrollListener {

	/**
	 * Intent extras: EXTRAS_TYPE picks the download mode kept in pagesType, EXTRAS_ID overrides
	 * the owner id, and EXTRAS_IS_LIKED is read only when EXTRAS_TYPE is also present.
	 */
	public static final String EXTRAS_TYPE = "ui.facebook.pages.type";
	public static final String EXTRAS_ID = "ui.facebook.pages.user_id";
	public static final String EXTRAS_IS_LIKED = "ui.facebook.pages.is_liked";

	/**
	 * onCreate turns a null action into ACTION_GET_UPDATES without downloading, and clears either
	 * of these actions after handling it. Because onSaveInstanceState stores the current action, a
	 * recreated instance downloads only if ACTION_GET_UPDATES was still pending.
	 */
	public static final String ACTION_GET_UPDATES = "ui.facebook.pages.get_updates";
	public static final String ACTION_SAVED_INSTANCE = "ui.facebook.pages.saved_instance";
	
	private static final String BUNDLE_KEY_CURRENT_PAGE = "ui.facebook.pages.crtPage";
	private static final String BUNDLE_KEY_IS_LIKED = "ui.facebook.pages.isLiked";
	private static final String BUNDLE_KEY_ACTION = "ui.facebook.pages.action";

	/**
	 * Column names used by the item click and context menu handlers to build profile and wall
	 * intents.
	 */
	private static final String[] USERS_PROJECTION = new String[] {
			"_id",
			"full_name",
			"avatar_url",
			"category"};

	/**
	 * Ids passed to showDialog through dialogId, where -1 means no dialog is pending.
	 */
	private static final int DIALOG_UNAUTHORIZED = 0;
	private static final int DIALOG_CONNECTION_UNAVAILABLE_ERROR = 1;
	private static final int DIALOG_CONNECTION_ERROR = 2;
	private static final int DIALOG_SQLITE_ERROR = 3;
	
	private static final String TAG = "FACEBOOK/MY_PAGES";

	/**
	 * Rows per page and the count asked of the server. The query limit is crtPage * 500, so
	 * crtPage 2 gives "LIMIT 0,1000".
	 */
	private static final int PER_PAGE_FINAL = 500;

	private SharedPreferences			sharedPrefs;

	private FacebookServiceManager	srvManager;

	private View							loadingBar;
	private View							icRefresh;
	private Animation						aniRotate;
	private View							listLoading;

	/**
	 * While paused, showPages and showError leave the title-bar indicator alone; onResume then
	 * syncs it with isLoadingPages.
	 */
	private boolean			isPaused		= false;
	/**
	 * Written by the worker thread and createAdapter, read by showError; onPause resets both so a
	 * stale error is not shown after resuming.
	 */
	private int					dialogId	= -1;
	private String				errorMsg	= "";

	private String				myId;
	private int					pagesType	= 3;
	/**
	 * Multiplier for the row limit, restored from the saved bundle so a recreated list keeps the
	 * same number of rows.
	 */
	private int					crtPage		= 1;
	private boolean				isLoadingPages = false;
	
	/**
	 * Scroll position captured in onSaveInstanceState and applied once in onResume; -1 means
	 * nothing to restore.
	 */
	private int					savedPos   	= -1;
	private int					savedY		= -1;
	private boolean			isLiked		= false;

	/**
	 * Static handle used by the showPages and showError runnables; cleared in onDestroy so late
	 * posts do nothing.
	 */
	private static FacebookPages	INSTANCE = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		Utils.enableDump(getApplicationContext());
		INSTANCE = this;
		// Loads the account first so the later getCurrentAccountId calls have an account to read.
		if (AccountManager.getCurrentAccount() == null) {
			AccountManager.loadCurrentAccount(getApplicationContext());
		}
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Intent intent = getIntent();

		isLiked = intent.hasExtra(EXTRAS_TYPE) && intent.getBooleanExtra(EXTRAS_IS_LIKED, false);
		
		// Saved values override the intent. Putting the saved action back into the intent decides,
		// further down, whether this instance downloads.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(BUNDLE_KEY_CURRENT_PAGE)) {
				crtPage = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_PAGE);
			}
			if (savedInstanceState.containsKey(BUNDLE_KEY_IS_LIKED)) {
				isLiked = savedInstanceState.getBoolean(BUNDLE_KEY_IS_LIKED);
			}
			if (savedInstanceState.containsKey(BUNDLE_KEY_ACTION)) {
				intent.setAction(savedInstanceState.getString(BUNDLE_KEY_ACTION));
			}
		}

		if (intent.hasExtra(EXTRAS_TYPE)) {
			pagesType = intent.getIntExtra(EXTRAS_TYPE, 3);
		} else {
			pagesType = 3;
		}
		// Without an explicit id, the current account's Facebook id is used; if that lookup
		// throws, the error is printed and myId stays unset.
		if (intent.hasExtra(EXTRAS_ID)) {
			myId = intent.getStringExtra(EXTRAS_ID);
		} else {
			try {
				myId = AccountManager.getFacebookID(AccountManager.getCurrentAccountId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Default data URI for both queries in createAdapter.
		if (intent.getData() == null) {
			intent.setData(DB.Facebook.People.URI);
		}

		// get the service manager
		srvManager = FacebookServiceManager.getInstance();

		setContentView(R.layout.facebook_people);
		
		// Counts the view only on first creation, not on recreation.
		if (savedInstanceState == null) {
			Metrics.getInstance(getApplicationContext()).trackActivityView(FacebookPages.TAG);
		}

		// Must run before createAdapter, because createAdapter can call getPages, whose
		// showLoading uses icRefresh and loadingBar set here.
		initUI();

		ListView listView = getListView();
		listView.setItemsCanFocus(true);
		listView.setOnScrollListener(this);
		listView.setOnCreateContextMenuListener(this);

		// createAdapter may already have started a download. The isLoadingPages guard in getPages
		// keeps the ACTION_GET_UPDATES branch below from starting a second thread.
		createAdapter();
		String myAction = intent.getAction();
		if (myAction == null) {
			Utils.printLogInfo(TAG, "getAction() == null");
			intent.setAction(ACTION_GET_UPDATES);
		} else if (myAction.equals(ACTION_GET_UPDATES)) {
			intent.setAction(null);
			getPages();
		} else if (myAction.equals(ACTION_SAVED_INSTANCE)) {
			intent.setAction(null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		// Syncs the indicator with the current download state, since hideLoading is skipped while
		// paused.
		if (isLoadingPages) {
			showLoading();
		} else {
			hideLoading();
		}
		// Applies the saved scroll once, then resets so later resumes do not jump.
		if (savedPos >= 0) {
			getListView().setSelectionFromTop(savedPos, savedY);
			savedPos = -1;
			savedY = -1;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		ListView listView = getListView();
		savedPos = listView.getFirstVisiblePosition();

		View firstVisible = listView.getChildAt(0);
		// Pixel offset of the first visible row, so the restore lands mid-row and not only at a
		// row boundary; 0 when the list has no children.
		savedY = (firstVisible != null) ? firstVisible.getTop() : 0;

		outState.putInt(BUNDLE_KEY_CURRENT_PAGE, crtPage);
		outState.putBoolean(BUNDLE_KEY_IS_LIKED, isLiked);
		// A null action is stored as ACTION_SAVED_INSTANCE, so the recreated instance neither
		// downloads nor turns the action into ACTION_GET_UPDATES.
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
		INSTANCE = null;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A preference chooses whether a tap opens the profile or the wall; it defaults to
		// "profile".
		String target = sharedPrefs.getString(getString(R.string.open_user_key), "profile");

		// Positions count the two header rows too, so the MergeAdapter resolves the position to
		// the right section's cursor row.
		Cursor c = (Cursor) ((MergeAdapter) getListAdapter()).getItem(position);
		if (target.equals("profile")) {
			Intent iProfile = new Intent(this, FacebookProfile.class);
			iProfile.putExtra("com.veldalin.ui.facebook.profile.id", c.getString(c.getColumnIndex("_id")));
			iProfile.putExtra("com.veldalin.ui.facebook.profile.category", c.getString(c.getColumnIndex("category")));
			startActivity(iProfile);
		} else {
			Intent iWall = new Intent(this, FacebookFeed.class);
			iWall.putExtra("ui.facebook.feed.type", DB.Facebook.Feeds.TYPE_WALL);
			iWall.putExtra("ui.facebook.feed.user_id", c.getString(c.getColumnIndex("_id")));
			iWall.putExtra("ui.facebook.feed.user_name", c.getString(c.getColumnIndex("full_name")));
			startActivity(iWall);
		}
	}

	private final Runnable	scrollUp		= new Runnable() {
														public void run() {
															// Each step jumps back a quarter of the first
															// visible position: from 40 it goes to 30, then 23,
															// then 18. Once the position is below 4, the shift
															// gives 0 and the list jumps to the top.
															int toDecrease = getListView().getFirstVisiblePosition() >> 2;
															getListView().setSelection(toDecrease < 1 ? 0 : getListView().getFirstVisiblePosition() - toDecrease);
															FacebookPages.this.callMe();
														}
													};

	/**
	 * Scrolls the list towards the top step by step until the first item is shown
	 */
	private void callMe() {
		// Reposts scrollUp through the list's handler until position 0 is visible, so each jump is
		// drawn before the next one.
		if (getListView().getFirstVisiblePosition() > 0) {
			getListView().getHandler().post(scrollUp);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		// The header shows the row's full_name, taken from the cursor the adapter returns for that
		// position.
		Cursor c = (Cursor) getListAdapter().getItem(pos);
		menu.setHeaderTitle(c.getString(c.getColumnIndex("full_name")));
		getMenuInflater().inflate(R.menu.context_facebook_people, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = info.position;
		Cursor c = (Cursor) getListAdapter().getItem(pos);

		switch (item.getItemId()) {
			case R.id.context_profile:
				Intent iProfile = new Intent(this, FacebookProfile.class);
				iProfile.putExtra("com.veldalin.ui.facebook.profile.id", c.getString(c.getColumnIndex("_id")));
				iProfile.putExtra("com.veldalin.ui.facebook.profile.category", c.getString(c.getColumnIndex("category")));
				startActivity(iProfile);
				break;
			case R.id.context_view_wall:
				Intent iWall = new Intent(this, FacebookFeed.class);
				iWall.putExtra("ui.facebook.feed.type", DB.Facebook.Feeds.TYPE_WALL);
				iWall.putExtra("ui.facebook.feed.user_id", c.getString(c.getColumnIndex("_id")));
				iWall.putExtra("ui.facebook.feed.user_name", c.getString(c.getColumnIndex("full_name")));
				startActivity(iWall);
				break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is built only when the activity runs inside a parent activity; the mute item of
		// the shared feed menu is hidden.
		if (getParent() != null) {
			getMenuInflater().inflate(R.menu.options_facebook_feed, menu);
			menu.findItem(R.id.opt_mute).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false when standalone keeps the menu from showing at all.
		if (getParent() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.opt_accounts:
				Intent iAccounts = new Intent(this, Welcome.class);
				// Clears the activities above Welcome and closes this one, so the account screen
				// replaces the stack.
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
				// If the id lookup throws, the profile still opens, but without the id extra.
				try {
					iProfile.putExtra("com.veldalin.ui.facebook.profile.id", AccountManager.getFacebookID(AccountManager.getCurrentAccountId()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				startActivity(iProfile);
				break;		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null. Each known case ends by resetting dialogId, so showError will
		// not show it again.
		AlertDialog dialog = null;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		switch (id) {
			case DIALOG_UNAUTHORIZED:
				dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				dialogBuilder.setTitle(R.string.timeline_unauthorized_title);
				dialogBuilder.setMessage(R.string.timeline_lists_unauthorized_message);
				dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						FacebookPages.this.finish();
					}
				});
				break;
			case DIALOG_CONNECTION_UNAVAILABLE_ERROR:
				dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				dialogBuilder.setTitle(R.string.error_title);
				dialogBuilder.setMessage(R.string.error_connection_unavailable);
				dialogBuilder.setPositiveButton(R.string.button_ok, null);
				break;
			case DIALOG_CONNECTION_ERROR:
				dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				dialogBuilder.setTitle(R.string.error_title);
				dialogBuilder.setMessage(R.string.error_connection);
				dialogBuilder.setPositiveButton(R.string.button_ok, null);
				break;
			case DIALOG_SQLITE_ERROR:
				dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				dialogBuilder.setTitle(R.string.error_title);
				dialogBuilder.setMessage(errorMsg);
				dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						FacebookPages.this.finish();
					}
				});
				// Cleared once the message is in the builder, so showError does not also toast the
				// same text.
				errorMsg = "";
				break;
			default:
				return dialog;
		}
		dialogId = -1;
		dialog = dialogBuilder.create();
		return dialog;
	}

	private void createAdapter() {
		MergeAdapter adapter = new MergeAdapter();

		String[] argsMe = new String[] {myId, String.valueOf(DB.Facebook.People.TYPE_MY_PAGE)};
		String[] argsLiked = new String[] {myId, String.valueOf(DB.Facebook.People.TYPE_PAGE)};

		Cursor cMy;
		Cursor cLiked;
		try {
			// The row limit is appended to the sort order, giving "full_name ASC LIMIT 0,n".
			// managedQuery ties each cursor's lifecycle to the activity.
			cMy = managedQuery(getIntent().getData(), USERS_PROJECTION, "owner_id = ? AND relationship_type = ?", argsMe, "full_name ASC LIMIT 0," + crtPage * PER_PAGE_FINAL);
			cLiked = managedQuery(getIntent().getData(), USERS_PROJECTION, "owner_id = ? AND relationship_type = ?", argsLiked, "full_name ASC LIMIT 0," + crtPage * PER_PAGE_FINAL);
		} catch (SQLiteException e) {
			// On a query error, no adapter is set; showError shows the SQLite dialog, whose button
			// finishes the activity.
			errorMsg = e.getMessage();
			dialogId = DIALOG_SQLITE_ERROR;
			runOnUiThread(showError);
			return;
		}

		boolean showAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);

		// --- my
		BinderPeople pagesBinder = new BinderPeople(this, showAvatars, true);
		// Each section adapter receives the same URI, projection, selection, arguments and order
		// as its initial query.
		PagedCursorAdapter myAdapter = new PagedCursorAdapter(this, new int[] {R.layout.friends_item}, cMy, new String[] {
				"avatar_url", "full_name", "category"}, new int[] {R.id.preview,
				R.id.name, R.id.screen_name}, getIntent().getData(), USERS_PROJECTION,
				"owner_id = ? AND relationship_type = ?", argsMe,
				"full_name ASC LIMIT 0," + crtPage * PER_PAGE_FINAL, null);
		myAdapter.setViewBinder(pagesBinder);

		// --- liked
		PagedCursorAdapter likedAdapter = new PagedCursorAdapter(this, new int[] {R.layout.friends_item}, cLiked, new String[] {
				"avatar_url", "full_name", "category"}, new int[] {R.id.preview,
				R.id.name, R.id.screen_name}, getIntent().getData(), USERS_PROJECTION,
				"owner_id = ? AND relationship_type = ?", argsLiked,
				"full_name ASC LIMIT 0," + crtPage * PER_PAGE_FINAL, null);
		likedAdapter.setViewBinder(pagesBinder);

		LayoutInflater inflater = getLayoutInflater();
		// Row order is: my-pages header, own pages, liked-pages header, liked pages.
		adapter.addView(inflater.inflate(R.layout.facebook_separator_my_pages, null));
		adapter.addAdapter(myAdapter);
		adapter.addView(inflater.inflate(R.layout.facebook_separator_liked_pages, null));
		adapter.addAdapter(likedAdapter);
		setListAdapter(adapter);

		// With no liked rows cached, the loading stub is inflated and a download starts; otherwise
		// listLoading stays null so the runnables skip it.
		if (!cLiked.moveToFirst()) {
			listLoading = ((ViewStub) findViewById(R.id.stub_loading)).inflate();
			getPages();
		} else {
			listLoading = null;
		}
	}

	private void initUI() {
		aniRotate = Utils.createAniRotate();
		
		// Standalone, this layout's title bar is wired up; hosted in a parent, it is hidden and
		// the parent's loading and refresh views are used instead.
		if (getParent() == null) {
			loadingBar = findViewById(R.id.titlebar_loading);
			icRefresh = findViewById(R.id.titlebar_refresh);

			findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent iHome = new Intent(FacebookPages.this, Space.class);
					iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(iHome);
				}
			});
			TextView tvTitle = (TextView) findViewById(R.id.titlebar_spring);
			tvTitle.setText(R.string.facebook_pages_title);
			tvTitle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// Tapping the title scrolls the list to the top in steps.
					callMe();
				}
			});
			icRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getPages();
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
	}
	
	/**
	 * The isLoadingPages flag allows one download at a time; it is cleared only by showPages or
	 * showError. The account id is read here, on the UI thread, before the worker starts.
	 */
	public void getPages() {
		if (!isLoadingPages) {
			isLoadingPages = true;
			showLoading();
			final String accountId = AccountManager.getCurrentAccountId();
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						// Type 2 fetches liked pages, then the user's own pages. Type 3 fetches
						// liked pages only. Any other type fetches nothing and goes straight to
						// showPages.
						switch (pagesType) {
							case 2:
								srvManager.getPeople(accountId, DB.Facebook.People.TYPE_PAGE,
										myId, PER_PAGE_FINAL, 0, true);
								srvManager.getPeople(accountId, DB.Facebook.People.TYPE_MY_PAGE,
										myId, PER_PAGE_FINAL, 0, true);
								break;
							case 3:
								srvManager.getPeople(accountId, DB.Facebook.People.TYPE_PAGE,
										myId, PER_PAGE_FINAL, 0, true);
								break;
						}
					} catch (ConnectionException e) {
						// A 401 shows the unauthorized dialog, which closes the activity. Any
						// other status becomes a toast with the exception's text resource.
						switch (e.getStatusCode()) {
							case 401:
								dialogId = DIALOG_UNAUTHORIZED;
								break;
							default:
								errorMsg = getString(e.getTextId());
								break;
						}
						runOnUiThread(showError);
						// On failure, showPages is skipped, so only showError clears the loading
						// state.
						return;
					}
					runOnUiThread(showPages);
				}
			};
			// Minimum priority keeps the network work from competing with the UI thread.
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}
	
	private void showLoading() {
		// The rotating indicator takes the refresh button's place while a download runs.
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
	 * Runs after a successful download: it hides the loading stub and, unless paused, the
	 * title-bar indicator, returns focus to the list and clears the flag that lets getPages start
	 * again.
	 */
	private final Runnable	showPages	= new Runnable() {
													public void run() {
														if (INSTANCE != null) {
															ListView listView = INSTANCE.getListView();
														
															if (INSTANCE.listLoading != null) {
																INSTANCE.listLoading.setVisibility(View.GONE);
															}
															
															if(!INSTANCE.isPaused) {
																INSTANCE.hideLoading();
															}
															if (!listView.hasFocus()) {
																listView.requestFocus();
															}
															INSTANCE.isLoadingPages = false;
														}
													}
												};

	/**
	 * Ends the loading state and reports the failure. A pending dialog id takes precedence;
	 * otherwise a non-empty errorMsg is shown as a long toast.
	 */
	private final Runnable	showError	= new Runnable() {
													public void run() {
														// Also requires a window, so nothing is shown for an
														// activity that no longer has one.
														if (INSTANCE != null && INSTANCE.getWindow() != null) {
															if (INSTANCE.isLoadingPages) {
																if (INSTANCE.listLoading != null) {
																	INSTANCE.listLoading.setVisibility(View.GONE);
																}
																INSTANCE.isLoadingPages = false;
															}
															if(!INSTANCE.isPaused) {
																INSTANCE.hideLoading();
															}
															
															if (dialogId >= 0) {
																INSTANCE.showDialog(dialogId);
															} else if (!TextUtils.isEmpty(errorMsg)) {
																Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
															}
														}
													}
												};
}
