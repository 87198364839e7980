/*
 * Shows the Twitter lists an owner subscribes to or is a member of, read from the local content
 * provider and paged 20 rows at a time. Network calls (fetch, fetch more, delete) run on
 * background threads and then post one of the Runnable fields to the UI thread, which reaches the
 * activity through the static INSTANCE. The flags isLoadingLists, isLoadingMoreLists and
 * isDeleting block duplicate requests and decide whether the title bar shows the spinner. Paging
 * first widens the LIMIT over stored rows; once a widened query returns no new rows it switches to
 * the server (loadedStored), and when that also yields nothing it sets loadedEverything and
 * removes the footer.
 */
package com.veldalin.ui.twitter;

import java.net.HttpURLConnection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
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
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.core.TwitterStreamManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.Space;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.ui.PagedCursorAdapter;

/**
 * User Lists screen
 * 
 */
public class List extends ListActivity implements AbsListView.OnScrollListener {
	
	/**
	 * Stored under BUNDLE_KEY_ACTION by onSaveInstanceState when the launching intent has no
	 * action.
	 */
	public static final String ACTION_SAVED_INSTANCE = "ui.twitter.list.saved_instance";
	private static final String BUNDLE_KEY_ACTION = "ui.twitter.list.action";
	/**
	 * Lets a recreated activity query as many rows as were already paged in.
	 */
	private static final String BUNDLE_KEY_CURRENT_PAGE = "ui.twitter.list.crtPage";
	
	/**
	 * Intent extras
	 **/
	public static final String EXTRAS_OWNER_ID = "ui.twitter.list.owner_id";
	public static final String EXTRAS_ACCOUNT_ID = "ui.twitter.list.account_id";
	/**
	 * SUBSCRIBED_TO or MEMBER_OF; any other value makes getLists send no server request.
	 */
	public static final String EXTRAS_TYPE = "ui.twitter.list.type";
	
	/**
	 * Page size; the query limit is crtPage * 20, so page 3 gives LIMIT 0,60.
	 */
	private static final int PER_PAGE_FINAL = 20;

	// Dialogs constants
	private static final int DIALOG_UNAUTHORIZED = 0;
	private static final int DIALOG_SQLITE_ERROR = 1;
	/**
	 * -1 means no dialog; showError opens the dialog with this id when it is 0 or more, otherwise
	 * it toasts errorMsg.
	 */
	private int dialogId = -1;
	
	/**
	 * Shared by the first query and by the adapter's later requeries, so column lookups by name
	 * work on either cursor.
	 */
	private static final String[] LIST_PROJECTION = new String[] { "_id", "list_id", "list_full_name",
			"list_description", "list_mode", "is_followed", "list_type", "creator_id",
			"avatar_url" };
	
	/**
	 * Worker threads post Runnables that act on this static, so results reach the instance current
	 * at that moment, even one recreated after a rotation; onDestroy clears it only if it still
	 * points here.
	 */
	private static List INSTANCE = null;
	
	// Cursor over the stored lists
	private Cursor myCursor;
	/**
	 * Written by worker threads and read on the UI thread by showError and onCreateDialog.
	 */
	private String errorMsg = "";
	
	private String accountId;
	private int listType = DB.Twitter.Lists.SUBSCRIBED_TO;
	private TwitterServiceManager srvManager;
	/**
	 * Twitter id used both as the owner_id filter and as the owner in server requests.
	 */
	private long myId;
	private int crtPage = 1;
	private boolean isLoadingLists = false;
	private boolean isLoadingMoreLists = false;
	/**
	 * Set once the server also returns nothing new; paging stops for good.
	 */
	private boolean loadedEverything = false;
	/**
	 * False while paging only widens the query over stored rows; true once stored rows ran out and
	 * paging asks the server.
	 */
	private boolean loadedStored = false;
	private boolean isDeleting = false;
	private boolean isPaused = false;
	/**
	 * Set in onSaveInstanceState and applied once in onResume, then reset to -1.
	 */
	private int savedPos = -1;
	private int savedY = -1;
	
