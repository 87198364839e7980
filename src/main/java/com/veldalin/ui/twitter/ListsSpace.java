/*
 * Shows two tabs of Twitter lists for one account and owner: the lists the owner subscribes to and
 * the lists the owner is a member of. onCreate works out the account id and owner id from the
 * intent extras, falling back to the current account. initUI then builds both tabs around the List
 * activity, passing each one the same owner and account with a different list type. Title-bar
 * buttons and a RadioGroup act on whichever tab's activity is current. Tapping the title scrolls
 * that tab's list to the top in steps, through callMe and scrollUp.
 */
package com.veldalin.ui.twitter;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.data.DB;
import com.veldalin.ui.Composer;
import com.veldalin.ui.Space;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;

public class ListsSpace extends TabActivity {
	private static final String TAG = "TWITTER/LISTS";

	public static final String EXTRAS_ACCOUNT_ID = "ui.twitter.listsspace.account_id";
	public static final String EXTRAS_OWNER_ID = "ui.twitter.listsspace.owner_id";
	public static final int TAB_SUBSCRIBED_TO = 0;
	public static final int TAB_MEMBER_OF = 1;

	private String accountId;
	/**
	 * Owner whose lists are shown; -1 until onCreate resolves it.
	 */
	private long myId = -1;
	
	private TabHost tabHost;
	private TabHost.TabSpec tabSubscribedTo;
	private TabHost.TabSpec tabMemberOf;

	/**
	 * List of the current tab, captured on each title tap so that scrollUp scrolls the list the
	 * user is looking at.
	 */
	private ListView listView;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		Utils.enableDump(getApplicationContext());

		// Loads the current account first, since the id fallbacks below read it through
		// AccountManager.
		if(AccountManager.getCurrentAccount() == null) {
			AccountManager.loadCurrentAccount(getApplicationContext());
		}
		
		// get parameters from extras
		Intent iSpace = getIntent();
		if(iSpace.hasExtra(EXTRAS_ACCOUNT_ID)) {
			this.accountId = iSpace.getStringExtra(EXTRAS_ACCOUNT_ID);
		} else {
			this.accountId = AccountManager.getCurrentAccountId();
		}

		if(iSpace.hasExtra(EXTRAS_OWNER_ID)) {
			// The extra's default only applies if the extra is absent, and hasExtra has already
			// ruled that out.
			this.myId = iSpace.getLongExtra(EXTRAS_OWNER_ID, AccountManager.getTwitterID(accountId));
		} else {
			this.myId = AccountManager.getTwitterID(accountId);
		}
		// A missing or non-positive owner id falls back to the account's own Twitter id, so the
		// tabs always get a usable owner.
		if(myId <= 0) {
			this.myId = AccountManager.getTwitterID(accountId);
		}
		
		// binding layouts
		setContentView(R.layout.lists_space);

		// Tracks the view only on a fresh start, not when the activity is recreated from saved
		// state.
		if(savedInstanceState == null) {
			Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
		}

		initUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onSearchRequested() {
		startActivity(new Intent(this, SearchSpace.class));
		return true;
	}
	

