/*
 * Hosts three tabs that each run RetweetsTimeline with its own type extra and the same owner id,
 * switched through a radio group that also bolds the chosen button. onCreate resolves the account
 * id and owner id from the intent or the current account, then initUI builds the tabs and the
 * title bar. The title bar opens home, the composer and search, and asks the current tab for new
 * items. Clicking the title scrolls the current list to the top in steps through the scrollUp
 * runnable and callMe, which share the listView field.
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
import com.veldalin.ui.Composer;
import com.veldalin.ui.Space;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;

public class RetweetsSpace extends TabActivity {
    private static final String TAG = "TWITTER/RETWEETS";

    /**
     * Intent extra keys read in onCreate.
     */
    public static final String EXTRAS_ACCOUNT_ID = "ui.twitter.retweetsspace.account.id";
    public static final String EXTRAS_OWNER_ID = "ui.twitter.retweetsspace.owner_id";

    private String accountId;
    /**
     * Twitter id of the owner, -1 until onCreate resolves it.
     */
    private long myId = -1;

    private TabHost tabHost;
    private TabHost.TabSpec tabByOthers;
    private TabHost.TabSpec tabByMe;
    private TabHost.TabSpec tabOfMe;

    /**
     * Tab indexes, matching the order in which initUI adds the tabs.
     */
    public static final int TAB_BY_OTHERS = 0;
    public static final int TAB_BY_ME = 1;
    public static final int TAB_OF_ME = 2;

    /**
     * List of the current tab, captured on a title click; scrollUp and callMe read it, so it must
     * be set before callMe runs.
     */
    private ListView listView;

    private final Runnable scrollUp = new Runnable() {
        public void run() {
            int firstVis = listView.getFirstVisiblePosition();
            // Moves up by a quarter of the first visible position: from 40 it selects 30, then 23,
            // and so on. Once the quarter rounds below 1 (first position under 4), it jumps
            // straight to 0.
            int scrollVal = firstVis >> 2;
            if (scrollVal < 1) {
                scrollVal = 0;
            } else {
                scrollVal = firstVis - scrollVal;
            }
            listView.setSelection(scrollVal);
            // Schedules the next step while the list is still past position 1.
            callMe();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        Utils.enableDump(getApplicationContext());
        
        // Loads the current account if none is loaded, before its id and Twitter id are read
        // below.
        if (AccountManager.getCurrentAccount() == null) {
            AccountManager.loadCurrentAccount(getApplicationContext());
        }

        Intent iSpace = getIntent();
        if (iSpace.hasExtra(EXTRAS_ACCOUNT_ID)) {
            accountId = iSpace.getStringExtra(EXTRAS_ACCOUNT_ID);
        } else {
            accountId = AccountManager.getCurrentAccountId();
        }

        if (iSpace.hasExtra(RetweetsSpace.EXTRAS_OWNER_ID)) {
            // The extra falls back to the account's Twitter id; a non-positive owner id is also
            // replaced by it just after.
            myId = iSpace.getLongExtra(RetweetsSpace.EXTRAS_OWNER_ID, AccountManager.getTwitterID(accountId));
        } else {
            myId = AccountManager.getTwitterID(accountId);
        }
        if (myId <= 0) {
            myId = AccountManager.getTwitterID(accountId);
        }

        // Content must be set before initUI looks up the tab host and title bar views.
        setContentView(R.layout.retweets_space);

        // Tracking activity view
        if (savedInstanceState == null) { 	// avoid tracking activity view on flipping
            Metrics metrics = Metrics.getInstance(getApplicationContext());
            metrics.trackActivityView(TAG);
        }

        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Opens SearchSpace instead of the system search and reports the request as handled.
        startActivity(new Intent(this, SearchSpace.class));
        return true;
    }

    private void initUI() {

        tabHost = getTabHost();

        tabByOthers = tabHost.newTabSpec("tabByOthers");
        tabByOthers.setIndicator(getText(R.string.retweets_by_others));
        Intent iByOthers = new Intent(this, RetweetsTimeline.class);
        // Each tab passes its own type value and the shared owner id to RetweetsTimeline, and its
        // indicator label names the list.
        iByOthers.putExtra("ui.twitter.retweetstimeline.type", 4);
        iByOthers.putExtra("ui.twitter.retweetstimeline.owner_id", myId);
        tabByOthers.setContent(iByOthers);
        tabHost.addTab(tabByOthers);

        tabByMe = tabHost.newTabSpec("tabByMe");
        tabByMe.setIndicator(getText(R.string.retweets_by_me));
        Intent iByMe = new Intent(this, RetweetsTimeline.class);
        iByMe.putExtra("ui.twitter.retweetstimeline.type", 5);
        iByMe.putExtra("ui.twitter.retweetstimeline.owner_id", myId);
        tabByMe.setContent(iByMe);
        tabHost.addTab(tabByMe);

        tabOfMe = tabHost.newTabSpec("tabOfMe");
        tabOfMe.setIndicator(getText(R.string.retweets_of_me));
        Intent iOfMe = new Intent(this, RetweetsTimeline.class);
        iOfMe.putExtra("ui.twitter.retweetstimeline.type", 6);
        iOfMe.putExtra("ui.twitter.retweetstimeline.owner_id", myId);
        tabOfMe.setContent(iOfMe);
        tabHost.addTab(tabOfMe);

        // Opens on the by-others tab.
        tabHost.setCurrentTab(TAB_BY_OTHERS);

        View titleLogo = findViewById(R.id.titlebar_logo);
        titleLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent iHome = new Intent(RetweetsSpace.this, Space.class);
                // CLEAR_TOP returns to an existing Space on the back stack, finishing the
                // activities above it instead of stacking another.
                iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(iHome);
            }
        });
        TextView titleSpring = (TextView)findViewById(R.id.titlebar_spring);
        titleSpring.setText(R.string.retweets_title);
        titleSpring.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.printLogInfo("CLICK", "DING DONG >>> GO TO TOP");

                Activity a = getCurrentActivity();
                // Only tab activities that are ListActivity can scroll; their list is captured for
                // scrollUp before the first step.
                if (a instanceof ListActivity) {
                    // Perform haptic feedback
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    listView = ((ListActivity)a).getListView();
                    callMe();
                }
            }
        });
        View titleRefresh = findViewById(R.id.titlebar_refresh);
        titleRefresh.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
                Utils.printLogInfo("CLICK", "DING DONG >>> REFRESH");
                // The current tab activity is cast to RetweetsTimeline, since every tab here hosts
                // that class.
                Activity a = getCurrentActivity();
                ((RetweetsTimeline)a).getNew();
            }
        });
        View titleCompose = findViewById(R.id.titlebar_compose);
        titleCompose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // empty the cached account selector's items
                Composer.clearAccountSelectorArrays();
                final Intent iComposer = new Intent(getApplication(), Composer.class);
                startActivity(iComposer);
            }
        });
        View titleSearch = findViewById(R.id.titlebar_search);
        titleSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplication(), SearchSpace.class));
            }
        });

        final RadioButton btnByOthers = (RadioButton)findViewById(R.id.rt_by_others);
        final RadioButton btnByMe = (RadioButton)findViewById(R.id.rt_by_me);
        final RadioButton btnOfMe = (RadioButton)findViewById(R.id.rt_of_me);

        btnByOthers.setText(R.string.retweets_by_others);
        btnByMe.setText(R.string.retweets_by_me);
        btnOfMe.setText(R.string.retweets_of_me);

        RadioGroup rg =(RadioGroup) findViewById(R.id.tab_states);
        // The radio buttons drive tab switching: the checked button is bolded and the other two
        // are reset.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {         
              public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rt_by_others:
                        btnByOthers.setTypeface(Typeface.DEFAULT_BOLD);
                        btnByMe.setTypeface(Typeface.DEFAULT);
                        btnOfMe.setTypeface(Typeface.DEFAULT);
                        RetweetsSpace.this.tabHost.setCurrentTab(TAB_BY_OTHERS);
                        break;
                    case R.id.rt_by_me:
                        btnByOthers.setTypeface(Typeface.DEFAULT);
                        btnByMe.setTypeface(Typeface.DEFAULT_BOLD);
                        btnOfMe.setTypeface(Typeface.DEFAULT);
                        RetweetsSpace.this.tabHost.setCurrentTab(TAB_BY_ME);
                        break;
                    case R.id.rt_of_me:
                        btnByOthers.setTypeface(Typeface.DEFAULT);
                        btnByMe.setTypeface(Typeface.DEFAULT);
                        btnOfMe.setTypeface(Typeface.DEFAULT_BOLD);
                        RetweetsSpace.this.tabHost.setCurrentTab(TAB_OF_ME);
                        break;
                    default:
                        break;
                }
              }                     
        });

    }

    private void callMe() {
        // Positions 0 and 1 count as already at the top. Otherwise one scrollUp step is posted to
        // the list's handler, so each step runs on a later turn of the UI message loop.
        if (listView.getFirstVisiblePosition() > 1) {
            listView.getHandler().post(scrollUp);
        }
    }

}
