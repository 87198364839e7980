/*
 * Shows one account's direct messages in a paged list backed by a content-provider cursor. Newer
 * messages are fetched from the server on creation, refresh or an empty list, and older ones when
 * the list is scrolled near its end. Service calls run on low-priority background threads and post
 * showNew, showOlder or showError back to the UI thread. Those runnables reach the activity
 * through the static INSTANCE and clear the isLoadingNew/isLoadingOlder flags that stop a second
 * request of the same kind from starting. Paging older first widens the local query page by page,
 * and switches to server fetches once a wider query returns no extra rows. Display preferences are
 * reread in onStart, which rebinds the adapter when any of them changed.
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
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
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
import android.widget.Toast;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.Settings;
import com.veldalin.ui.Welcome;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.PagedCursorAdapter;

/**
 * Implements OnScrollListener so that scrolling near the bottom of its own list can trigger
 * getOlder.
 */
public class Messages extends ListActivity implements OnScrollListener {
	
	
	/**
	 * When the launching intent lacks this extra, the current account's id is used instead.
	 */
	public static final String  EXTRAS_ACCOUNT_ID = "ui.twitter.messages.account_id";
         
	/**
	 * Default action set in onCreate when none is present; onCreate clears it before calling
	 * getNew, so a later state save records ACTION_SAVED_INSTANCE.
	 */
	public static final String  ACTION_GET_UPDATES = "ui.twitter.messages.get_updates";
    /**
     * Written to the saved bundle when the intent action is null, so a recreated activity gets a
     * non-null action and skips the automatic fetch.
     */
    public static final String  ACTION_SAVED_INSTANCE = "ui.twitter.messages.saved_instance";

    /**
     * Keys under which onSaveInstanceState stores the paging and loading flags that onCreate
     * restores.
     */
    private static final String  BUNDLE_KEY_CURRENT_PAGE = "ui.twitter.messages.crtPage";
    private static final String  BUNDLE_KEY_LOADING_NEW = "ui.twitter.messages.isLoadingNew";
    private static final String  BUNDLE_KEY_LOADING_OLDER = "ui.twitter.messages.isLoadingOlder";
    private static final String  BUNDLE_KEY_LOADED_EVERYTHING = "ui.twitter.messages.loadedEverything";
    private static final String  BUNDLE_KEY_ACTION = "ui.twitter.messages.action";
    
    private static final String TAG = "TWITTER/MESSAGES";
    
    /**
     * Stored text size is a string preference and is parsed with Integer.parseInt wherever it is
     * read.
     */
    private static final String FONT_SIZE_DEFAULT = "14";

    /**
     * Ids passed to showDialog; dialogId stays -1 when no dialog is pending, and showError then
     * falls back to a toast of errorMsg.
     */
    private static final int DIALOG_SQLITE_ERROR = 0;
    private static final int DIALOG_RE_AUTHENTICATE = 1;

    private int dialogId = -1;
    private String errorMsg = "";
    
    /**
     * Bound with accountId as its only argument, both in onCreate and in the adapter built by
     * createAdapter.
     */
    private static final String DM_WHERE = "dm.account_id = ?";
    /**
     * Shared by the first query and by the adapter's later requeries; the click and context
     * handlers read dm_type, sender_id and recipient_id from these columns.
     */
    private static final String[] DM_PROJECTION = {"_id",
                                                     "my_dm_id",
                                                     "sender_id",
                                                     "recipient_id",
                                                     "message",
                                                     "dm_sent",
                                                     "dm_type",
                                                     "screen_name",
                                                     "full_name",
                                                     "avatar_url",
                                                     "protected"};
    
    /**
     * Pages of perPage rows currently shown; every query limits to crtPage * perPage rows, e.g.
     * page 3 gives "LIMIT 0,150".
     */
    private int crtPage = 1;
    /**
     * isLoadingNew and isLoadingOlder guard their fetch methods against overlap; loadedEverything
     * stops paging and drops the footer; loadedStored switches getOlder from widening the local
     * query to asking the server.
     */
    private boolean isLoadingNew = false;
    private boolean isLoadingOlder = false;
    private boolean loadedEverything = false;
    private boolean loadedStored = false;
    
    /**
     * countNew is set to 1 after a successful new fetch, countOlder holds the server's count of
     * older messages, and countAll is the row count before the page was widened.
     */
    private int countNew, countOlder, countAll;
    private boolean useFullName = false;
    private final int perPage = 50;
    