	// Interface elements
	private View loadingBar;
	private View icRefresh;
	private View footerView;
	private View listLoading;
	private Animation aniRotate;
	// Number of lists shown before loading more
	private int countAll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		Utils.enableDump(this.getApplicationContext());
		
		// Set before any request can post a Runnable that reads it.
		INSTANCE = List.this;
		if (AccountManager.getCurrentAccount() == null) {
			AccountManager.loadCurrentAccount(this.getApplicationContext());
		}
		
		// Retrieve type of Lists to view
		Intent intent = getIntent();
		if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
			accountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
		} else {
			accountId = AccountManager.getCurrentAccountId();
		}
		
		if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_CURRENT_PAGE)) {
			crtPage = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_PAGE);
		}
		
		if (intent.hasExtra(EXTRAS_TYPE)) {
			listType = intent.getIntExtra(EXTRAS_TYPE, DB.Twitter.Lists.SUBSCRIBED_TO);
		} else {
			listType = DB.Twitter.Lists.SUBSCRIBED_TO;
		}
		
		// Without an owner extra, the account's own Twitter id is used.
		if (intent.hasExtra(EXTRAS_OWNER_ID)) {
			myId = intent.getLongExtra(EXTRAS_OWNER_ID, AccountManager.getTwitterID(accountId));
		} else {
			myId = AccountManager.getTwitterID(accountId);
		}

		// The list type is appended to the Uri as an id; createAdapter reuses this Uri for its
		// requeries.
		if (intent.getData() == null) {
			intent.setData(ContentUris.withAppendedId(DB.Twitter.Lists.URI, listType));
		}
		
		srvManager = TwitterServiceManager.getInstance();
		// The layout must be set before initUI looks up title bar views.
		setContentView(R.layout.timeline);
		initUI();
		
		ListView listView = getListView();
		listView.setItemsCanFocus(true);
		listView.setOnScrollListener(this);
		listView.setOnCreateContextMenuListener(this);
		
		try {
			// The limit covers every page seen so far, so a restored crtPage of 2 returns up to 40
			// rows.
			myCursor = DbProvider.contentResolver.query(intent.getData(), LIST_PROJECTION, "account_id = ? AND owner_id = ?",
					new String[] { accountId, String.valueOf(myId) }, "lists._id ASC LIMIT 0," + crtPage * PER_PAGE_FINAL);
			startManagingCursor(myCursor);
		} catch (SQLiteException e) {
			errorMsg = e.getMessage();
			dialogId = DIALOG_SQLITE_ERROR;
			runOnUiThread(showError);
			return;
		}
		
		createAdapter();
		
		// If the query doesn't return anything, perform a request
		if (myCursor.moveToFirst()) {
			listLoading = null;
			if (!loadedEverything) {
				footerView.setVisibility(View.VISIBLE);
			}
		} else {
			ViewStub stub = (ViewStub) findViewById(R.id.stub_loading);
			listLoading = stub.inflate();
			getLists();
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

		// Threads keep running while paused, so the indicator is rebuilt from the flags on return.
		if (isLoadingLists || isLoadingMoreLists || isDeleting) {
			showLoading();
		} else {
			hideLoading();
		}
		
		// Restores the scroll position captured in onSaveInstanceState once, then clears it.
		if (savedPos >= 0) {
			getListView().setSelectionFromTop(savedPos, savedY);
			if (myCursor != null && !myCursor.isClosed()) {
				myCursor.moveToPosition(savedPos - 1);
			}
			savedPos = -1;
			savedY = -1;
		}
		isPaused = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		ListView listView = getListView();
		// Saves the first visible row and its pixel offset; the offset is 0 when the list has no
		// children.
		savedPos = listView.getFirstVisiblePosition();
		View firstVisible = listView.getChildAt(0);
		savedY = (firstVisible != null) ? firstVisible.getTop() : 0;
		
		outState.putInt(BUNDLE_KEY_CURRENT_PAGE, crtPage);

		// The intent action, or ACTION_SAVED_INSTANCE when there is none, goes into the saved
		// state.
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
		isPaused = true;
		// Drops any error set before pausing so it is not shown later.
		dialogId = -1;
		errorMsg = "";
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (INSTANCE == this) {
			INSTANCE = null;
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		Intent i = new Intent(this, SearchSpace.class);
		this.startActivity(i);
		return true;
	}
	
	public void onScroll(AbsListView view, int first, int count, int total) {
		// When the end of the list is near and the footer is showing, load more
		if (count > 0 && (first + count + 5 >= total) && footerView.getVisibility() == View.VISIBLE && getListView().getEmptyView().getVisibility() != View.VISIBLE ) {
			getMoreLists();
		}
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The footer follows the rows, so a row's list position equals its cursor position.
		myCursor.moveToPosition(position);
		Intent intent = new Intent(this, ListTimeline.class);
		intent.putExtra("ui.twitter.listtimeline.list_id", myCursor.getLong(myCursor.getColumnIndex("list_id")));
		intent.putExtra("ui.twitter.listtimeline.creator_id", myCursor.getLong(myCursor.getColumnIndex("creator_id")));
		intent.putExtra("ui.twitter.listtimeline.account_id", this.accountId);
		
		intent.putExtra("ui.twitter.listtimeline.full_name", myCursor.getString(myCursor.getColumnIndex("list_full_name")));
		// list_mode 0 or below is passed as private; is_followed above 0 as followed.
		intent.putExtra("ui.twitter.listtimeline.is_private", myCursor.getInt(myCursor.getColumnIndex("list_mode")) <= 0);
		intent.putExtra("ui.twitter.listtimeline.is_followed", myCursor.getInt(myCursor.getColumnIndex("is_followed")) > 0);
		this.startActivity(intent);
	}
	
	private void callMe() {
		// Stops once the first visible row is 0 or 1; scrollUp calls back here, so the steps
		// repeat until then.
		if (getListView().getFirstVisiblePosition() > 1) {
			getListView().getHandler().post(scrollUp);			
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		
		menu.setHeaderTitle(myCursor.getString(myCursor.getColumnIndex("list_full_name")));
		
		// Compares with the account's own id, not myId, so the owner menu appears only for lists
		// this account created.
		if (myCursor.getLong(myCursor.getColumnIndex("creator_id")) == AccountManager.getTwitterID(this.accountId)) {
			getMenuInflater().inflate(R.menu.context_list_own, menu);
		} else {
			getMenuInflater().inflate(R.menu.context_list, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
			case R.id.context_view_list: {
				Intent intent = new Intent(this, ListTimeline.class);
				intent.putExtra("ui.twitter.listtimeline.list_id", myCursor.getLong(myCursor.getColumnIndex("list_id")));
				intent.putExtra("ui.twitter.listtimeline.creator_id", myCursor.getLong(myCursor.getColumnIndex("creator_id")));

				intent.putExtra("ui.twitter.listtimeline.full_name", myCursor.getString(myCursor.getColumnIndex("list_full_name")));
				intent.putExtra("ui.twitter.listtimeline.is_private", myCursor.getInt(myCursor.getColumnIndex("list_mode")) <= 0);
				intent.putExtra("ui.twitter.listtimeline.is_followed", myCursor.getInt(myCursor.getColumnIndex("is_followed")) > 0);
				
				intent.putExtra("ui.twitter.listtimeline.account_id", accountId);
				this.startActivity(intent);
				break;
			}
			case R.id.context_delete: {
				// Read now, since the cursor may be moved by other menus or scrolling before OK is
				// pressed.
				final long listId = myCursor.getLong(myCursor.getColumnIndex("list_id"));
				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this).setTitle(R.string.context_delete)
					.setMessage(R.string.delete_list_ask);
				deleteDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteList(listId);
					}
				});
				deleteDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				deleteDialog.show();
				break;
			}
		}
		
		// The superclass result is returned even for handled items.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		switch (id) {
			// Both dialogs finish the activity when OK is pressed.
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
			case DIALOG_SQLITE_ERROR:
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(R.string.error_title);
				dialog.setMessage(errorMsg);
				dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				// The message has been copied into the builder, so the field is cleared for the
				// next error.
				errorMsg = "";
				break;
			default:
				return null;
		}
		// The pending dialog has been handled; showError will not open it again.
		dialogId = -1;
		return dialog.create();
	}
	
	private void createAdapter() {
		// The adapter gets the same Uri, projection, selection and order, without the limit, so
		// runQuery in showMoreLists can add a new LIMIT clause.
		PagedCursorAdapter listAdapter = new PagedCursorAdapter(this, new int[] { R.layout.lists_item }, myCursor,
				new String[] { "avatar_url", "list_full_name",
						"list_description" }, new int[] { R.id.preview, R.id.name, R.id.description },
				this.getIntent().getData(), LIST_PROJECTION, "account_id = ? AND owner_id = ?", new String[] {
						String.valueOf(accountId), String.valueOf(myId) }, "lists._id ASC", null);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Avatars are shown unless the user turned them off.
		boolean showAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
		
		BinderList listBinder = new BinderList(this, showAvatars);
		listAdapter.setViewBinder(listBinder);
		setListAdapter(listAdapter);
	}
	
	/**
	 * Sets the touch listeners and visibility for interface elements
	 **/
	private void initUI() {
		aniRotate = Utils.createAniRotate();
		// Standalone, the activity wires its own title bar; inside a parent it hides it and drives
		// the parent's spinner and refresh views.
		if (getParent() == null) {
			findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent iHome = new Intent(List.this, Space.class);
					iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(iHome);
				}
			});
			
			loadingBar = findViewById(R.id.titlebar_loading);
			icRefresh = findViewById(R.id.titlebar_refresh);
			
			TextView tvTitle = ((TextView) findViewById(R.id.titlebar_spring));
			tvTitle.setText(R.string.lists_title);
			tvTitle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					callMe();
				}
			});
			icRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getLists();
				}
			});
			
			findViewById(R.id.titlebar_compose).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Composer.clearAccountSelectorArrays();
					Intent iComposer = new Intent(List.this.getApplication(), Composer.class);
					startActivity(iComposer);
				}
			});

			findViewById(R.id.titlebar_search).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(List.this.getApplication(), SearchSpace.class));
				}
			});
		} else {
			findViewById(R.id.timeline_titlebar).setVisibility(View.GONE);
			loadingBar = getParent().findViewById(R.id.titlebar_loading);
			icRefresh = getParent().findViewById(R.id.titlebar_refresh);
		}
		
		// Added as a non-selectable footer and kept hidden until there are rows to page past.
		footerView = getLayoutInflater().inflate(R.layout.timeline_footer, null);
		footerView.setVisibility(View.GONE);
		getListView().addFooterView(footerView, null, false);
	}
	
	/**
	 * Sends list request to server and then shows them to user
	 **/
	protected void getLists() {
		// Only one full fetch at a time; showLists or showError clears the flag.
		if (!isLoadingLists) {
			isLoadingLists = true;
			showLoading();
			
			Thread t = new Thread() {
				public void run() {
					try {
						switch (listType) {
							case DB.Twitter.Lists.SUBSCRIBED_TO:
								srvManager.getLists(accountId, myId);
								break;
							case DB.Twitter.Lists.MEMBER_OF:
								srvManager.getListsMemberOf(accountId, myId, null);
								break;
							default:
								break;
						}
					} catch (ConnectionException e) {
						// A 401 opens the unauthorized dialog, which finishes the activity; other
						// codes become a toast message.
						switch (e.getStatusCode()) {
							case HttpURLConnection.HTTP_UNAUTHORIZED:
								dialogId = DIALOG_UNAUTHORIZED;
								break;
							default:
								errorMsg = getString(e.getTextId());
						}
						runOnUiThread(showError);
						return;
					}
					runOnUiThread(showLists);
				}
			};
			
			// Low priority keeps the network thread from competing with the UI thread.
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}
		
	/**
	 * Sends request to server for loading more Lists and shows them
	 **/
	private void getMoreLists() {
		// No-op while a page is loading or after everything is loaded.
		if (!isLoadingMoreLists && !loadedEverything) {
			isLoadingMoreLists = true;
			// Snapshot for showMoreLists to detect whether the widened query added rows.
			countAll = myCursor.getCount();
			showLoading();
			
			// Advanced before the query; showMoreLists undoes this when it switches to the server.
			crtPage++;
			
			Thread t = new Thread() {
				public void run() {
					// Before loadedStored, the thread only posts showMoreLists, which widens the
					// LIMIT over stored rows. After it, only MEMBER_OF makes a request; other
					// types add no rows, so the next check sets loadedEverything.
					if (loadedStored) {
						try {
							switch (listType) {
								case DB.Twitter.Lists.MEMBER_OF: {
									String nextCursor = TwitterStreamManager.lists_memberof_cursors.get(myId);
									// A missing or "0" cursor means the server has nothing more
									if (nextCursor != null && !nextCursor.equals("0")) {
										srvManager.getListsMemberOf(accountId, myId, nextCursor);
									}
									break;
								}
								default:
							}
						} catch (ConnectionException e) {
							errorMsg = getString(e.getTextId());
							runOnUiThread(showError);
							return;
						}
					}
					runOnUiThread(showMoreLists);
				}
			};
			
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}
	
	private void deleteList(final long listId) {
		// Ignores a second delete while one is running. toastDelete, or a failed request, clears the flag.
		if (!isDeleting) {
			isDeleting = true;
			showLoading();

			new Thread() {
				public void run() {
					try {
						srvManager.deleteList(accountId, listId);
					} catch (ConnectionException e) {
						isDeleting = false;
						errorMsg = getString(e.getTextId());
						runOnUiThread(showError);
						return;
					}
					// Shows the toast and clears isDeleting on the UI thread.
					runOnUiThread(toastDelete);
				}
			}.start();
		}
	}

	/**
	 * Shows that we're performing a request
	 **/
	private void showLoading() {
		// Swaps the refresh icon for the rotating spinner; hideLoading reverses it.
		icRefresh.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		loadingBar.startAnimation(aniRotate);
	}

	/**
	 * Hides the loading UI
	 **/
	private void hideLoading() {
		icRefresh.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		loadingBar.clearAnimation();
	}
	
	/**
	 * Scrolls the list towards the top in steps
	 **/
	private final Runnable scrollUp = new Runnable() {
		public void run() {
			int currentPosition = getListView().getFirstVisiblePosition();
			// Moves up a quarter of the position each step: 40 goes to 30, then 23, 18, 14; below
			// 4 the jump is 0 and it goes straight to row 0.
			int jump = currentPosition >> 2;
			getListView().setSelection(jump < 1 ? 0 : currentPosition - jump);
			callMe();
		}
	};
	
	/**
	 * Shows the lists once they are loaded from the server
	 **/
	private final Runnable showLists = new Runnable() {
		public void run() {
			if (INSTANCE == null) {
				return;
			}
			
			// Goes through INSTANCE because this Runnable may belong to an activity destroyed
			// since the request began.
			ListView listView = INSTANCE.getListView();
			if (INSTANCE.listLoading != null) {
				INSTANCE.listLoading.setVisibility(View.GONE);
			}
			PagedCursorAdapter cursorAdapter = (PagedCursorAdapter) INSTANCE.getListAdapter();
			
			if (INSTANCE.myCursor != null) {
				INSTANCE.stopManagingCursor(INSTANCE.myCursor);
			}
			
			// Takes the adapter's cursor and requeries it so rows saved by the request appear.
			INSTANCE.myCursor = cursorAdapter.getCursor();
			INSTANCE.startManagingCursor(INSTANCE.myCursor);
			INSTANCE.myCursor.requery();
			INSTANCE.hideLoading();
			if (!INSTANCE.loadedEverything) {
				INSTANCE.footerView.setVisibility(View.VISIBLE);
			}
			
			// Once we got the first list, set the focus to ListView
			if (!listView.hasFocus()) {
				listView.requestFocus();
			}
			
			// Cleared last so getLists cannot start again before the list is refreshed.
			INSTANCE.isLoadingLists = false;
		}
	};
	
	/**
	 * Fill adapter with others stored lists
	 **/
	private final Runnable showMoreLists = new Runnable() {
		public void run() {
			if (INSTANCE == null) {
				return;
			}
			PagedCursorAdapter cursorAdapter = (PagedCursorAdapter) INSTANCE.getListAdapter();
			
			if (INSTANCE.myCursor != null) {
				INSTANCE.stopManagingCursor(INSTANCE.myCursor);
			}
			// Requery with new limit
			INSTANCE.myCursor = cursorAdapter.runQuery("LIMIT 0," + (INSTANCE.crtPage * PER_PAGE_FINAL));
			INSTANCE.startManagingCursor(INSTANCE.myCursor);
			cursorAdapter.changeCursor(INSTANCE.myCursor);

			// No new rows: with countAll 40 and crtPage 3 still giving 40, the first time flips to
			// the server, steps crtPage back to 2 and retries, and getMoreLists raises it to 3
			// again. A second miss ends paging.
			if (INSTANCE.myCursor.getCount() == INSTANCE.countAll) {
				if (!INSTANCE.loadedStored) {
					// No more stored Lists, so request more from the server
					INSTANCE.loadedStored = true;
					// Must be cleared first, or getMoreLists' guard would skip the retry.
					INSTANCE.isLoadingMoreLists = false;
					INSTANCE.crtPage--;
					INSTANCE.getMoreLists();
					return;
				} else {
					INSTANCE.loadedEverything = true;
					// Removing the footer stops onScroll from asking for more.
					INSTANCE.getListView().removeFooterView(INSTANCE.footerView);
				}
			}
			
			INSTANCE.hideLoading();

			INSTANCE.isLoadingMoreLists = false;
		}
	};
	
	private final Runnable toastDelete = new Runnable() {
		public void run() {
			Toast.makeText(List.this.getApplicationContext(), R.string.deleted_list, Toast.LENGTH_LONG).show();
			// The spinner is hidden only if visible; onResume rebuilds it from the flags anyway.
			if (INSTANCE != null) {
				if (!INSTANCE.isPaused) {
					INSTANCE.hideLoading();
				}
				INSTANCE.isDeleting = false;
			}
		}
	};
	
	/**
	 * Shows an error dialog or a toast explaining what happened
	 **/
	private final Runnable showError = new Runnable() {
		public void run() {
			// Nothing to show into without a live activity window.
			if (INSTANCE == null || INSTANCE.getWindow() == null) {
				return;
			}
			
			// Resets whichever load failed so it can be tried again.
			if (INSTANCE.isLoadingLists) {
				if (INSTANCE.listLoading != null) {
					INSTANCE.listLoading.setVisibility(View.GONE);
				}
				INSTANCE.isLoadingLists = false;
			}
			if (INSTANCE.isLoadingMoreLists) {
				INSTANCE.isLoadingMoreLists = false;
			}
			INSTANCE.hideLoading();
			// A dialog takes precedence over a toast; with neither set, only the spinner is
			// hidden.
			if (dialogId >= 0) {
				INSTANCE.showDialog(dialogId);
			} else if (!TextUtils.isEmpty(errorMsg)) {
				Toast.makeText(List.this.getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	public void onBackPressed() {
		// Always finishes this activity on Back.
		finish();
	}
}
