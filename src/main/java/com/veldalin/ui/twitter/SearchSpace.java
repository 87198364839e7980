/*
 * A tab activity that runs three search screens under one query box: a tweet or saved-search list,
 * trending topics, and user search. Tabs are switched by a radio group instead of tab indicators.
 * onCreate picks the account, builds one child intent per tab, restores the query and the previous
 * search type, and clears old user-search rows; initUI then wires the radio group, text box and
 * search icon. Searches reach the hosted screens through the static Search.SS_INSTANCE,
 * Search.TT_INSTANCE and Friends.INSTANCE, each null-checked before use, and all of them read the
 * shared static queryString.
 */
package com.veldalin.ui.twitter;

import android.app.TabActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.Space;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;

public class SearchSpace extends TabActivity implements TextView.OnEditorActionListener {
	private static final String TAG = "TWITTER/SEARCH";
	private static final String BUNDLE_KEY_TYPE = "ui.twitter.searchspace.bundle_type";
	private static final String BUNDLE_KEY_QUERY = "ui.twitter.searchspace.bundle_query";

	public static final int TAB_ALL = 0;
	public static final int TAB_TT = 1;
	public static final int TAB_USERS = 2;

	// Related to Intent passed when start SearchSpace
	public static final String EXTRAS_ACCOUNT_ID = "ui.twitter.searchspace.account.id";
	public static final String EXTRAS_TYPE = "ui.twitter.searchspace.type";

	/**
	 * Faking the owner id for the search global fake list 
	 */
	public static final long SEARCH_FAKE_OWNER_ID = -2;

	/**
	 * Set in onCreate from the intent extra, or else from the current account, and passed to every
	 * tab and to the composer.
	 */
	private static String accountId = null;

	// Keeps the query across instance state saves
	public static String queryString = null;

	// UI
	private RadioGroup rg;
	private TabHost.TabSpec tabAll;
	private TabHost.TabSpec tabTT;
	private TabHost.TabSpec tabUsers;
	private TabHost tabHost;
	private EditText queryEdit;
	private View loadingBar;
	private View icSearch;
	private Animation aniRotate;
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		Utils.enableDump(getApplicationContext());
		// Load account saved in preferences
		if(AccountManager.getCurrentAccount() == null) {
			AccountManager.loadCurrentAccount(getApplicationContext());
		}