    private int fontSize = 14;
    private boolean showAvatars = true, showAbsoluteTime = false;
    
    /**
     * Text searched for in a failed response body; a match makes showError open the
     * re-authentication dialog instead of a toast.
     */
    protected static final CharSequence CODE_93 = "\"code\":93";

    /**
     * Set in onCreate and cleared in onDestroy; every background completion runnable goes through
     * it and does nothing once it is null.
     */
    private static Messages INSTANCE = null;
    
    private SharedPreferences sharedPrefs;
    
    private Animation aniRotate;
    /**
     * Title bar views that belong to the parent activity when this one is hosted; timelineLoading
     * is inflated only when the list is empty at creation.
     */
    private View icRefresh;
    private View loadingBar;
    private View timelineLoading;
    protected String authUrl;

    
    /**
     * One of the conditions onScroll checks before paging, and removed from the list once
     * everything is loaded.
     */
    private View footerView;
    
    private Cursor myCursor;
    private String accountId;
    
    private TwitterServiceManager srvManager;

    /**
     * While paused, the completion runnables leave the indicator alone; onResume then sets it from
     * the loading flags.
     */
    private boolean isPaused = false;

    /**
     * First visible row and its pixel offset, captured in onSaveInstanceState and applied once in
     * onResume before being reset to -1.
     */
    private int savedPos = -1;
    private int savedY = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    	
    	Utils.enableDump(getApplicationContext());
    	
    	// Must be set before any fetch starts, because the posted runnables act only through
    	// INSTANCE.
    	INSTANCE = this;

        // Loads the stored account when none is in memory, so getCurrentAccountId below has a
        // value.
        if (AccountManager.getCurrentAccount() == null) {
            AccountManager.loadCurrentAccount(getApplicationContext());
        }
        
        Intent intent = getIntent();

