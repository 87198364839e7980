/*
 * Shows one stored tweet for an account: onCreate works out the tweet id and account from the
 * launching Intent, reads the row from the local content provider with PROJECTION, and fills the
 * screen in initUI. If the row is missing, getTweet fetches it over the network and showTweet
 * queries the provider again. Favoriting, retweeting, deleting, expanding a long message and
 * reporting spam each run the service call on a background thread and then post one of the result
 * Runnables to the UI thread. Those Runnables reach the live screen through the static INSTANCE.
 * Failures travel through the shared dialogId and errorMsg fields, which showError turns into a
 * dialog built by onCreateDialog or into a toast. The spam-report task is handed across
 * configuration changes by onRetainNonConfigurationInstance and reattached in onCreate.
 */
package com.veldalin.ui.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.veldalin.R;
import com.veldalin.common.LoadingTask;
import com.veldalin.core.AccountManager;
import com.veldalin.core.MiscServiceManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.PictureView;
import com.veldalin.ui.Space;
import com.veldalin.ui.util.GeoClick;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.ui.util.LinkSpan;
import com.veldalin.ui.widget.Widget1Configure;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Tweet extends Activity
{
	/**
	 * Serves as the screen name passed to Metrics in onCreate and as the log tag in setAd.
	 */
	private final static String TAG = "TWITTER/TWEET";

	/**
	 * Bundle key under which onSaveInstanceState keeps theRetweetId, so a recreated screen queries
	 * the retweet row rather than the original.
	 */
	private final static String BUNDLE_RETWEET_ID = "ui.twitter.tweet.retweet_id";
	/**
	 * Ids stored in dialogId by the background threads; showError passes them to showDialog and
	 * onCreateDialog builds the matching alert.
	 */
	private static final int DIALOG_CONNECTION_ERROR = 0;
	private static final int DIALOG_SQLITE_ERROR = 1;
	private static final int DIALOG_UNAUTHORIZED = 2;
	private static final int DIALOG_NOT_FOUND = 3;

	private static final int DIALOG_RETWEET_MENU = 4;
	private static final int DIALOG_RETWEET_ERROR = 5;

	private static final int DIALOG_FATAL_CONNECTION_ERROR = 7;

	private final static String ACTION_VIEW = "android.intent.action.VIEW";
	public static final String EXTRAS_MESSAGE_ID = "ui.twitter.tweet.message_id";
	public static final String EXTRAS_ACCOUNT_ID = "ui.twitter.tweet.account_id";
	
	/**
	 * When this extra comes with a widget_ action, onCreate makes it the current account and
	 * onDestroy restores prevAccount.
	 */
	public static final String EXTRAS_WIDGET_ACCOUNT = "ui.twitter.tweet.widget_account";
	
	/**
	 * Menu item id added by onCreateContextMenu for the message text; onContextItemSelected
	 * matches it in the same switch as the resource ids.
	 */
	private static final int CONTEXT_COPY_LINK = 0;

	/**
	 * getLocation uses these two to build the short address: the locality, then SEPARATOR, then
	 * the state for US addresses or the country name for all others.
	 */
	protected static final String US_CODE = "US";
	protected static final String SEPARATOR = ", ";
	/**
	 * initUI looks for this prefix inside each link of the message; the rest of the link after its
	 * length becomes the id sent to getTwitLonger.
	 */
	protected static final String TWITLONGER_HOST = "http://tl.gd/";
	
	/**
	 * The background threads cannot reach this activity through a reference they hold, so their
	 * result Runnables go through INSTANCE. onCreate and onResume set it to the visible screen,
	 * onDestroy clears it only if it still points here, and every Runnable checks it for null, so
	 * a reply that arrives after the screen is gone does nothing.
	 */
	private static Tweet INSTANCE = null;

	/**
	 * Every query of the tweet row (onCreate, showTweet, showRetweet) uses this projection, and
	 * all readers look the columns up by name with getColumnIndex, so a column read elsewhere must
	 * be listed here.
	 */
	private final static String[] PROJECTION = new String[] {
		"_id", "my_tweet_id", "sender_id",
		"message", "source", "in_reply_to_status_id",
		"in_reply_to_screen_name", "favorited",
		"tweet_sent", "latitude", "longitude",
		"retweeted_by_id", "retweet_count", "original_id",
		"tweet_type", "urls", "media",
		"screen_name", "full_name", "avatar_url",
		"protected"
	};

	private ImageView trash;
	private TextView tvMessage;

	private CheckBox star;
	
	private View loadingBar;
	private ProgressDialog loadingDialog;

	private Animation aniRotate;

	private Cursor myCursor;
	private long messageId;
	/**
	 * -1 means no dialog is pending; showError shows a dialog for any value of 0 or more,
	 * otherwise a toast when errorMsg is non-empty.
	 */
	private int dialogId = -1;
	private String errorMsg = "";
	/**
	 * Stays -1 until retweet() stores the new status id; while it is set, the queries in onCreate
	 * and showRetweet and the in-reply button use it in place of messageId.
	 */
	private long theRetweetId = -1;
	private String accountId;

	/**
	 * Link spans of the rendered message text, rebuilt by every initUI; used to find the pressed
	 * link for copying and to find long-message links.
	 */
	private ArrayList<LinkSpan> urlSpans;

	/**
	 * Written by the geocoding thread and read by showLocation; once both are non-null, initUI
	 * reuses them instead of geocoding again.
	 */
	private String mSmallAddress;
	private String mFullAddress;

	private TwitterServiceManager srvManager;
	
	/**
	 * Non-null while a spam report runs; it is handed to the next instance on a configuration
	 * change and cleared by the task's onPostExecute.
	 */
	private LoadingTask<Void, Void, Void> taskReportSpam;
   	/**
   	 * Account that was current before a widget launch switched accounts; onDestroy sets it back.
   	 */
   	private String prevAccount;
	
	/**
	 * List returned by Utils.applyFullSpan; initUI treats a non-empty list as an image attachment
	 * and reads element 1 as the image URL.
	 */
	private ArrayList<CharSequence> preview;
	/**
	 * Set by the getTwitLonger thread, then written into the stored tweet by showTwitLonger.
	 */
	String longTweet;
	/**
	 * Link under the press when the message context menu opened; the copy item copies it and then
	 * clears it.
	 */
	private static String currentLink;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

	    Utils.enableDump(getApplicationContext());
	    	    
	    // Set before any background work starts, so that the result Runnables posted later find
	    // this screen.
	    INSTANCE = this;
	
	    Intent intent = getIntent();
	    // Account choice: an explicit extra wins; otherwise the current account is used, after
	    // loading it from storage if none is loaded yet.
	    if(intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
	        accountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
	    } else if(AccountManager.getCurrentAccount() == null) {
    		AccountManager.loadCurrentAccount(getApplicationContext());
		    accountId = AccountManager.getCurrentAccountId();
	    } else {
	        accountId = AccountManager.getCurrentAccountId();
	    }
	    
	    srvManager = TwitterServiceManager.getInstance();
	    
	    String action = intent.getAction();
	    if (action != null && action.startsWith("widget_")) {
	    	
	    	// The action has the form widget_<number>; for "widget_12" the text after the first
	    	// underscore is "12", and that widget id is used to read the tweet id the widget
	    	// stored.
	    	int widgetID = Integer.valueOf(action.substring(action.indexOf("_")+1));
	    	
	    	messageId = Widget1Configure.loadTweetIdPref(this.getApplicationContext(), widgetID);
            
    		Utils.printLogInfo("TWEET", "onCreate() tweetId: " + messageId);
    		
    		if(intent.hasExtra(EXTRAS_WIDGET_ACCOUNT)) {
    			// The previous account is saved before switching, so onDestroy can switch back
    			// when this screen closes.
    			prevAccount = AccountManager.getCurrentAccountId();
    			AccountManager.setCurrentAccount(getApplicationContext(), intent.getStringExtra(EXTRAS_WIDGET_ACCOUNT));
    			accountId = AccountManager.getCurrentAccountId();
    		}

    		// A widget with no stored tweet id gives 0 or less, and there is nothing to show.
    		if(messageId <= 0) {
    			finish();
    			return;
    		}
    		
	    } else if (action != null && action.equals(ACTION_VIEW)) {
	        	        
	        // A VIEW link is handled under the account of the Twitter type, which also becomes the
	        // current account.
	        String accountIdByType = Utils.getAccountIdByType(DB.Accounts.TYPE_TWITTER);
	        
	        if(accountIdByType != null) {
	            AccountManager.setCurrentAccount(this, accountIdByType);
	            accountId = accountIdByType;
	            
                try {
                    String dataString = intent.getDataString();
                    // A path containing /status/ is read as a tweet link, and its last segment is
                    // parsed as the id: a link ending in /status/123 gives 123. Any other link
                    // ends this screen after it opens Space or a profile.
                    if(dataString.contains("/status/")) {
                        messageId = Long.parseLong(dataString.substring(dataString.lastIndexOf('/')+1));
                    } else {
                        // A link to the bare host, with or without a trailing slash, goes to the
                        // home screen and clears the activities above it.
                        if(dataString.endsWith("twitter.com") || dataString.endsWith("twitter.com/")) {
                            Intent iHome = new Intent(this, Space.class);
                            iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            iHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            startActivity(iHome);
                        } else {
                            // Otherwise the last path segment is taken as a screen name; an empty
                            // segment or the text "null" opens nothing.
                            String userName = dataString.substring(dataString.lastIndexOf('/')+1);
                            if(!TextUtils.isEmpty(userName) && !userName.equalsIgnoreCase("null")) {
                                Intent iProfile = new Intent(this, Profile.class);
                                iProfile.putExtra("ui.twitter.profile.user_screen_name", userName);
                                iProfile.putExtra("ui.twitter.profile.account.id", accountIdByType);
                                startActivity(iProfile);
                            }
                        }
                        
	                    finish();
	                    return;
                    }
                } catch (Exception e) {
                    // A missing data string or an id that is not a number lands here and closes
                    // the screen without showing anything.
                    finish();
                    return;
                }
	            
	        }
	        
	    } else {
	        messageId = intent.getLongExtra(EXTRAS_MESSAGE_ID, -1);
	    }
	    
	    // Restored before the query so that, after a retweet, a recreated screen keeps showing the
	    // retweet row.
	    if(savedInstanceState != null) {
	        theRetweetId = savedInstanceState.getLong(BUNDLE_RETWEET_ID, -1);
	    }
	    
	    setContentView(R.layout.tweet);
	    
	    // Counts only fresh views; recreations after a rotation or a restore are not tracked
	    // again.
	    if(savedInstanceState == null) {
		    Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
	    }
	    
	
	    // Fill the Action Bar
	    initActionBar();
	    
		try {
    		// The tweet URI carries the id, and the selection limits the row to this account, so
    		// the same tweet stored for another account is not matched.
    		myCursor = DbProvider.contentResolver.query(ContentUris.withAppendedId(DB.Twitter.Tweets.URI, theRetweetId == -1 ? messageId : theRetweetId), PROJECTION, "tweets.account_id=?", new String[] {accountId}, null);
    		startManagingCursor(myCursor);
		} catch (SQLiteException e) {
			errorMsg = e.getMessage();
			dialogId = DIALOG_SQLITE_ERROR;
		    runOnUiThread(showError);
		    return;
		}
	    
	    // A stored row is rendered at once. Otherwise the empty cursor is released, and getTweet
	    // fetches the tweet and queries again in showTweet.
	    if(myCursor.moveToFirst()) {
			initUI(true);
	    } else {
		    stopManagingCursor(myCursor);
	    	myCursor.close();
	    	
	    	getTweet();
	    }

		// A spam report started before a configuration change is reattached here, so its
		// onPostExecute reports to this screen, and the spinner is shown again.
		taskReportSpam = (LoadingTask<Void, Void, Void>)getLastNonConfigurationInstance();
		if(taskReportSpam != null) {
			taskReportSpam.attachContext(this);
			showLoading();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Handlers read the cursor's current row without moving it, so the cursor is rewound to
		// the single row whenever the screen becomes visible.
		if(myCursor != null && !myCursor.isClosed()) {
		    myCursor.moveToFirst();
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		INSTANCE = this;
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        Utils.printLogInfo("TWEET", "onRestart()");
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong(BUNDLE_RETWEET_ID, theRetweetId);
    }

	@Override
    protected void onPause() 
    {
		// Drops any pending error, so that a showError run without a new error neither reopens a
		// stale dialog nor repeats a toast.
		dialogId = -1;
        errorMsg = "";
        super.onPause();
    }
	
	@Override
	protected void onStop()
	{
	    super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
  		Intent intent = getIntent();
        
        String action = intent.getAction();
        // Undoes the account switch made in onCreate for widget launches that carried an account
        // extra.
        if (action != null && action.startsWith("widget_")) {
        	if(intent.hasExtra(EXTRAS_WIDGET_ACCOUNT)) { 
        		AccountManager.setCurrentAccount(getApplicationContext(), prevAccount);
        	}
        }
	    // Unhooks a running spam report from this screen; the task's callbacks test getContext()
	    // for null before touching the screen.
	    if(taskReportSpam != null) {
	        taskReportSpam.detachContext();
	    }
		super.onDestroy();
		// Clears INSTANCE only if a newer screen has not already replaced it.
		if(INSTANCE == this) {
			INSTANCE = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
	    // A running spam report, or null, becomes getLastNonConfigurationInstance() for the next
	    // instance.
	    return taskReportSpam;
	}	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		switch(v.getId())
		{
		case R.id.tweet_profile:
			menu.setHeaderTitle(myCursor.getString(myCursor.getColumnIndex("full_name")));
			getMenuInflater().inflate(R.menu.context_tweet_profile, menu);
			break;
		case R.id.tweet_message:
		    // The copy item is added only when the press falls on a link; otherwise the menu for
		    // the message stays empty.
		    currentLink = LinkSpan.getSelectedUrlFromTextView(urlSpans, tvMessage);
			if(!TextUtils.isEmpty(currentLink)) {
				menu.setHeaderTitle(R.string.opt_copy);
				menu.add(0, CONTEXT_COPY_LINK, 0, getString(R.string.copy_url));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.context_profile:
			Intent intent = new Intent(getApplication(), Profile.class);
			intent.putExtra("ui.twitter.profile.user_id", myCursor.getLong(myCursor.getColumnIndex("sender_id")));
			intent.putExtra("ui.twitter.profile.user_screen_name", myCursor.getString(myCursor.getColumnIndex("screen_name")));
			intent.putExtra("ui.twitter.profile.account.id", accountId);
			startActivity(intent);
			break;
		case R.id.context_view_tweets:
			Intent iTweets = new Intent(getApplication(), Timeline.class);
			iTweets.putExtra("ui.twitter.timeline.type", DB.Twitter.Timelines.TYPE_USER_TIMELINE);
			iTweets.putExtra("ui.twitter.timeline.user_id", myCursor.getLong(myCursor.getColumnIndex("sender_id")));
            iTweets.putExtra("ui.twitter.timeline.account_id", accountId);
			startActivity(iTweets);
			break;
		case R.id.context_reply:
			Utils.reply(this, myCursor.getString(myCursor.getColumnIndex("screen_name")),
					myCursor.getString(myCursor.getColumnIndex("message")),
					String.valueOf(messageId), accountId);
			break;
		case R.id.context_message:
			Composer.clearAccountSelectorArrays();
			Intent iComposer = new Intent(getApplication(), Composer.class);
			iComposer.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
			iComposer.putExtra("com.veldalin.ui.composer.to", "@" + myCursor.getString(myCursor.getColumnIndex("screen_name")));
			iComposer.putExtra("com.veldalin.ui.account_id", accountId);
			startActivity(iComposer);
			break;
		case CONTEXT_COPY_LINK: // copy link
			// currentLink is cleared after copying, so a later copy needs a fresh press on a link.
			if(currentLink != null) {
				Utils.copyToClipboard(this, currentLink);
				currentLink = null;
			}
			break;
		}

		// The base result is returned for every item, including those already handled above.
		return super.onContextItemSelected(item);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The menu for the account's own tweets is used when the sender id equals the account's
		// user id.
		if (myCursor.getLong(myCursor.getColumnIndex("sender_id")) == AccountManager.getTwitterID(accountId)) {
			getMenuInflater().inflate(R.menu.options_tweet_own, menu);
		} else {
		    getMenuInflater().inflate(R.menu.options_tweet, menu);
		}
		
		return true;
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The favorite item's title follows the stored favorited flag each time the menu opens.
        boolean bFav =  myCursor.getInt(myCursor.getColumnIndex("favorited")) > 0;

        MenuItem miFavorite = menu.findItem(R.id.opt_favorite);
        miFavorite.setTitle(getString(bFav ? R.string.context_unfavorite : R.string.context_favorite));

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        String sScreenName = myCursor.getString(myCursor.getColumnIndex("screen_name"));
        
        switch(item.getItemId())
        {
        case R.id.opt_profile:
            Intent iProfile = new Intent(getApplication(), Profile.class);
            iProfile.putExtra("ui.twitter.profile.user_id", myCursor.getLong(myCursor.getColumnIndex("sender_id")));
            iProfile.putExtra("ui.twitter.profile.user_screen_name", sScreenName);
            iProfile.putExtra("ui.twitter.profile.account.id", accountId);
            startActivity(iProfile);
            break;
        case R.id.opt_copy:
            String sMessage = myCursor.getString(myCursor.getColumnIndex("message"));
            Utils.copyToClipboard(Tweet.this, sMessage);
            break;
        case R.id.opt_delete:
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.context_delete)
                    .setMessage(R.string.remove_tweet_ask);
            deleteDialog.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // This delete passes the row's my_tweet_id, whereas the trash icon in
                        // initUI passes messageId.
                        removeTweet(myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")));
                    }
                }
            ).setNegativeButton(R.string.button_cancel,
              new DialogInterface.OnClickListener()
              {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                      dialog.cancel();
                  }
              }
            ).show();
            break;
        case R.id.opt_dm:
            Composer.clearAccountSelectorArrays();
            Intent iComposer = new Intent(getApplication(), Composer.class);
            iComposer.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
            iComposer.putExtra("com.veldalin.ui.composer.to", "@" + sScreenName);
            iComposer.putExtra("com.veldalin.ui.account_id", accountId);
            startActivity(iComposer);
            break;
        case R.id.opt_favorite:
            // Clicks on the star are blocked until favoriteToast or showError restores them; the
            // requested state is the opposite of what the star shows now.
            star.setClickable(false);
            favorite(messageId, !star.isChecked());
            break;
        case R.id.opt_spam: {
        	long userId = myCursor.getLong(myCursor.getColumnIndex("sender_id"));
            // The report names the tweet's sender and passes the account's own user id as the
            // owner.
            reportSpamAlert(accountId, userId, AccountManager.getTwitterID(accountId));
            break;
        	}
        }

        // Returns true for every item, so the base handling result is ignored.
        return true;
    }

	@Override
    protected Dialog onCreateDialog(int id)
	{
	    // Each case fills in the one builder; an unknown id returns null, so no dialog is shown.
	    Dialog dialog = null;
	    AlertDialog.Builder b = new AlertDialog.Builder(this);
	    
	    switch(id) {
	        case DIALOG_CONNECTION_ERROR:
		        b.setIcon(android.R.drawable.ic_dialog_alert);
		        b.setTitle(R.string.error_title);
		        b.setMessage(errorMsg);
		        b.setPositiveButton(R.string.button_ok, null);
	            break;
	        case DIALOG_SQLITE_ERROR:
	        b.setIcon(android.R.drawable.ic_dialog_alert);
	        b.setTitle(R.string.error_title);
	        b.setMessage(errorMsg);
	        b.setPositiveButton(R.string.button_ok,
	                new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			            	finish();
			            }
			        }
	        );
	        // The message is already held by the builder, so clearing it keeps showError from also
	        // showing it as a toast later.
	        errorMsg = "";
	        break;
		case DIALOG_NOT_FOUND:
		case DIALOG_UNAUTHORIZED:
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setTitle(R.string.tweet_na_title);
			b.setMessage(R.string.tweet_na_message);
	        b.setPositiveButton(R.string.button_ok,
		            new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			            	finish();
			            }
			        }
			    );
			break;
		case DIALOG_RETWEET_MENU:
			b.setTitle(R.string.tweet_retweet_menu_title);
			// Item 0 retweets directly; item 1 opens the composer with the tweet quoted, for the
			// same account.
			b.setItems(new CharSequence[] {
					getString(R.string.tweet_retweet_menu_retweet),
					getString(R.string.tweet_retweet_menu_quote)},
					new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        switch(which) {
	                        case 0:
	                        	retweet();
								break;
	                        case 1:
								Utils.quote(Tweet.this,
										myCursor.getString(myCursor.getColumnIndex("screen_name")),
										myCursor.getString(myCursor.getColumnIndex("message")),
										accountId);
								break;
							}
	                	}
	            	}
			);
			break;
		
		case DIALOG_RETWEET_ERROR:
		    b.setIcon(android.R.drawable.ic_dialog_alert);
          	b.setTitle(R.string.retweet_error_title);
          	b.setMessage(R.string.retweet_error_message);
          	b.setPositiveButton(R.string.button_ok,
        			new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			            	dialog.cancel();
			            }
			        }
			    );
          	break;
		case DIALOG_FATAL_CONNECTION_ERROR:
	        b.setIcon(android.R.drawable.ic_dialog_alert);
	        b.setTitle(R.string.error_title);
	        b.setMessage(errorMsg);
	        b.setPositiveButton(R.string.button_ok,
	                new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			            	finish();
			            }
			        }
	        );
	        break;
		default:
			return dialog;
	    }

		// Marks the error as handled. showError calls removeDialog before showDialog, so every
		// error builds a fresh dialog with the current errorMsg.
		dialogId = -1;
	    dialog = b.create();
		
	    return dialog;
    }

	@Override
	public boolean onSearchRequested() {
        // Search is refused while the modal loading dialog is showing.
        if (!(loadingDialog != null && loadingDialog.isShowing())) {
	        startActivity(new Intent(getApplication(), SearchSpace.class));
    	    return true;
    	} else {
    	    return false;
    	}
	}

    private void initActionBar() {
            // Must run before any showLoading or hideLoading call, since those use loadingBar and
            // aniRotate; onCreate calls it before querying or fetching.
            aniRotate = Utils.createAniRotate();
            loadingBar = findViewById(R.id.titlebar_loading);

        findViewById(R.id.titlebar_logo).setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent iHome = new Intent(Tweet.this, Space.class);
                    iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(iHome);
                }
            }
        );

        TextView tvTitle = (TextView) findViewById(R.id.titlebar_spring);
        tvTitle.setText(R.string.context_title_tweet);
        
        findViewById(R.id.titlebar_reply).setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Utils.reply(Tweet.this, myCursor.getString(myCursor.getColumnIndex("screen_name")),
                            myCursor.getString(myCursor.getColumnIndex("message")), Long.toString(messageId), accountId);
                }
            }
        );
        
        findViewById(R.id.titlebar_retweet).setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        showDialog(DIALOG_RETWEET_MENU);
                    }
                }
            );

        findViewById(R.id.titlebar_share).setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // For a retweet row, the share names the retweeter, looked up in authors, and
                    // builds the status URL from the retweeter's screen name and my_tweet_id; the
                    // original author is passed as the last argument.
                    if (myCursor.getLong(myCursor.getColumnIndex("retweeted_by_id")) > 0) {
                    	
                    	Cursor c = DbProvider.contentResolver.query(
                    			ContentUris.withAppendedId(DB.Twitter.Authors.URI, 
                    				myCursor.getLong(myCursor.getColumnIndex("retweeted_by_id"))), 
                    				new String[] { "_id", "screen_name", "full_name" }, 
                    				null, null, null);

                    	// If the retweeter is not in authors, nothing is shared.
                    	if(c != null && c.moveToFirst()) {
                    		String fullName = c.getString(c.getColumnIndex("full_name"));
                    		String rtBy = c.getString(c.getColumnIndex("screen_name"));
                    		String statusUrl = "http://twitter.com/" + rtBy + "/status/" + myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));
                    		String message = myCursor.getString(myCursor.getColumnIndex("message"));

                            // INTENT - Share
                            Utils.shareByEmail(Tweet.this, fullName, rtBy, message, statusUrl, myCursor.getString(myCursor.getColumnIndex("screen_name")));
                    	}
                    	
                    	if(c != null && !c.isClosed()) {
                    	    c.close();
                    	}
                    } else {
                        // For an ordinary tweet, the status URL uses the author's screen name and
                        // messageId, and the display name is taken from the name already on
                        // screen.
                        String screenName = myCursor.getString(
                            myCursor.getColumnIndex("screen_name"));
    	                String statusUrl = "http://twitter.com/" + screenName + "/status/" + 
    	                    messageId;
    
    	                // INTENT - Share
    	                Utils.shareByEmail(Tweet.this, ((TextView) findViewById(R.id.tweet_profile_name)).getText().toString(), screenName,
    	                        myCursor.getString(myCursor.getColumnIndex("message")), statusUrl, null);
                    }
                }
            }
        );
    }
    
	/**
	 * Renders the cursor's current row into every view and wires the handlers. showTweet and
	 * showRetweet call it with true; showTwitLonger calls it with false after replacing the text,
	 * so the expand button is not set up again.
	 */
	private void initUI(boolean parseTwitLonger) //true if checking Twitlonger is needed, false when switching views
	{	
		final String screenName = myCursor.getString(myCursor.getColumnIndex("screen_name"));
		final String tweet = myCursor.getString(myCursor.getColumnIndex("message"));
		final long senderId = myCursor.getLong(myCursor.getColumnIndex("sender_id"));
		final String fullName = myCursor.getString(myCursor.getColumnIndex("full_name"));
		final long time = myCursor.getLong(myCursor.getColumnIndex("tweet_sent"));
		final int isProtected = myCursor.getInt(myCursor.getColumnIndex("protected"));
		final int isFavorite = myCursor.getInt(myCursor.getColumnIndex("favorited"));
		final String source = myCursor.getString(myCursor.getColumnIndex("source"));
		final String avatarUrl = myCursor.getString(myCursor.getColumnIndex("avatar_url"));
		final long replyId = myCursor.getLong(myCursor.getColumnIndex("in_reply_to_status_id"));
		final String replyTo = myCursor.getString(myCursor.getColumnIndex("in_reply_to_screen_name"));
		final double latitude = myCursor.getDouble(myCursor.getColumnIndex("latitude"));
		final double longitude = myCursor.getDouble(myCursor.getColumnIndex("longitude"));
		final long retweeterID = myCursor.getLong(myCursor.getColumnIndex("retweeted_by_id")); 
		final int rtCount = myCursor.getInt(myCursor.getColumnIndex("retweet_count"));
		final long originalId = myCursor.getLong(myCursor.getColumnIndex("original_id"));
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Avatars are on unless the preference turns them off; the image is requested at 72 by 72
		// scaled by screen density.
		if (sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true)) {
    		ImageView imgPreview = (ImageView)findViewById(R.id.tweet_profile_preview);
    		imgPreview.setVisibility(View.VISIBLE);
			ImageDownloader.getInstance().getPicture(imgPreview, avatarUrl, 72, 72, getResources().getDisplayMetrics().density, "/Android/data/com.veldalin/cache/avatars/", R.drawable.john_doe_large, 0);
		} else {
		    findViewById(R.id.tweet_profile_preview).setVisibility(View.GONE);
		}

		
		View group = findViewById(R.id.tweet_profile);
		group.setOnCreateContextMenuListener(this);
		group.setOnClickListener(
		        new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getApplication(), Profile.class);
                        intent.putExtra("ui.twitter.profile.user_id", senderId);
                        intent.putExtra("ui.twitter.profile.user_screen_name", screenName);
                        intent.putExtra("ui.twitter.profile.account.id", accountId);
                        startActivity(intent);

                    }
                }
		        );
		
		TextView tvName = (TextView)findViewById(R.id.tweet_profile_name);
		tvName.setText(fullName);

		if (isProtected == 1) {
			findViewById(R.id.tweet_profile_protected).setVisibility(View.VISIBLE);
		}
		
		TextView tvScreenName = (TextView)findViewById(R.id.tweet_profile_screen_name);
		tvScreenName.setText("@" + screenName);

		tvMessage = (TextView)findViewById(R.id.tweet_message);
		// The message text gets a context menu so a long press on a link can offer copying it.
		registerForContextMenu(tvMessage);

		HashMap<String,String> urls = Utils.splitUrls(myCursor.getString(myCursor.getColumnIndex("urls")));
		
		// Sets the linked, expanded text on tvMessage and returns the attachment preview list used
		// further down.
		preview = Utils.applyFullSpan(this, tvMessage, tweet, true, true, urls, myCursor.getString(myCursor.getColumnIndex("media")), accountId);	
		
		// The spans are taken from the text just set, so they match what the user sees.
		urlSpans = LinkSpan.getUrlSpans(tvMessage.getText());

		if (parseTwitLonger && urlSpans != null && !urlSpans.isEmpty()) {
			
			String shortMessageId = null;
			
			// Every link is checked, and the last one containing TWITLONGER_HOST decides the id.
			for (LinkSpan linkSpan : urlSpans)
			{
				String link = linkSpan.getLink();
				
				if (link != null && link.contains(TWITLONGER_HOST)) {
					// For a link made of TWITLONGER_HOST followed by "abc", the id is "abc".
					shortMessageId = link.substring(TWITLONGER_HOST.length());
				}
			}
						
			// The expand button appears only when such a link was found; showTwitLonger hides it
			// again after the full text is stored.
			if (shortMessageId != null) {
				
				final String finalShortMessageId = shortMessageId;
				Button expand = (Button)findViewById(R.id.tweet_btn_expand_twitlonger);
				expand.setVisibility(View.VISIBLE);
				
				expand.setOnClickListener(
				        new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v)
		                    {
	                        	getTwitLonger(finalShortMessageId);
		                    }
		                }
		        	);
			}
			
		}
		
		TextView tvUpdated = (TextView)findViewById(R.id.tweet_updated);
		String updated = DateUtils.formatDateTime(getApplicationContext(), time,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
		tvUpdated.setText(updated);

		TextView tvVia = (TextView)findViewById(R.id.tweet_via);
		// The client name is off unless the preference turns it on; INVISIBLE keeps its space in
		// the layout.
		if (sharedPrefs.getBoolean(getString(R.string.via_key), false)) {
			tvVia.setText("via " + source);
			tvVia.setVisibility(View.VISIBLE);
		} else {
			tvVia.setVisibility(View.INVISIBLE);
		}

		star = (CheckBox)findViewById(R.id.tweet_favicon);
		star.setChecked(isFavorite > 0);
		// Each initUI sets a new listener in place of the old one. The listener acts only while
		// the star is clickable, and disables the star until the request finishes.
		star.setOnCheckedChangeListener(
		        new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Code that changes the checked state while the star is not clickable,
                        // such as favoriteToast and showError, passes through here without sending
                        // a request.
                        if (star.isClickable()) {
                            star.setEnabled(false);
                            star.setClickable(false);
                            favorite(messageId, isChecked);
                        }
                    }
                }
		        );

		// The trash icon appears only on the account's own tweets; on other tweets trash stays
		// null, and showError checks for that.
		if (senderId == AccountManager.getTwitterID(accountId)) {
			trash = (ImageView)findViewById(R.id.tweet_delicon);
			trash.setVisibility(View.VISIBLE);
			trash.setOnClickListener(
			        new View.OnClickListener() {
			            
			            @Override
			            public void onClick(View v)
			            {
                            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(Tweet.this)
                                    .setTitle(R.string.context_delete)
                                    .setMessage(R.string.remove_tweet_ask);
                            deleteDialog.setPositiveButton(R.string.button_ok,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            removeTweet(messageId);
                                        }
                                    }
                                ).setNegativeButton(R.string.button_cancel,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            dialog.cancel();
                                        }
                                    }
                                ).show();
                        }
                    }
					);
		}
		
		ImageView iPreview = (ImageView) findViewById(R.id.tweet_image);
			
		// Image previews are on unless the preference turns them off. A preview hides the ad,
		// while a tweet without an image collapses the image view to 1 pixel high and loads an ad
		// in its place.
		if (sharedPrefs.getBoolean(getString(R.string.preview_pics_key), true)) {
			if (preview != null && !preview.isEmpty()) {
				iPreview.setVisibility(View.VISIBLE);
				// A non-empty preview list must hold at least two elements, since element 1 is the
				// URL for both the thumbnail and the full view.
				ImageDownloader.getInstance().getPicture(iPreview, preview.get(1).toString(), 300, 300,
						getResources().getDisplayMetrics().density, "/Android/data/com.veldalin/cache/",
						R.drawable.ic_attachment_image, ImageDownloader.TYPE_PREVIEW);
				
				iPreview.setOnClickListener(
				        new View.OnClickListener() {
					        public void onClick(View v)
					        {
					        	Intent pictureViewIntent = new Intent(getApplication(), PictureView.class);
					        	pictureViewIntent.putExtra("ui.pictureview.img_url", preview.get(1));
				                startActivity(pictureViewIntent);
				            }
				        }
				);
				
			} else {
				iPreview.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iPreview.getLayoutParams();
				lp.height=1;
				iPreview.setLayoutParams(lp);
				setAd(tweet);
			}
		} else {
			iPreview.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iPreview.getLayoutParams();
			lp.height=1;
			iPreview.setLayoutParams(lp);
			setAd(tweet);
		}
		
		// A positive in_reply_to_status_id marks a reply; the button appears only when the
		// replied-to author can be named.
		if (replyId > 0) {
			String author = replyTo;

			// With no stored screen name, the author is looked up through the sender of the
			// replied-to tweet in the local tables. A failed lookup leaves author null, so the
			// button stays hidden.
			if(author == null) {
				StringBuilder sbQuery = new StringBuilder(100);
				sbQuery.append("SELECT ");
				sbQuery.append("screen_name");
				sbQuery.append(" FROM ");
				sbQuery.append("authors");
				sbQuery.append(" WHERE ");
				sbQuery.append("_id");
				sbQuery.append("=(SELECT sender_id FROM tweets WHERE my_tweet_id=?)");
				
				try {
					author = DbProvider.queryForString(sbQuery.toString(), new String[] {String.valueOf(replyId)});
				}
				catch(Exception onE) {
					//Ignore any exception
					onE.printStackTrace();
				}
			}

			if(!TextUtils.isEmpty(author)) {
				Button in_reply = (Button)findViewById(R.id.tweet_btn_in_reply);
				StringBuilder sb = new StringBuilder(50);
				sb.append(getText(R.string.tweet_in_reply));
				sb.append(' ');
				sb.append('@');
				sb.append(author);
				in_reply.setText(sb);
				in_reply.setOnClickListener(
				        new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v)
                            {
                                Intent iTweets = new Intent(Tweet.this, Timeline.class);
                                // The timeline is opened with type -1 and the shown tweet's id,
                                // preferring theRetweetId, in the user_id extra.
                                iTweets.putExtra("ui.twitter.timeline.type", -1);
                                iTweets.putExtra("ui.twitter.timeline.user_id", theRetweetId == -1 ? messageId : theRetweetId);
                                iTweets.putExtra("ui.twitter.timeline.account_id", accountId);
                                startActivity(iTweets);
                            }
                        }
				        );
				in_reply.setVisibility(View.VISIBLE);
			}
		}
		
		Utils.printLogInfo("TWEET", "lat: " + latitude + " long: " + longitude);
		// The location row shows only when both coordinates are non-zero.
		if (latitude != 0 && longitude != 0) {
		    findViewById(R.id.tweet_geotag_layout).setVisibility(View.VISIBLE);
			Button btnLocation = (Button) findViewById(R.id.tweet_btn_geotag);
			btnLocation.setText(R.string.tweet_sent_from);
            GeoClick geoClickLstener = GeoClick.newInstance(this, latitude, longitude);
	        btnLocation.setOnClickListener(geoClickLstener);

	        // An address already resolved by an earlier geocoding is reused, so a re-render does
	        // not geocode again.
	        if (mSmallAddress != null && mFullAddress != null) {
	            runOnUiThread(showLocation);
	        } else {
	            getLocation(latitude, longitude);
	        }
		}

		// Builds the retweet label. A retweet by another user with retweet_count 3 reads as the
		// retweeted-by text, "@name & 2", then the plural of others. With no retweeter and a count
		// of 3, it reads as the same text, then "3" and the plural of people.
		if (retweeterID > 0 || rtCount > 0) {
			Button retweeterBtn = (Button) findViewById(R.id.tweet_btn_retweet_by);
			StringBuilder sb = new StringBuilder(50);
			sb.append(getText(R.string.tweet_retweeted_by));
			sb.append(' ');
			// A retweet by the account itself is labelled with the R.string.me text instead of a
			// screen name.
			if (retweeterID > 0) {
				if (retweeterID == AccountManager.getTwitterID(accountId)) {
					sb.append(getText(R.string.me));
				} else {
					StringBuilder sbQuery = new StringBuilder(100);
					sbQuery.append("SELECT ");
					sbQuery.append("screen_name");
					sbQuery.append(" FROM ");
					sbQuery.append("authors");
					sbQuery.append(" WHERE ");
					sbQuery.append("_id");
					sbQuery.append('=');
					sbQuery.append('?');
					sb.append('@');
					sb.append(DbProvider.queryForString(sbQuery.toString(), new String[] {String.valueOf(retweeterID)}));
				}
				// The retweeter is counted in rtCount, so the others number is rtCount minus 1,
				// and it is added only when that is at least 1.
				if (rtCount > 1) {
					sb.append(' ');
					sb.append('&');
					sb.append(' ');
					sb.append(rtCount - 1);
					sb.append(' ');
					sb.append(getResources().getQuantityText(R.plurals.others, rtCount - 1));
				}
			} else if (rtCount > 0) {
				sb.append(rtCount);
				sb.append(' ');
				sb.append(getResources().getQuantityText(R.plurals.people, rtCount));
			}
			retweeterBtn.setText(sb);
			retweeterBtn.setOnClickListener(
			        new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(Tweet.this, Friends.class);
                            intent.putExtra("ui.twitter.friends.type",
                                    DB.Twitter.UserLists.TYPE_RETWEETERS);
                            // The retweeters list is keyed by the original tweet id when the row
                            // has one, and by messageId otherwise.
                            intent.putExtra("ui.twitter.friends.user_id", originalId > 0 ? originalId : messageId);
                            intent.putExtra("ui.twitter.friends.account_id", accountId);
                            startActivity(intent);
                        }
                    }
			        );
			
			retweeterBtn.setVisibility(View.VISIBLE);
		}
	}
	
	public void setAd(String tweet) {
		// Ads load only when the com.veldalin.pro package is not installed; the emulator is
		// registered as a test device.
		if (!Utils.ifPackageExists("com.veldalin.pro", this)) {
			AdRequest ad = new AdRequest();
			ad.addTestDevice(AdRequest.TEST_EMULATOR);
			// The text is split on runs of non-word characters, and only words longer than 4
			// characters become ad keywords: "a new phone" yields just "phone".
			String[] words = TextUtils.split(tweet, "\\W+");


			for (String word : words) {
				if (word.length() > 4 ) {
					Utils.printLogInfo(TAG, word);

					ad.addKeyword(word);
				}
			}
		       // Look up the AdView as a resource and load a request.

			
		    AdView vAd = (AdView) this.findViewById(R.id.ad);
		    vAd.loadAd(ad);
		    vAd.setVisibility(View.VISIBLE);
			
		    // The listener only logs and records metrics; a failed ad load is ignored.
		    vAd.setAdListener(
		    		new AdListener ()
		    		{

						@Override
						public void onReceiveAd(Ad receivedAd)
						{
							Metrics.getInstance(getApplicationContext()).trackAppAction(Metrics.AppAction.GET, "AD_RECEIVE_TWITTER_TWEET");
						}

						@Override
						public void onFailedToReceiveAd(Ad failedAd, AdRequest.ErrorCode errorCode)
						{
						}

						@Override
						public void onPresentScreen(Ad presentedAd)
						{
							Utils.printLogInfo(TAG, "onPresentScreen");
							Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "AD_CLICK_TWITTER_TWEET");
						}

						@Override
						public void onDismissScreen(Ad dismissedAd)
						{
							Utils.printLogInfo(TAG, "onDismissScreen");
						}

						@Override
						public void onLeaveApplication(Ad leftAd)
						{
							Utils.printLogInfo(TAG, "onLeaveApplication");
						}
		    			
		    		}
		    		);

		   

		}


	}
	
	/**
	 * Posted by getLocation when geocoding ends and by initUI when addresses are cached. It
	 * appends the short address to the button text, stores the full address as the button's tag,
	 * and hides the geotag spinner.
	 */
	private final Runnable showLocation = new Runnable() {
        
        @Override
        public void run()
        {
            if(INSTANCE != null) {
                if(INSTANCE.mSmallAddress!= null) {
                    Button btnLocation = (Button) INSTANCE.findViewById(R.id.tweet_btn_geotag);
                    // The text is appended to whatever the button shows, so initUI resets it to
                    // the tweet_sent_from text before each run.
                    btnLocation.setText(btnLocation.getText()+" "+INSTANCE.mSmallAddress);
                }

                if(INSTANCE.mFullAddress != null) {
                    View geoclick = INSTANCE.findViewById(R.id.tweet_btn_geotag);
                    geoclick.setTag(INSTANCE.mFullAddress);
                }                
                INSTANCE.findViewById(R.id.geotag_loading).setVisibility(View.INVISIBLE);
            }
        }
    };
	
	private void getLocation(final double latitude, final double longitude) {
    	// The spinner stays visible until showLocation hides it, whether geocoding succeeds or
    	// not.
    	findViewById(R.id.geotag_loading).setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
            	
                Geocoder geocoder = new Geocoder(getApplication());
                
                try {
                    // Geocoder does network I/O, so it runs on this thread; only the first of at
                    // most one result is used.
                    List<Address> addreses = geocoder.getFromLocation(latitude, longitude, 1);
                    
                    StringBuilder smallAddress = new StringBuilder(64);
                    StringBuilder fullAddress = new StringBuilder(64);
                    
                    if (addreses.size() > 0) {
                        Address address = addreses.get(0);

                        int i = 0;
                        for (i = 0; i < address.getMaxAddressLineIndex(); i++) {
                        	fullAddress.append(address.getAddressLine(i));
                        	fullAddress.append(',');
                        	fullAddress.append(' ');
                        	
                        }
                        
                        if (address.getMaxAddressLineIndex() >= 0) {
                            fullAddress.append(address.getAddressLine(address.getMaxAddressLineIndex()));
                        }
                        
                        // Without a country code, the short address stays empty, even if a
                        // locality is known.
                        String countryCode = address.getCountryCode();
                        if(countryCode != null) {
                        	String locality = address.getLocality();
                        	if (locality != null) {
                                smallAddress.append(locality);
                                smallAddress.append(SEPARATOR);
                            }
                        	if (countryCode.equalsIgnoreCase(US_CODE)) {
	                            String state = address.getAdminArea();
	                            if (state!= null) {
	                                smallAddress.append(state);
	                            }
                        	} else {
                        		String country = address.getCountryName();
                        		if(country != null) {
                        		    smallAddress.append(country);
                        		}                        		
                        	}
                        }

                    }
                    
                    // With no result, both fields become empty strings rather than null, so initUI
                    // will not geocode again, and showLocation appends an empty suffix.
                    mSmallAddress = smallAddress.toString();
                    mFullAddress = fullAddress.toString();
                    
                } catch (IOException e) {
                    // On an I/O failure, the fields keep their earlier values, but showLocation
                    // still runs so the spinner is hidden.
                    Utils.printStackTrace(e);
                }
                
                runOnUiThread(showLocation);
            }
        }.start();
        
    }

	
	/**
	 * Runs after getTweet's fetch succeeds and queries the provider again for messageId, relying
	 * on the fetch having stored the row. A row found is rendered and the loading UI closed; no
	 * row shows the not-available dialog.
	 */
	private final Runnable showTweet = new Runnable() {
        
        @Override
        public void run()
        {
            if(INSTANCE != null) {
                try {
                    // Same account-limited query as in onCreate, but always by messageId, since
                    // theRetweetId cannot be set before the tweet was loaded.
                    INSTANCE.myCursor = DbProvider.contentResolver.query(ContentUris.withAppendedId(DB.Twitter.Tweets.URI, messageId), PROJECTION, "tweets.account_id=?", new String[] {accountId}, null);
                    
            		INSTANCE.startManagingCursor(INSTANCE.myCursor);
                } catch (SQLiteException e) {
        			INSTANCE.errorMsg = e.getMessage();
        			INSTANCE.dialogId = DIALOG_SQLITE_ERROR;
        		    runOnUiThread(INSTANCE.showError);
        		    return;
        		}

                if(INSTANCE.myCursor.moveToFirst()) {
        			INSTANCE.initUI(true);
        			
        			if (INSTANCE.loadingDialog != null && INSTANCE.loadingDialog.isShowing()) {
        				INSTANCE.loadingDialog.dismiss();
        			}
        			INSTANCE.hideLoading();
                } else {
        			// The fetch reported success but the row is still absent, so this is shown
        			// with the same not-available dialog as a 403, whose OK finishes the screen.
        			INSTANCE.dialogId = DIALOG_UNAUTHORIZED;
        		    runOnUiThread(INSTANCE.showError);
                }
            }
        }
    };
    
    /**
     * Stores the fetched long text as the tweet's message for every row with this my_tweet_id,
     * signals a change on the attachments URI, then re-renders from the re-queried cursor.
     */
    private final Runnable showTwitLonger = new Runnable() {
        
        @Override
        public void run()
        {
            if(INSTANCE != null) {
            	
            	ContentValues values = new ContentValues();
        		values.put("message", longTweet);
        		// The update matches my_tweet_id without an account filter, so copies of the tweet
        		// stored for every account get the long text.
        		int rows = DbProvider.contentResolver.update(DB.Twitter.Tweets.URI, values, "my_tweet_id = ?", new String[] {String.valueOf(messageId)});        		
        		DbProvider.contentResolver.notifyChange(DB.Attachments.URI, null, false);
        		Utils.printLogInfo("TWEET", "update rows:" + rows);
        		
                if (INSTANCE.loadingDialog.isShowing())
		    		INSTANCE.loadingDialog.dismiss();
				INSTANCE.hideLoading();
				
				// initUI(false) keeps the re-render from scanning for long-message links and
				// showing the expand button again.
				if(INSTANCE.myCursor != null && !INSTANCE.myCursor.isClosed())
			    {
					INSTANCE.myCursor.requery();
				    INSTANCE.myCursor.moveToFirst(); 
				    INSTANCE.initUI(false);
			    }

				Button expand = (Button)findViewById(R.id.tweet_btn_expand_twitlonger);
				expand.setVisibility(View.GONE);
            }
        }
    };
    
    /**
     * Runs after a retweet; the query prefers the theRetweetId just stored, so the screen switches
     * to the new retweet row, or stays on the original if no id came back.
     */
    private final Runnable showRetweet = new Runnable() {
        
        @Override
        public void run()
        {
            if(INSTANCE != null) {
                try {
                    // moveToFirst is called here because initUI reads the current row without
                    // checking that one exists.
                    INSTANCE.myCursor = DbProvider.contentResolver.query(ContentUris.withAppendedId(DB.Twitter.Tweets.URI, INSTANCE.theRetweetId == -1 ? INSTANCE.messageId : INSTANCE.theRetweetId), PROJECTION, "tweets.account_id=?", new String[] {accountId}, null);
            		INSTANCE.startManagingCursor(INSTANCE.myCursor);
                    INSTANCE.myCursor.moveToFirst();
                } catch (SQLiteException e) {
        			INSTANCE.errorMsg = e.getMessage();
        			INSTANCE.dialogId = DIALOG_SQLITE_ERROR;
        		    runOnUiThread(INSTANCE.showError);
        		    return;
        		}
                
                INSTANCE.initUI(true);
                INSTANCE.hideLoading();

                Toast.makeText(getApplication(), getString(R.string.tweet_retweet_toast), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Reads the favorited flag back from the re-queried row, not from the requested state, to
     * choose the toast and set the star.
     */
    private final Runnable favoriteToast = new Runnable() {
        
        @Override
        public void run()
        {
            if(INSTANCE != null && INSTANCE.getWindow() != null)
            {
	            // requery picks up whatever favorited value is now stored after the favorite call.
	            INSTANCE.myCursor.requery();
		        INSTANCE.myCursor.moveToFirst();
		        boolean favorited = INSTANCE.myCursor.getInt(INSTANCE.myCursor.getColumnIndex("favorited")) > 0;
	            Toast.makeText(getApplicationContext(), favorited ? R.string.add_favorite : R.string.remove_favorite, Toast.LENGTH_LONG).show();
		        // The star is re-enabled and its checked state set while it is still not
		        // clickable, so the listener ignores this change; only then is it made clickable
		        // again.
		        INSTANCE.star.setEnabled(true);
		        INSTANCE.star.setChecked(favorited);
		        INSTANCE.star.setClickable(true);
            	INSTANCE.hideLoading();
            }
        }
    };

    /**
     * After a successful delete, confirms with a toast and closes the screen, since the tweet no
     * longer exists.
     */
    private final Runnable toastDelete = new Runnable() {
        
        @Override
        public void run()
        {
            if(INSTANCE != null) {
                Toast.makeText(getApplicationContext(), R.string.remove_tweet, Toast.LENGTH_LONG).show();
                INSTANCE.trash.setEnabled(true);
            	INSTANCE.hideLoading();
            	// The finishing check avoids calling finish twice.
            	if(!INSTANCE.isFinishing()) {
            	    INSTANCE.finish();
            	}
            }
        }
    };
    
    /**
     * Common failure path: restores every control a pending action disabled, closes the loading
     * UI, then shows either the dialog for dialogId or errorMsg as a toast.
     */
    private final Runnable showError = new Runnable() {
        
        @Override
        public void run()
        {
            if(INSTANCE != null && INSTANCE.getWindow() != null)
            {
                // removeTweet disables the trash icon, so it is enabled again here.
                if(INSTANCE.trash != null && !INSTANCE.trash.isEnabled()) {
                    INSTANCE.trash.setEnabled(true);
                }

                if(INSTANCE.star != null) {
                    // A star disabled by its checkbox listener already shows the state the failed
                    // request tried to set, so that state is flipped back.
                    if(!INSTANCE.star.isEnabled()) {
                        INSTANCE.star.setEnabled(true);
                        INSTANCE.star.setChecked(!INSTANCE.star.isChecked());
                    }
                    INSTANCE.star.setClickable(true);
                }

                if(INSTANCE.loadingDialog != null && INSTANCE.loadingDialog.getWindow() != null) {
                    INSTANCE.loadingDialog.dismiss();
                }

                INSTANCE.hideLoading();

                // The dialog is removed first, so onCreateDialog rebuilds it with the current
                // errorMsg instead of reusing an old one.
                if(dialogId >= 0) {
                    INSTANCE.removeDialog(dialogId);
                    INSTANCE.showDialog(dialogId);
                } else if(!TextUtils.isEmpty(errorMsg)) {
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

	/**
	 * Shows both the spinner and a modal progress dialog, then fetches the tweet on a background
	 * thread. Success posts showTweet; failure maps the HTTP status to a dialog id and posts
	 * showError.
	 */
	private void getTweet() {
		showLoading();

		// ProgressDialog.show already displays the dialog; loadingDialog keeps it so showTweet and
		// showError can dismiss it.
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading_tweet), true);

		loadingDialog.show();
       
	    // Start lengthy operation in a background thread
	    new Thread() {
	         public void run() {
	             try {
	                 // On success, the fetched tweet is expected in the provider, because
	                 // showTweet only queries again.
	                 srvManager.getTweet(accountId, messageId);
	             } catch (ConnectionException e) {
	     			// 404 maps to DIALOG_NOT_FOUND and 403 to DIALOG_UNAUTHORIZED, both with a
	     			// fixed message. Every other status maps to DIALOG_FATAL_CONNECTION_ERROR with
	     			// the exception's message text, and all three close the screen on OK.
	     			switch(e.getStatusCode()) {
	     				case HttpURLConnection.HTTP_NOT_FOUND:
	             			dialogId = DIALOG_NOT_FOUND;
	     					break;
	     				case HttpURLConnection.HTTP_FORBIDDEN:
	             			dialogId = DIALOG_UNAUTHORIZED;
	     					break;
	     				default:
	     	       			dialogId = DIALOG_FATAL_CONNECTION_ERROR;
		    				errorMsg = getString(e.getTextId());
		    				break;
	     			}
    			    runOnUiThread(showError);
    			    return;
	             }

	             // The UI work is posted to the main thread, because the view and cursor calls in
	             // showTweet must run there.
	             runOnUiThread(showTweet);
	         }
	     }.start();
	}

	/**
	 * Fetches the full text behind a long-message link with the same loading UI and error mapping
	 * as getTweet; success posts showTwitLonger.
	 */
	private void getTwitLonger(final String shortMessageId) {
		showLoading();

		final MiscServiceManager miscManager = MiscServiceManager.getInstance();
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading_tweet), true);

		loadingDialog.show();
       
	    // Start lengthy operation in a background thread
	    new Thread() {
	         public void run() {
	             try {
	            	 Object[] data = miscManager.getTwitLongerMessage(accountId, shortMessageId);
	            	 // Element 0 of the returned array is taken as the full message text.
	            	 longTweet = (String)data[0];
	             } catch (ConnectionException e) {
	     			switch(e.getStatusCode()) {
	     				case HttpURLConnection.HTTP_NOT_FOUND:
	             			dialogId = DIALOG_NOT_FOUND;
	     					break;
	     				case HttpURLConnection.HTTP_FORBIDDEN:
	             			dialogId = DIALOG_UNAUTHORIZED;
	     					break;
	     				default:
	     	       			dialogId = DIALOG_FATAL_CONNECTION_ERROR;
		    				errorMsg = getString(e.getTextId());
		    				break;
	     			}
    			    runOnUiThread(showError);
    			    return;
	             }

	             runOnUiThread(showTwitLonger);
	         }
	     }.start();
	}

	/**
	 * Retweets the shown tweet on a background thread with only the spinner showing. Success posts
	 * showRetweet; failure posts showError.
	 */
	private void retweet() {
		showLoading();
		
	    // Start lengthy operation in a background thread
	    new Thread() {
	         public void run() {
	             try {
				     Object[] retweetReturn = srvManager.retweet(accountId, messageId);

				     // A null result or a non-Long first element leaves theRetweetId at -1, and
				     // showRetweet then renders the original tweet again.
				     if (retweetReturn != null)
				     {
					     try
					     {
					         theRetweetId = (Long)retweetReturn[0];
					     }
					     catch (ClassCastException e)
					     {
                             e.printStackTrace();
					     }
				     }
	             } catch (ConnectionException e) {
	     			// 403 maps to the retweet error dialog; other statuses get
	     			// DIALOG_CONNECTION_ERROR, whose OK only dismisses it, so the screen stays
	     			// open.
	     			switch(e.getStatusCode()) {
	     				case HttpURLConnection.HTTP_FORBIDDEN:
	             			dialogId = DIALOG_RETWEET_ERROR;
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
	
	/**
	 * Adds the favorite when add is true and removes it otherwise, for the given tweet id. Success
	 * posts favoriteToast, which reads back the stored state.
	 */
	private void favorite(final long id, final boolean add) {
		showLoading();
		
	    // Start lengthy operation in a background thread
	    new Thread() {
	         public void run() {
	             try {
	                 if (add) {
	                     srvManager.addFavorite(accountId, id);
	                 } else {
	                     srvManager.removeFavorite(accountId, id);
	                 }
	             } catch (ConnectionException e) {
      	       		   // No dialogId is set here, so unless one is still pending, showError
      	       		   // reports the failure as a toast and restores the star.
      	       		   errorMsg = getString(e.getTextId());
   			     	   runOnUiThread(showError);
    				   return;
	             }

	             // send Toast for action
	             runOnUiThread(favoriteToast);
	         }
	     }.start();
	}
	
	/**
	 * Precondition: trash is non-null, which initUI ensures only for the account's own tweets; the
	 * icon stays disabled until toastDelete or showError runs.
	 */
	private void removeTweet(final long id) {
		
		trash.setEnabled(false);
		showLoading();
		
	    // Start lengthy operation in a background thread
	    new Thread() {
	         public void run() {
	             try {
	                 srvManager.removeStatus(accountId, id);
	             } catch (ConnectionException e) {
	     			// dialogId is forced to -1, so showError shows errorMsg as a toast instead of
	     			// any dialog left pending.
	     			dialogId = -1;
    				errorMsg = getString(e.getTextId());
    			    runOnUiThread(showError);
    			    return;
	             }

	             runOnUiThread(toastDelete);
	         }
	     }.start();
		
	}
	
	/**
	 * loadingBar and aniRotate come from initActionBar, which must have run first.
	 */
	private void showLoading() {
		loadingBar.setVisibility(View.VISIBLE);
		loadingBar.startAnimation(aniRotate);
	}
	
	private void hideLoading() {
		loadingBar.setVisibility(View.INVISIBLE);
		loadingBar.clearAnimation();
	}
	
    /**
     * Asks for confirmation; only the OK button starts reportSpam with the same arguments.
     */
    private void reportSpamAlert(final String accountId, final long userId, final long ownerId) {
        AlertDialog.Builder spamAlert = new AlertDialog.Builder(this);
        spamAlert.setTitle(R.string.profile_spam);
        spamAlert.setMessage(R.string.profile_spam_alert_message);
        spamAlert.setIcon(android.R.drawable.ic_dialog_alert);
        
        spamAlert.setPositiveButton(R.string.button_ok,
            new DialogInterface.OnClickListener()
            {
                public void onClick(android.content.DialogInterface dialog, int which)
                {
                    reportSpam(accountId, userId, ownerId);
                }
            });
        
        spamAlert.setNegativeButton(R.string.button_cancel,
            new DialogInterface.OnClickListener()
            {
                public void onClick(android.content.DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }

            }
        );
        
        spamAlert.show();
    }
	
	/**
	 * Runs the report as a LoadingTask held in taskReportSpam, so a configuration change can hand
	 * it to the next instance. The result is reported to whatever screen is attached when it
	 * finishes.
	 */
	private void reportSpam(final String accountId, final long userId, final long ownerId)
	{
		taskReportSpam = new LoadingTask<Void, Void, Void>(this)
		{
			// Set by doInBackground when the service call fails and read by onPostExecute; null
			// means the report succeeded.
			private ConnectionException exc;
			
			@Override
			protected void onPreExecute()
			{
				// The attached screen may be null after detachContext, in which case nothing is
				// shown.
				Tweet ctx = (Tweet) getContext();
				if(ctx != null) {
					ctx.showLoading();
				}
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// The result goes to the screen attached now, which after a rotation is the new
				// instance.
				Tweet ctx = (Tweet) getContext();
				if(ctx != null) {
					ctx.hideLoading();
					// Clearing the field ends the retained task's lifetime, so a later
					// configuration change hands over nothing.
					ctx.taskReportSpam = null;
					if(exc != null) {
		    			// 403 gets an alert with the profile_follow_na texts; every other failure
		    			// is shown as a toast with the exception's message text.
		    			switch(exc.getStatusCode()) {
		    				case HttpURLConnection.HTTP_FORBIDDEN:
		    	    			AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		    		            dialog.setIcon(android.R.drawable.ic_dialog_alert);
		    		            dialog.setTitle(R.string.profile_follow_na_title);
		    		            dialog.setMessage(ctx.getString(R.string.profile_follow_na_message));
		    		            dialog.setPositiveButton(R.string.button_ok, null);
		    		            dialog.show();
		    					break;
		    				default:
		    					Toast.makeText(ctx.getApplicationContext(), ctx.getString(exc.getTextId()),
		    				            Toast.LENGTH_LONG).show();
		    					break;
		    			}
					} else {
						// On success, the toast depends on the user's is_blocked flag in the local
						// users table.
						boolean blocked = ctx.isUserBlocked(accountId, userId);
			            Toast.makeText(ctx.getApplicationContext(), blocked ? R.string.user_blocked_spam : R.string.user_not_blocked_spam,
			            	Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				// The service manager is fetched here rather than using srvManager, so the task
				// holds no reference to the screen that started it.
				try {
					TwitterServiceManager.getInstance().reportSpam(accountId, userId, ownerId);
				} catch (ConnectionException e) {
					exc = e;
				}
				return null;
			}
		};
		taskReportSpam.execute();
	}
	   
	   /**
	    * Returns true only when the user's row for this account exists and its is_blocked value is
	    * positive; a missing row or null cursor gives false, and the cursor is closed in every
	    * case.
	    */
	   private boolean isUserBlocked(String accountId, long userId) {
	        Cursor cursor = DbProvider.contentResolver.query(
	            ContentUris.withAppendedId(DB.Twitter.Users.URI, userId), null,
	            "account_id = ?", new String[] {accountId}, null);
	        boolean isBlocked = false;
	        // moveToFirst fails on an empty result, which leaves isBlocked false.
	        if(cursor != null && cursor.moveToFirst()) {
	            if(cursor.getInt(cursor.getColumnIndex("is_blocked")) > 0) {                
	                isBlocked = true;
	            } else {
	                isBlocked = false;
	            }
	        }
	        if(cursor != null) {
                if(!cursor.isClosed()) {
                    cursor.close();
                }               
            }
            return isBlocked;
	    }

}