	//initializing of UI-elements
	private void initUI() {
		this.tabHost = getTabHost();

		// Tab for SubscribedTo
		tabSubscribedTo = tabHost.newTabSpec("tabSubscribedTo");
		tabSubscribedTo.setIndicator(getText(R.string.lists_subscribed_to));
		// Each tab hosts its own List activity, told by the type extra which kind of list to load.
		Intent iSubscribedTo = new Intent(this, List.class);
		iSubscribedTo.putExtra("ui.twitter.list.type", DB.Twitter.Lists.SUBSCRIBED_TO);
		iSubscribedTo.putExtra("ui.twitter.list.owner_id", myId);
		iSubscribedTo.putExtra("ui.twitter.list.account_id", accountId);
		tabSubscribedTo.setContent(iSubscribedTo);
		tabHost.addTab(tabSubscribedTo);
		
		//Tab for MemberOf
		tabMemberOf = tabHost.newTabSpec("tabMemberOf");
		tabMemberOf.setIndicator(getText(R.string.lists_member_of));
		Intent iMemberOf = new Intent(this, List.class);
		iMemberOf.putExtra("ui.twitter.list.type", DB.Twitter.Lists.MEMBER_OF);
		iMemberOf.putExtra("ui.twitter.list.owner_id", myId);
		iMemberOf.putExtra("ui.twitter.list.account_id", accountId);
		tabMemberOf.setContent(iMemberOf);
		tabHost.addTab(tabMemberOf);
		
		// Starts on the subscribed-to tab; the RadioGroup listener below keeps this in step with
		// the checked button.
		tabHost.setCurrentTab(TAB_SUBSCRIBED_TO);
		
		
		//Home
		findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent iHome = new Intent(ListsSpace.this, Space.class);
				iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ListsSpace.this.startActivity(iHome);
			}
		});

		//Text on TitleBar
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_spring);
		tvTitle.setText(R.string.lists_title);

		//Go To Top
		tvTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.printLogInfo("CLICK", "DING DONG >>> GO TO TOP");

				Activity current = getCurrentActivity();
				// Scrolling applies only when the current tab is a ListActivity; otherwise the tap
				// does nothing.
				if (current instanceof ListActivity) {
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					listView = ((ListActivity) current).getListView();
					callMe();
				}

			}
		});
		
		//Refresh
		findViewById(R.id.titlebar_refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.printLogInfo("CLICK", "DING DONG >>> REFRESH");
				
				Activity current = getCurrentActivity();				
				((List) current).getLists();
			}
		});

		//Compose
		findViewById(R.id.titlebar_compose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Composer.clearAccountSelectorArrays();
				Intent iComposer = new Intent(ListsSpace.this.getApplication(), Composer.class);
				ListsSpace.this.startActivity(iComposer);
			}
		});

		//Search
		findViewById(R.id.titlebar_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ListsSpace.this.startActivity(new Intent(ListsSpace.this.getApplication(), SearchSpace.class));
			}
		});

		//Two buttons - states - lists_subscribed_to()/lists_member_of()
		final RadioButton btnSubscribedTo = (RadioButton) findViewById(R.id.subscribed_to);
		final RadioButton btnMemberOf = (RadioButton) findViewById(R.id.member_of);
		
		// When the owner is the account's own user, the buttons use the "my lists" wording.
		if (this.myId == AccountManager.getTwitterID(accountId)){
			btnSubscribedTo.setText(R.string.my_lists_subscribed_to);
			btnMemberOf.setText(R.string.my_lists_member_of);
		}
		
		RadioGroup tabStates = (RadioGroup) findViewById(R.id.tab_states);

		tabStates.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Bolds the checked button, unbolds the other, and switches to the matching tab.
				switch (checkedId) {
					case R.id.subscribed_to:{							
						btnSubscribedTo.setTypeface(Typeface.DEFAULT_BOLD);
						btnMemberOf.setTypeface(Typeface.DEFAULT);
						ListsSpace.this.tabHost.setCurrentTab(TAB_SUBSCRIBED_TO);
						break;
					}
					case R.id.member_of:{
						btnSubscribedTo.setTypeface(Typeface.DEFAULT);
						btnMemberOf.setTypeface(Typeface.DEFAULT_BOLD);
						ListsSpace.this.tabHost.setCurrentTab(TAB_MEMBER_OF);
						break;
					}
					default:
						break;
				}

			}
		});
	}

	/**
	 * Starts or continues the scroll only while the first visible row is past position 1; each
	 * step runs as a separate message on the list's handler.
	 */
	private void callMe() {
		if (listView.getFirstVisiblePosition() > 1) {
			listView.getHandler().post(scrollUp);
		}
	}
	
	private final Runnable scrollUp = new Runnable() {
		public void run() {
			int pos = listView.getFirstVisiblePosition();
			// Each step moves up by a quarter of the current position, e.g. 40 goes to 30, then
			// 23, 18, 14 and onward. Once pos >> 2 is 0 (positions 2 or 3), it jumps straight to
			// 0.
			int dist = pos >> 2;
			listView.setSelection((dist < 1) ? 0 : (pos - dist));
			callMe();
		}
	};

}