        if (intent.hasExtra(EXTRAS_ACCOUNT_ID))
        	accountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
        else
        	accountId = AccountManager.getCurrentAccountId();
        
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey(BUNDLE_KEY_CURRENT_PAGE))
        		crtPage = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_PAGE);
        	if (savedInstanceState.containsKey(BUNDLE_KEY_LOADING_NEW))
        		isLoadingNew = savedInstanceState.getBoolean(BUNDLE_KEY_LOADING_NEW);
        	if (savedInstanceState.containsKey(BUNDLE_KEY_LOADING_OLDER))
        		isLoadingOlder = savedInstanceState.getBoolean(BUNDLE_KEY_LOADING_OLDER);
        	if (savedInstanceState.containsKey(BUNDLE_KEY_LOADED_EVERYTHING))
        		loadedEverything = savedInstanceState.getBoolean(BUNDLE_KEY_LOADED_EVERYTHING);
        	// The saved action replaces the launch action, so a recreated activity keeps
        	// ACTION_SAVED_INSTANCE and does not fetch automatically below.
        	if (savedInstanceState.containsKey(BUNDLE_KEY_ACTION))
        		intent.setAction(savedInstanceState.getString(BUNDLE_KEY_ACTION));
        }
        
        // Without caller data, the direct-message URI with -1 appended becomes the query target
        // for both this query and the adapter.
        if (intent.getData() == null) {
        	intent.setData(ContentUris.withAppendedId(DB.Twitter.DirectMessages.URI, -1));
        }
        
        if (intent.getAction() == null) {
        	intent.setAction(ACTION_GET_UPDATES);
        }
        
        srvManager = TwitterServiceManager.getInstance();
        
        this.setContentView(R.layout.timeline);
        
        // Counted only on first creation, not on recreation after a configuration change.
        if (savedInstanceState == null)
        	Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
        
        initUI();
        
        // Set List properties
        final ListView listView = getListView();
        listView.setItemsCanFocus(true);
        listView.setOnScrollListener(this);
        
        
        
        registerForContextMenu(listView);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        fontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
        useFullName = sharedPrefs.getBoolean(getString(R.string.fullname_key), false);
        showAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
        showAbsoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);
        
        String[] selectionArgs = {accountId};
        
        if (myCursor != null) {
            stopManagingCursor(myCursor);
        }
        
        try {
        	
        	// The LIMIT clause rides on the sort string because the query call takes no limit
        	// argument; a restored crtPage of 2 gives "my_dm_id DESC LIMIT 0,100", the newest 100
        	// messages.
        	myCursor = DbProvider.contentResolver.query(intent.getData(), DM_PROJECTION, DM_WHERE, selectionArgs, "my_dm_id DESC LIMIT 0," + (crtPage * perPage));
            startManagingCursor(myCursor);
        } catch (SQLiteException e) {
        	errorMsg = e.getMessage();
        	dialogId = DIALOG_SQLITE_ERROR;
        	
        	runOnUiThread(showError);
        	return;
        }

        createAdapter();
        
        if (!loadedEverything) {
        	footerView.setVisibility(View.VISIBLE);
        }

        // moveToFirst doubles as an emptiness test; an empty list shows the loading placeholder
        // until showNew or showError hides it.
        if (myCursor.moveToFirst()) {
        	timelineLoading = null;
        } else {
        	final ViewStub stub = (ViewStub) findViewById(R.id.stub_loading);
        	timelineLoading = stub.inflate();
        }

        final String myAction = intent.getAction();

        if(myAction != null) {
        	// Clearing the action before fetching means a later save stores ACTION_SAVED_INSTANCE
        	// rather than repeating the fetch.
        	if (myAction.equals(ACTION_GET_UPDATES)) {
        		intent.setAction(null);

        		getNew();
        	} else if (myAction.equals(ACTION_SAVED_INSTANCE)) {
        		intent.setAction(null);
        	}
        }
        
        listView.setSelection(0);
        myCursor.moveToPosition(0);
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
		// Each preference is compared with its current field, so only real changes cause the
		// adapter to be rebuilt.
		boolean useFullNameChanged = false, fontSizeChanged = false, showAvatarsChanged = false, showAbsoluteTimeChanged = false;
		
		final boolean _useFullName = sharedPrefs.getBoolean(getString(R.string.fullname_key), false);
        final int _fontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
        final boolean _showAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
        final boolean _showAbsoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);
   
        if (useFullName != _useFullName) {
        	useFullName = _useFullName;
        	useFullNameChanged = true;
        }
        if (fontSize != _fontSize) {
        	fontSize = _fontSize;
        	fontSizeChanged = true;
        }
        if (showAvatars != _showAvatars) {
        	showAvatars = _showAvatars;
        	showAvatarsChanged = true;
        }
        if (showAbsoluteTime != _showAbsoluteTime) {
        	showAbsoluteTime = _showAbsoluteTime;
        	showAbsoluteTimeChanged = true;
        }
        
        // Covers a query that failed in onCreate, which leaves no cursor.
        if (myCursor == null || myCursor.isClosed())
        	return;
        
        final ListView listView = getListView();
        
        
		if (useFullNameChanged || fontSizeChanged || showAvatarsChanged || showAbsoluteTimeChanged) {
			
			final PagedCursorAdapter cursorAdapter = (PagedCursorAdapter)getListAdapter();
			
			// Position and top offset of the first visible row are kept so the list can return to
			// the same spot after the cursor swap.
			final int scrollPos = listView.getFirstVisiblePosition();

			View firstVisible = listView.getChildAt(0);
			final int scrollY = (firstVisible == null) ? 0 : firstVisible.getTop();
			
			if (myCursor != null) {
	            stopManagingCursor(myCursor);
	        }
	        
	        // A fresh cursor is requested over the same number of loaded pages, so the row count
	        // does not shrink.
	        myCursor = cursorAdapter.runQuery("LIMIT 0," + (crtPage * perPage));
	            
	        startManagingCursor(myCursor);
	        
			// Switching between full and screen name changes the bound column and needs a new
			// column mapping; the other preferences only need a new binder.
			if (useFullNameChanged)
				cursorAdapter.changeCursorAndColumns(myCursor, new String[]{"avatar_url", useFullName ? "full_name" : "screen_name", "message", "dm_sent"}, 
	        			new int[]{R.id.preview, R.id.name, R.id.message, R.id.updated});
			else
				cursorAdapter.changeCursor(myCursor);
			
			if (fontSizeChanged || showAvatarsChanged || showAbsoluteTimeChanged) {
		        final BinderDM tweetBinder = new BinderDM(this, fontSize, showAvatars, showAbsoluteTime);
		        cursorAdapter.setViewBinder(tweetBinder);
			}
				
			listView.setSelectionFromTop(scrollPos, scrollY);
		}

		// When the store is empty a fetch starts; otherwise the cursor goes back to its previous
		// position.
		int pos = myCursor.getPosition();
		if (!myCursor.moveToFirst()) {
			getNew();
    	} else {
    		myCursor.moveToPosition(pos);
    	}
	}
    
    @Override
    protected void onResume() {
        super.onResume();

        isPaused = false;

        // With no fetch running the indicator is hidden; the refresh_service flag is consumed once
        // and cleared, and it triggers one fetch.
        if (!isLoadingNew && !isLoadingOlder) {
        	hideLoading();
        	if (sharedPrefs.getBoolean(getString(R.string.refresh_service_key), false)) {
        		sharedPrefs.edit().putBoolean(getString(R.string.refresh_service_key), false).commit();
        		getNew();
        	}
        } else {
        	showLoading();
        }

        // Applies the position from onSaveInstanceState when the activity was not recreated, then
        // clears it so later resumes leave the list alone.
        if (savedPos >= 0) {
	        getListView().setSelectionFromTop(savedPos, savedY);
	        if (myCursor != null && !myCursor.isClosed()) {
	        	myCursor.moveToPosition(savedPos);
	        }
	        
	        savedPos = savedY = -1;
        }
    	
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	final ListView listView = getListView();
    	
        // Also read by onResume when this same instance resumes after the save.
        savedPos = listView.getFirstVisiblePosition();

        View firstVisible = listView.getChildAt(0);
        savedY = (firstVisible == null) ? 0 : firstVisible.getTop();

        
    	outState.putInt(BUNDLE_KEY_CURRENT_PAGE, crtPage);
    	outState.putBoolean(BUNDLE_KEY_LOADING_NEW, isLoadingNew);
    	outState.putBoolean(BUNDLE_KEY_LOADING_OLDER, isLoadingOlder);
    	outState.putBoolean(BUNDLE_KEY_LOADED_EVERYTHING, loadedEverything);
    	
    	final String myAction = getIntent().getAction();
    	
    	if (myAction == null)
    		outState.putString(BUNDLE_KEY_ACTION, ACTION_SAVED_INSTANCE);
    	else
    		outState.putString(BUNDLE_KEY_ACTION, myAction);

    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onPause() {
    	// Drops any pending dialog id and message when the activity leaves the foreground.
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
    public void onDestroy() {
        super.onDestroy();
        icRefresh = null;
    	loadingBar = null;
    	// After this, runnables posted by threads that are still running find INSTANCE null and
    	// skip all work.
    	INSTANCE = null;
    }
    
    @Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
     	return super.onKeyDown(keyCode, event);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
    	// Pages when the last visible row is within five of the total, which includes the footer:
    	// with 51 items, first visible 40 and 8 visible, 40 + 8 + 5 = 53 >= 51 triggers getOlder.
    	if (visibleItemCount > 0 &&
    			firstVisibleItem + visibleItemCount + 5 >= totalItemCount &&
    			footerView.getVisibility() == View.VISIBLE &&
    			getListView().getEmptyView().getVisibility() != View.VISIBLE) {
    		
    		getOlder();
    	}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The conversation partner is the recipient for sent messages and the sender for all
        // others.
        myCursor.moveToPosition(position);
        // Outgoing messages (type 1) open the conversation with the recipient
        final long uId = myCursor.getLong(
        		myCursor.getInt(myCursor.getColumnIndex("dm_type"))
        				== DB.Twitter.DirectMessages.TYPE_SENT ?
        		myCursor.getColumnIndex("recipient_id") :
                myCursor.getColumnIndex("sender_id"));

        final Intent iConversation = new Intent(this, Conversation.class);
        iConversation.putExtra("ui.twitter.conversation.user_id", uId);

        startActivity(iConversation);   
    }

    /**
     * Each pass moves up by a quarter of the current position and reposts itself through callMe:
     * 40 goes to 30, then 23, 18, and so on; once the offset drops below 1 (position under 4) it
     * jumps to 0.
     */
    private final Runnable scrollUp = new Runnable() {
        public void run() {
        	final int currentPos = getListView().getFirstVisiblePosition();
        	int offset = currentPos >> 2;

            getListView().setSelection(offset < 1 ? 0 : currentPos - offset);
            callMe();
        }
    };

    private void callMe() {
        // Posting through the list's handler lets each step run after the previous selection has
        // been applied.
        if (getListView().getFirstVisiblePosition() > 0) {
            getListView().getHandler().post(scrollUp);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

    	menu.setHeaderTitle(R.string.context_title_conversation);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.context_conversation, menu);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The long-pressed row is selected from the menu info, and the partner id is chosen the
    	// same way as in onListItemClick.
    	myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
    	final long uId = myCursor.getLong(
    			myCursor.getInt(myCursor.getColumnIndex("dm_type"))
    					== DB.Twitter.DirectMessages.TYPE_SENT ?
    	        		myCursor.getColumnIndex("recipient_id") :
    	                myCursor.getColumnIndex("sender_id")); 
    	
    	switch (item.getItemId()) {
    	case R.id.context_view_conversation: 
 
            final Intent iConversation = new Intent(this, Conversation.class);
            iConversation.putExtra("ui.twitter.conversation.user_id", uId);

            startActivity(iConversation);

    		break;
    	case R.id.context_private_reply:
            final Cursor c = DbProvider.contentResolver.query(ContentUris.withAppendedId(DB.Twitter.Authors.URI, uId),
					new String[] { "_id", "screen_name" }, null, null, null);
            
            c.moveToFirst();
            final String name = myCursor.getString(myCursor.getColumnIndex("screen_name"));
            c.close();

            // Account selector state is cleared before the composer opens in direct-message mode,
            // addressed to "@" plus the row's screen_name.
            Composer.clearAccountSelectorArrays();

            final Intent iComposer = new Intent(this, Composer.class);
            iComposer.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
            iComposer.putExtra("com.veldalin.ui.composer.to", "@" + name);
            startActivity(iComposer);
    		break;
    	case R.id.context_delete:
    		// Deletion needs confirmation; OK removes every stored message with the partner, and
    		// Cancel just closes the dialog.
    		final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.context_delete)
    		.setMessage(R.string.remove_conversation_ask);
    		
            deleteDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
            		removeConversation(uId);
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

    	return super.onContextItemSelected(item);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.options_timeline, menu);

        // Reuses the timeline menu with the mute item hidden.
        menu.findItem(R.id.opt_mute).setVisible(false);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

        case R.id.opt_accounts:
        	final Intent iAccounts = new Intent(this, Welcome.class);
        	iAccounts.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	iAccounts.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        	iAccounts.setAction("com.veldalin.ui.welcome.show");

        	startActivity(iAccounts);
        	
        	// Finishes this activity, or its hosting parent, so going back after the account
        	// screen does not return here.
        	if (getParent() == null)
        		finish();
        	else
        		getParent().finish();
        	
        	break;

        case R.id.opt_settings:
        	final Intent iSettings = new Intent(this, Settings.class);
            startActivity(iSettings);
            break;

		case R.id.opt_lists:

         	final Intent iLists = new Intent(this, ListsSpace.class);
         	iLists.putExtra("ui.twitter.listsspace.owner_id", accountId);
         	
        	startActivity(iLists);
			break;

        case R.id.opt_tt:
        	final Intent iSearch = new Intent(getApplication(), SearchSpace.class);
        	iSearch.putExtra("ui.twitter.searchspace.type", SearchSpace.TAB_TT);

            startActivity(iSearch);
            
            break;
        }
		
        // Reports every item as handled, including ones no case matches.
        return true;
   }
    
    /**
     * Android builds the dialog once per id and reuses it afterwards, so the SQLite message shown
     * is the one present when that dialog was first built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);

    	switch (id) {
    	case DIALOG_SQLITE_ERROR:
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
    		dialog.setTitle(R.string.error_title);
    		dialog.setMessage(errorMsg);
    		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	finish();
                }
            });
    		// Clears the message once it is used, so a later showError with no new text shows no
    		// toast.
    		errorMsg = "";
    		break;
    	case DIALOG_RE_AUTHENTICATE:
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
    		dialog.setTitle(R.string.error_title);
    		dialog.setMessage(R.string.error_need_reauth);
    		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	loginTwitter();
                }
            });
    		errorMsg = "";
    		break;
    	default:
    		return null;
    	}
    	
    	// Resets the id so the next showError shows a dialog only if a new id was set.
    	dialogId = -1;
    	
    	return dialog.create();
    }
    
	@Override
	public boolean onSearchRequested() {
		final Intent iSearch = new Intent(this, SearchSpace.class);

		startActivity(iSearch);

		return true;
	}
    
	/**
	 * The adapter stores the URI, projection, selection and sort, which lets runQuery later
	 * rebuild the same query with a different limit; the name column follows useFullName.
	 */
	private void createAdapter()
    {
        String[] selectionArgs = {accountId};
        // Create cursor adapter
        final PagedCursorAdapter dmAdapter = new PagedCursorAdapter(this, new int[]{ R.layout.conversation_item }, myCursor, 
                new String[]{"avatar_url", useFullName ? "full_name" : "screen_name", "message", "dm_sent"}, 
                new int[]{R.id.preview, R.id.name, R.id.message, R.id.updated},
                getIntent().getData(), DM_PROJECTION, DM_WHERE, selectionArgs, 
                "my_dm_id DESC", null);
        
        final BinderDM dmBinder = new BinderDM(this, fontSize, showAvatars, showAbsoluteTime);
        dmAdapter.setViewBinder(dmBinder);
        setListAdapter(dmAdapter);
    }
	
	private void initUI() {
		aniRotate = Utils.createAniRotate();

		// Standalone, the activity wires its own title bar buttons; hosted, it hides its title bar
		// and drives the parent's refresh and loading views.
		if (getParent() == null) {
			loadingBar = findViewById(R.id.titlebar_loading);
			icRefresh = findViewById(R.id.titlebar_refresh);

			findViewById(R.id.titlebar_spring).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					
					callMe();
				}
			});

			icRefresh.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					getNew();
				}
			});
			
			findViewById(R.id.titlebar_compose).setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
                    
					Composer.clearAccountSelectorArrays();
                    
					final Intent iComposer = new Intent(getApplication(), Composer.class);
					startActivity(iComposer);
                }
            });

			findViewById(R.id.titlebar_search).setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					startActivity(new Intent(getApplication(), SearchSpace.class));
                }
            });
		} else {
			findViewById(R.id.timeline_titlebar).setVisibility(View.GONE);
			loadingBar = getParent().findViewById(R.id.titlebar_loading);
			icRefresh = getParent().findViewById(R.id.titlebar_refresh);
		}

		// The footer is added as non-selectable and starts hidden; onCreate shows it unless
		// everything is already loaded.
		footerView = getLayoutInflater().inflate(R.layout.timeline_footer, null);
		footerView.setVisibility(View.GONE);
		getListView().addFooterView(footerView, null, false);
	}
	
	/**
	 * Runs on the UI thread after a successful new fetch; it hides the placeholder, takes over the
	 * adapter's cursor and requeries it so the new rows appear, then clears isLoadingNew.
	 */
	private final Runnable showNew = new Runnable()
	{
		public void run() {
			if (INSTANCE != null) {
				if (INSTANCE.timelineLoading != null)
					INSTANCE.timelineLoading.setVisibility(View.GONE);
				
				if (countNew > 0) {
					final PagedCursorAdapter cursorAdapter = (PagedCursorAdapter)INSTANCE.getListAdapter();

					if (INSTANCE.myCursor != null)
					    INSTANCE.stopManagingCursor(INSTANCE.myCursor);

					INSTANCE.myCursor = cursorAdapter.getCursor();
					INSTANCE.startManagingCursor(INSTANCE.myCursor);
					INSTANCE.myCursor.requery();
				}
				
				if (!INSTANCE.isPaused)
					INSTANCE.hideLoading();

				if (!INSTANCE.loadedEverything)
					INSTANCE.footerView.setVisibility(View.VISIBLE);

				INSTANCE.isLoadingNew = false;
			}
        }
	};
	
	/**
	 * The reference id is the my_dm_id of the newest message not sent by this account, or -1 when
	 * nothing is stored or every row is the account's own; e.g. newest rows sent 500 and received
	 * 480 give 480.
	 */
	public void getNew() {
		if (!isLoadingNew) {
			isLoadingNew = true;
			countNew = 0;
			
			showLoading();
			
			long dmId = -1;
			
			// moveToFirst also confirms the cursor has rows before the id is read.
			if (myCursor != null && !myCursor.isClosed() && myCursor.moveToFirst()) {
				dmId = myCursor.getLong(myCursor.getColumnIndex("my_dm_id"));
			}
			
			if (dmId > 0) {
				// Skip messages sent by this account; the newest received one is the reference
				while (myCursor.getLong(myCursor.getColumnIndex("sender_id")) == AccountManager.getTwitterID(accountId)) {
					if (!myCursor.moveToNext()) {
						dmId = -1;
						break;
					}
				}
				
				if (dmId > 0)
					dmId = myCursor.getLong(myCursor.getColumnIndex("my_dm_id"));
			}
			
			final long id = dmId;
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						srvManager.getDirectMessages(accountId, id, 200);
					} catch (ConnectionException e) {
						// A response body containing CODE_93 selects the re-authentication dialog;
						// otherwise showError toasts the exception's text.
						if (e.getResponseBody() != null && e.getResponseBody().contains(CODE_93))
							dialogId = DIALOG_RE_AUTHENTICATE;
						
						errorMsg = getString(e.getTextId());
						runOnUiThread(showError);
						return;
					}
					
					// Set before posting so showNew requeries the cursor.
					countNew = 1;
					runOnUiThread(showNew);
				}
			};
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}
	
	/**
	 * Before loadedStored, the query is widened, and if it returns exactly countAll rows nothing
	 * more is stored. loadedStored is then set, the page increment is undone and getOlder runs
	 * again against the server. After that, zero older messages marks everything loaded and
	 * removes the footer.
	 */
	private final Runnable showOlder = new Runnable()
	{
		public void run() {
			if (INSTANCE != null) {
				
				if (!INSTANCE.loadedStored || countOlder > 0) {
					final PagedCursorAdapter cursorAdapter = (PagedCursorAdapter)INSTANCE.getListAdapter();

					if (INSTANCE.myCursor != null)
					    INSTANCE.stopManagingCursor(INSTANCE.myCursor);

					INSTANCE.myCursor = cursorAdapter.runQuery("LIMIT 0," + (INSTANCE.crtPage * perPage));
                    
                    INSTANCE.startManagingCursor(myCursor);

					cursorAdapter.changeCursor(INSTANCE.myCursor);
				}
				
				// Example: countAll 120 and LIMIT 0,200 returning 120 rows means the store is
				// exhausted, so crtPage goes back to 3 and the next getOlder call asks the server.
				if (INSTANCE.loadedStored) {
					if (countOlder == 0) {
						INSTANCE.loadedEverything = true;
						
						INSTANCE.getListView().removeFooterView(INSTANCE.footerView);
					}
				} else {
					// All stored messages are shown; fetch older ones from the server
					if (INSTANCE.myCursor.getCount() == countAll) {
						INSTANCE.loadedStored = true;
						// isLoadingOlder is cleared first so the guard in getOlder lets the second
						// call through; the return leaves the indicator running for that call.
						INSTANCE.isLoadingOlder = false;
						INSTANCE.crtPage--;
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
	
	/**
	 * The row count is snapshotted before crtPage grows so showOlder can tell whether the wider
	 * query found anything new.
	 */
	private void getOlder() {
		if (!isLoadingOlder && !loadedEverything) {
			isLoadingOlder = true;
			countOlder = 0;
			countAll = myCursor.getCount();
			
			showLoading();
			
			crtPage++;
			
			// Rows are sorted by descending id, so moveToLast lands on the oldest message; the
			// server is asked for messages below that id minus one.
			final boolean fetchFromServer = loadedStored && myCursor != null && !myCursor.isClosed()
					&& myCursor.moveToLast();
			
			final long dmId = fetchFromServer
					? myCursor.getLong(myCursor.getColumnIndex("my_dm_id")) : -1;
			
			Thread thread = new Thread() {
				@Override
				public void run() {
					// In the local phase the thread fetches nothing and only posts showOlder,
					// which performs the wider query.
					if (fetchFromServer) {
						try {
							countOlder = srvManager.getOlderDirectMessages(accountId, dmId - 1, 200);
						} catch (ConnectionException e) {
							errorMsg = getString(e.getTextId());
							runOnUiThread(showError);
							return;
						}
					}
					
					runOnUiThread(showOlder);
				}
			};
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}
	
	private final Runnable toastDelete = new Runnable()
	{
		public void run() {
			
			// Hides the indicator only while this activity is visible, and always shows the
			// removal toast.
			if (INSTANCE != null && !INSTANCE.isPaused)
				INSTANCE.hideLoading();

			Toast.makeText(getApplicationContext(), R.string.remove_conversation, Toast.LENGTH_LONG).show();
        }
	};
	
	/**
	 * Runs on a background thread: it selects every stored message of this account with the
	 * partner, removes each through the service by my_dm_id, and notifies observers of the message
	 * URI.
	 */
	private void removeConversation(final long uId) {
		showLoading();
		
		Thread t = new Thread() {
			@Override
			public void run() {
				Cursor c = null;

				try {
					c = DbProvider.contentResolver.query(DB.Twitter.DirectMessages.URI,
							new String[] {"my_dm_id"},
							"account_id = ? AND (" +
							"sender_id = ?" + (AccountManager.getTwitterID(accountId) == uId ? " AND " : " OR ") +
							"recipient_id = ?)",
							new String[] {String.valueOf(accountId), String.valueOf(uId), String.valueOf(uId)},
							null);

					while(c.moveToNext()) {
						srvManager.removeDM(accountId, c.getLong(c.getColumnIndex("my_dm_id")));
					}
					DbProvider.contentResolver.notifyChange(DB.Twitter.DirectMessages.URI, null, false);
					c.close();
				} catch (ConnectionException e) {
					// Observers are notified on a connection failure as well, since messages
					// removed before the failure have changed the store.
					DbProvider.contentResolver.notifyChange(DB.Twitter.DirectMessages.URI, null, false);
					if (c != null && !c.isClosed())
						c.close();
					
			    	errorMsg = getString(e.getTextId());
			    	
			    	runOnUiThread(showError);
			    	return;
				} catch (SQLiteException e) {
			    	errorMsg = e.getMessage();
			    	dialogId = DIALOG_SQLITE_ERROR;
			    	
			    	runOnUiThread(showError);

			    	return;
				}
				
				runOnUiThread(toastDelete);
			}
		};
		
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Resets whichever load was running, hides the indicator, then shows the pending dialog or
	 * else a toast of errorMsg; with neither set, only the loading state changes.
	 */
	private final Runnable showError = new Runnable()
	{
		public void run() {
        	
        		if (INSTANCE != null && INSTANCE.getWindow() != null) {
                	
                	// The placeholder and footer are restored only on the new-message path, which
                	// is the only one that set them up.
                	if (INSTANCE.isLoadingNew) {
                        if (INSTANCE.timelineLoading != null)
                        	INSTANCE.timelineLoading.setVisibility(View.GONE);
                        
                        if (!INSTANCE.loadedEverything)
                                INSTANCE.footerView.setVisibility(View.VISIBLE);
                        
                        INSTANCE.isLoadingNew = false;
                	}
                	
                	INSTANCE.isLoadingOlder = false;

                	if (!INSTANCE.isPaused)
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
     * Requests an authorization URL on a background thread using the service manager's provider
     * and consumer; success posts showBrowser, and any exception posts showError.
     */
    private void loginTwitter()
	{
    	showLoading();

		final TwitterServiceManager srvManager = TwitterServiceManager.getInstance();

		new Thread() {
			@Override
			public void run() {
	    		try {
	    			authUrl = srvManager.getProvider().retrieveRequestToken(srvManager.getConsumer(), "veldalin://twitter");
	    			runOnUiThread(showBrowser);
	    		}
	    		catch(Exception e) {
	              	e.printStackTrace();
	            	runOnUiThread(showError);
	    		}
			}
    	}.start();
	}
    
    /**
     * Opens the authorization URL in the browser as a new task and finishes this activity; with no
     * URL it only shows a connection error toast.
     */
    private final Runnable showBrowser = new Runnable()
    {
       	public void run() {

       		hideLoading();
    		if (authUrl != null){
    			Intent iBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
    			iBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			iBrowser.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
        		startActivity(iBrowser);
    			finish();
    		} else {
                Toast.makeText(getApplicationContext(), R.string.error_connection_authentication, Toast.LENGTH_LONG).show();
    		}		
        }
    };
    
    /**
     * Both views may be null, either after onDestroy or when a hosting parent lacks them, hence
     * the checks; the refresh icon and the rotating indicator swap places.
     */
    private void showLoading() {
		if (icRefresh != null)
        	icRefresh.setVisibility(View.GONE);
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
			loadingBar.startAnimation(aniRotate);
		}
	}
	
	private void hideLoading() {
		if (icRefresh != null)
			icRefresh.setVisibility(View.VISIBLE);
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
			loadingBar.clearAnimation();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back finishes this activity directly.
		finish();
	}
}