		Intent intent = getIntent();
		if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
			accountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
		} else {
			accountId = AccountManager.getCurrentAccountId();
		}

		this.setContentView(R.layout.search_space);

		// Tracked only on a fresh start, so a restore after a configuration change does not count
		// the view twice.
		if(savedInstanceState == null) {
			Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
		}

		queryEdit = (EditText) findViewById(R.id.search_query_edittext);
		queryEdit.setOnEditorActionListener(this);

        tabHost = getTabHost();  // The activity TabHost
               
        tabAll = tabHost.newTabSpec("tabAll");
        // Indicators are left blank because the radio group set up in initUI drives tab changes
        // through setCurrentTab.
        tabAll.setIndicator("");
        Intent iSearchAll = new Intent(this, Search.class);
        iSearchAll.setAction("ui.twitter.search.get_updates");
        iSearchAll.putExtra("ui.twitter.search.account.id", accountId);
        // On a restore this reuses the type the search child held when state was saved (see
        // onSaveInstanceState), so the first tab reopens in the same mode; otherwise it starts as
        // a saved search.
        int iType = Search.TYPE_SAVED_SEARCH;
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_TYPE)) {
        	iType = savedInstanceState.getInt(BUNDLE_KEY_TYPE);
        }
        iSearchAll.putExtra("ui.twitter.search.type", iType);
        tabAll.setContent(iSearchAll);
        tabHost.addTab(tabAll);

        tabTT = tabHost.newTabSpec("tabTT");
        tabTT.setIndicator("");
        Intent iSearchTT = new Intent(this, Search.class);
        iSearchTT.setAction("ui.twitter.search.get_updates");
        iSearchTT.putExtra("ui.twitter.search.type", Search.TYPE_TT_SEARCH);
        iSearchTT.putExtra("ui.twitter.search.account.id", accountId);
        tabTT.setContent(iSearchTT);
        tabHost.addTab(tabTT);

        tabUsers = tabHost.newTabSpec("tabUsers");
        tabUsers.setIndicator("");
        // start Friends Activity
        Intent iSearchUsers = new Intent(this, Friends.class);
        iSearchUsers.putExtra("ui.twitter.friends.type", DB.Twitter.UserLists.TYPE_USERS_SEARCH);
        // The users tab is keyed by the fake owner id together with TYPE_USERS_SEARCH, so its list
        // rows belong to no real user.
        iSearchUsers.putExtra("ui.twitter.friends.user_id", SEARCH_FAKE_OWNER_ID);
        iSearchUsers.putExtra(Friends.EXTRAS_ACCOUNT_ID, accountId);
        tabUsers.setContent(iSearchUsers);
        tabHost.addTab(tabUsers);

		// queryString is static, so a fresh start resets it to null; otherwise an earlier
		// instance's query would carry into the new screen.
		if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_QUERY)) {
			queryString = savedInstanceState.getString(BUNDLE_KEY_QUERY);
		} else {
			queryString = null;
		}

		// Deletes the user-search list rows and notifies observers, so the users tab opens empty
		// instead of showing the last results; the list type is appended as the URI id.
		DbProvider.contentResolver.delete(
				ContentUris.withAppendedId(DB.Twitter.UserLists.URI,
						DB.Twitter.UserLists.TYPE_USERS_SEARCH), null, null);
		DbProvider.contentResolver.notifyChange(
				ContentUris.withAppendedId(DB.Twitter.UserLists.URI,
						DB.Twitter.UserLists.TYPE_USERS_SEARCH), null, false);
		
		// Must run after the tabs are added, because the initial radio check in initUI calls
		// setCurrentTab.
		initUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The type is stored only while the search child exists; without it, onCreate falls back
		// to TYPE_SAVED_SEARCH.
		if(Search.SS_INSTANCE != null) {
			outState.putInt(BUNDLE_KEY_TYPE, Search.SS_INSTANCE.currentType);
		}
		outState.putString(BUNDLE_KEY_QUERY, queryString);
		Utils.printLogInfo(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}

	/* Build options menu */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.options_search_space, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Save ends up enabled only on the All tab with a non-empty query. For example, All with
		// "" is disabled, and Trends with "java" is disabled by the second check. Remove is always
		// disabled here.
		menu.findItem(R.id.opt_save_search).setEnabled(true);
		if(rg.getCheckedRadioButtonId() == R.id.search_radio_all
				&& TextUtils.isEmpty(queryString)) {
			menu.findItem(R.id.opt_save_search).setEnabled(false);
		}
		if(rg.getCheckedRadioButtonId() != R.id.search_radio_all) {
			menu.findItem(R.id.opt_save_search).setEnabled(false);
		}
		menu.findItem(R.id.opt_remove_search).setEnabled(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true. Refresh reruns the visible child's fetch with the shared query.
		// The All tab keeps SS_INSTANCE.currentType, so a saved-search view refreshes as a saved
		// search, and the users tab does nothing while the query is empty.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case R.id.opt_compose:
			Composer.clearAccountSelectorArrays();   
        	Intent iComposer = new Intent(this, Composer.class);
        	iComposer.putExtra("com.veldalin.ui.account_id", accountId);
        	startActivity(iComposer);
        	break;

        case R.id.opt_refresh:
        	// Refresh based on what type we are dealing with
        	switch (rg.getCheckedRadioButtonId()) {
        	case R.id.search_radio_all:
        		if(Search.SS_INSTANCE != null) {
        			Search.SS_INSTANCE.getNew(Search.SS_INSTANCE.currentType, queryString);
        		}
        		break;
        	case R.id.search_radio_tt:
        		if(Search.TT_INSTANCE != null) {
        			Search.TT_INSTANCE.getNew(Search.TYPE_TT_SEARCH, queryString);
        		}
        		break;
        	case R.id.search_radio_users:
        		if(Friends.INSTANCE != null) {
        			if (!TextUtils.isEmpty(queryString))
        				Friends.INSTANCE.getFriends();
        		}
        	}
        	break;
        case R.id.opt_save_search:
        	if(Search.SS_INSTANCE != null) {
        		Search.SS_INSTANCE.saveSearch(queryString);
        	}
        }
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the system search dialog from opening, so the in-layout box is the
		// only entry point.
		return false;
	}

	/* Handle search action */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
		boolean handled = false;
		// Accepts both the IME search action and a hardware Enter; keyEvent is null for plain IME
		// actions, hence the guard.
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			performSearch();
			handled = true;
		}
		return handled;
	}

	/**
	 * Posts scrollUp while the list is not at the top; scrollUp calls back here, so the two repeat
	 * until the first visible position is 0.
	 */
	private void callMe() {
		if(listView.getFirstVisiblePosition() > 0) {
			listView.getHandler().post(scrollUp);
		}
	}
	private final Runnable scrollUp = new Runnable() {
		public void run() {
			final int firstPos = listView.getFirstVisiblePosition();
			// Each step moves up a quarter of the distance, and jumps to 0 once that quarter
			// rounds to 0. For example, 40→30→23→18→14→11→9→7→6→5→4→0.
			int step = (firstPos >> 2);
			listView.setSelection(step < 1 ? 0 : (firstPos - step));
			callMe();
		}
	};
	/**
	 * Action Methods and Initializers
	 */

	private void initUI() {
		// Create animation
		aniRotate = Utils.createAniRotate();

        // Title bar
        final View logo = findViewById(R.id.titlebar_logo);
        logo.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
        		Intent iHome = new Intent(SearchSpace.this, Space.class);
        		iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(iHome);
        	}
        });
		// Loading Bar      
		loadingBar = findViewById(R.id.titlebar_loading);
		// Search Icon
		icSearch = findViewById(R.id.search_button);

		final RadioButton btnAll = (RadioButton) findViewById(R.id.search_radio_all);
		final RadioButton btnTT = (RadioButton) findViewById(R.id.search_radio_tt);
		final RadioButton btnUsers = (RadioButton) findViewById(R.id.search_radio_users);

		rg = (RadioGroup) findViewById(R.id.tab_states);
		// Kept so the box can be made editable again after the trends tab sets its key listener to
		// null.
		final KeyListener listener = queryEdit.getKeyListener();

		// Radio group listener will change the tab and
		// disable searchbox for some tabs
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {   
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Enables/disable Search button and Edit text
				// set new query string for the new tab
				switch (checkedId) {
				case R.id.search_radio_all:
					queryEdit.setEnabled(true);
					queryEdit.setKeyListener(listener);
					if (TextUtils.isEmpty(queryEdit.getText())) {
						icSearch.setEnabled(false);
					} else {
						icSearch.setEnabled(true);
						// Switching back to All reruns the search only if the box text differs
						// from the query the search child last ran, so an unchanged query is not
						// fetched again.
						if (Search.SS_INSTANCE != null
								&& Search.SS_INSTANCE.currentQuery != null
								&& !Search.SS_INSTANCE.currentQuery.equals(queryEdit.getText().toString())){
							performSearch();
						}
					}

					btnAll.setTypeface(Typeface.DEFAULT_BOLD);
					btnTT.setTypeface(Typeface.DEFAULT);
					btnUsers.setTypeface(Typeface.DEFAULT);
					getTabHost().setCurrentTab(TAB_ALL);
					break;
				case R.id.search_radio_tt:
					// Hide the keyboard when switching to trending topics
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// HIDE_IMPLICIT_ONLY hides the keyboard only if the user did not open it
					// explicitly.
					imm.hideSoftInputFromWindow(queryEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

					// Turn off composing stuff for Trending Topics
					queryEdit.setEnabled(false);
					// With no key listener and the view disabled, the box is read-only while
					// trends are shown.
					queryEdit.setKeyListener(null);
					icSearch.setEnabled(false);

					btnAll.setTypeface(Typeface.DEFAULT);
					btnTT.setTypeface(Typeface.DEFAULT_BOLD);
					btnUsers.setTypeface(Typeface.DEFAULT);
					getTabHost().setCurrentTab(TAB_TT);
					break;
				case R.id.search_radio_users:
					queryEdit.setEnabled(true);
					queryEdit.setKeyListener(listener);
					if (TextUtils.isEmpty(queryEdit.getText())) {
						icSearch.setEnabled(false);
					} else {
						icSearch.setEnabled(true);
						// Unlike the All tab, the users tab reruns the search on every switch when
						// the box has text.
						performSearch();
					}

					btnAll.setTypeface(Typeface.DEFAULT);
					btnTT.setTypeface(Typeface.DEFAULT);
					btnUsers.setTypeface(Typeface.DEFAULT_BOLD);
					getTabHost().setCurrentTab(TAB_USERS);
					break;
				}
			}
        });

		// Listener for enabling/disabling search button
		// when query empty show disabled
		queryEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Keeps the icon enabled exactly when the box has text.
				icSearch.setEnabled(!TextUtils.isEmpty(s));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}      
		});
		queryEdit.setOnTouchListener(new View.OnTouchListener(){      
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the touch still reaches the EditText's own handling of the
				// cursor and keyboard.
				queryEdit.requestFocusFromTouch();
				return false;
			}
		});
		icSearch.setOnClickListener(new View.OnClickListener(){ 
			public void onClick(View v) {
				performSearch();
			}
		});

		// Starts disabled; the initial radio check below can enable it again through
		// onCheckedChanged.
		icSearch.setEnabled(false);

		// A missing extra gives 0, which is TAB_ALL; an unknown value checks no button. When the
		// check changes the selection, the listener shows the matching tab.
		switch (getIntent().getIntExtra(EXTRAS_TYPE, 0)) {
		case TAB_ALL:
			rg.check(R.id.search_radio_all);
			break;
		case TAB_TT:
			rg.check(R.id.search_radio_tt);
			break;
		case TAB_USERS:
			rg.check(R.id.search_radio_users);
			break;
		}
	}

	private void performSearch() {
		// Hide keyboard after clicking search
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(queryEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// The spinner replaces the search button while results load; an empty box loads nothing.
		if (!TextUtils.isEmpty(queryEdit.getText()))
			showLoading();
		
		// Stored even when empty, so refresh and save later see the same empty query and skip or
		// disable their actions.
		queryString = queryEdit.getText().toString();
		Utils.printLogInfo(TAG, "query: " + queryString);
		switch (rg.getCheckedRadioButtonId()) {
		case R.id.search_radio_all:
		case R.id.search_radio_tt:
			// A search started from the trends tab moves the selection back to All. It always runs
			// as TYPE_ALL_SEARCH, which replaces a saved-search type.
			rg.check(R.id.search_radio_all);

			if(Search.SS_INSTANCE != null) {
				Utils.printLogInfo(TAG, "searching...");
				Search.SS_INSTANCE.getNew(Search.TYPE_ALL_SEARCH, queryString);
			}
			break;
		default:
			// User search
			if(Friends.INSTANCE != null) {
				// An empty query leaves the users list unchanged, though the keyboard is still
				// hidden.
				if (!TextUtils.isEmpty(queryString))
					Friends.INSTANCE.getFriends();
			}
		}
	}
	
	/**
	 * Swaps the search icon for the rotating spinner.
	 */
	private void showLoading() {
		icSearch.setVisibility(View.GONE);
		
		loadingBar.setVisibility(View.VISIBLE);
		loadingBar.startAnimation(aniRotate);
	}
	
	/**
	 * Reverses showLoading, restoring the icon and stopping the rotation.
	 */
	private void hideLoading() {
		icSearch.setVisibility(View.VISIBLE);
		
		loadingBar.setVisibility(View.GONE);
		loadingBar.clearAnimation();
	}

}
