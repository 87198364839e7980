/*
 * Shows one merged, newest-first list of Twitter tweets and Facebook feed updates for an aggregate
 * account made of several service accounts. It reads them from the local database through a
 * hand-built UNION query and refreshes them from the network on worker threads. onCreate builds
 * the query and first cursor, finishOnCreate restores the saved scroll position and may start
 * getNew, and onScroll calls getOlder near the end of the list. Worker threads write shared fields
 * such as countNew, countOlder, errorMsg and dialogId, then post a Runnable that finds the live
 * activity through HOME_INSTANCE or OTHER_INSTANCE by type, swaps or requeries the cursor and
 * restores the scroll position. Paging raises the LIMIT to crtPage * perPage rather than using an
 * offset, so each page swap reloads every row from the top.
 */
package com.veldalin.ui.aggregate;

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
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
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
import com.veldalin.core.facebook.FacebookServiceManager;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.MuteActivity;
import com.veldalin.ui.Settings;
import com.veldalin.ui.Space;
import com.veldalin.ui.Welcome;
import com.veldalin.ui.facebook.FacebookUpdate;
import com.veldalin.ui.twitter.BinderTimeline;
import com.veldalin.ui.twitter.Friends;
import com.veldalin.ui.twitter.SearchSpace;
import com.veldalin.ui.twitter.Tweet;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.PagedCursorAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Registers itself as the list's scroll listener so that onScroll can trigger getOlder;
 * onScrollStateChanged is left empty.
 */
public class AggregateTimeline extends ListActivity implements AbsListView.OnScrollListener {
	/**
	 * Log tag, and also the name recorded as a view in metrics for a fresh home timeline.
	 */
	private static final String TAG = "AGGREGATE/TIMELINE";

	/**
	 * Most recent instance created with type 0. Worker threads can outlive a recreated activity,
	 * so the result Runnables read this slot when they run instead of using the instance that
	 * started them. onDestroy clears it only if it still points at the destroyed instance.
	 */
	private static AggregateTimeline HOME_INSTANCE = null;

	/**
	 * Same role as HOME_INSTANCE for any nonzero type; all such instances share this one slot, so
	 * the latest one created receives every result.
	 */
	private static AggregateTimeline OTHER_INSTANCE = null;

	private SharedPreferences sharedPrefs;
	private String accountId;
	
	private TwitterServiceManager twitterServiceManager;
	private FacebookServiceManager facebookServiceManager;

	/**
	 * Ids passed to showDialog and built in onCreateDialog; showError shows one of them only when
	 * dialogId is zero or above, otherwise it toasts errorMsg.
	 */
	static private final int DIALOG_UNAUTHORIZED = 0;
	static private final int DIALOG_CONNECTION_ERROR = 1;
	static private final int DIALOG_SQLITE_ERROR = 2;
	static private final int DIALOG_RETWEET_MENU = 3;
	static private final int DIALOG_RETWEET_ERROR = 4;
	public static final int DIALOG_RE_AUTHENTICATE = 6;

	/**
	 * Dialog for the next showError, or -1 to toast instead. Worker threads write it before
	 * posting showError, and onCreateDialog and onPause reset it.
	 */
	private int dialogId = -1;
	/**
	 * Message for the next error dialog or toast, written by worker threads; onCreateDialog clears
	 * it after copying it into the connection or database dialog, and onPause clears it as well.
	 */
	private String errorMsg = "";
	/**
	 * Authorization address set by the loginTwitter thread and read by showBrowser; if it is null
	 * there, an authentication-error toast is shown instead.
	 */
	protected String authUrl;
	
	/**
	 * Timeline kind from EXTRAS_TYPE, 0 for the home timeline. Only type 0 fetches from the
	 * network, remembers its scroll position and scales perPage by the account count; other values
	 * use PER_PAGE_FINAL and the OTHER_INSTANCE slot.
	 */
	private int type = 0;
	/**
	 * Number of pages the cursor holds. Queries use LIMIT 0,crtPage*perPage, so raising it
	 * re-reads all rows up to the new limit; it is kept in the saved-state bundle.
	 */
	private int crtPage = 1;
	/**
	 * Cursor row of the last context-menu action; toastLike and toastFavorite read it after a
	 * requery to report the new like or favorite state.
	 */
	private int menuRowPos = -1;
	/**
	 * Guards against overlapping fetches. getNew and getOlder return early while their flag is
	 * set, and showNew, showOlder and showError clear the flags. Both are kept in the saved state
	 * so onResume can keep showing the spinner.
	 */
	private boolean isLoadingNew = false;
	private boolean isLoadingOlder = false;
	/**
	 * Set once a network fetch for older items returns nothing; showOlder then removes the footer
	 * and getOlder does nothing from then on.
	 */
	private boolean loadedEverything = false;
	/**
	 * False until a local re-query with a larger LIMIT brings no extra rows. While it is false,
	 * getOlder only re-reads the database; once it is true, getOlder fetches from the network.
	 */
	private boolean loadedStored = false;

	/**
	 * Counts from the last network fetch of new and older items, plus the row count taken before
	 * the latest getOlder. They are written on worker threads and read by showNew and showOlder.
	 */
	private int countNew;
	private int countOlder;
	private int countAll;

	private boolean useFullName = false;
	/**
	 * Rows per page. For the home timeline, onCreate and onStart set it to the item-count
	 * preference times the number of member accounts, e.g. 50 × 3 accounts = 150.
	 */
	private int perPage = 50;
	/**
	 * Page size that onStart forces for any type other than 0.
	 */
	private static final int PER_PAGE_FINAL = 20;
	private int fontSize = 14;
	private boolean previewPics = true;
	private boolean showAvatars = true;

	private boolean showAbsoluteTime = false;

	private View listLoading;

	private boolean initialized;

	private View footerView;

	private View loadingBar;
	private View icRefresh;

	private ProgressDialog loadingDialog;

	/**
	 * True between onPause and onResume. While it is set, result Runnables skip hideLoading, and
	 * showNew stores the new position in savedPos, savedY and the accounts table instead of
	 * relying on the list.
	 */
	private boolean isPaused = false;
	/**
	 * First visible row and its top offset, captured in onSaveInstanceState or by showNew while
	 * paused; -1 means none. onStart prefers them over the live list, and onResume applies them
	 * and resets both to -1.
	 */
	private int savedPos = -1;
	private int savedY = -1;

	private static final String BUNDLE_KEY_CURRENT_PAGE = "ui.twitter.timeline.crtPage";
	private static final String BUNDLE_KEY_LOADING_NEW = "ui.twitter.timeline.isLoadingNew";
	private static final String BUNDLE_KEY_LOADING_OLDER = "ui.twitter.timeline.isLoadingOlder";
	private static final String BUNDLE_KEY_LOADED_EVERYTHING = "ui.twitter.timeline.loadedEverything";
	private static final String BUNDLE_KEY_ACTION = "ui.twitter.timeline.action";
	/**
	 * Action written into the saved state when the intent has none, so a recreated activity goes
	 * straight to finishOnCreate and skips the automatic getNew.
	 */
	public static final String ACTION_SAVED_INSTANCE = "ui.twitter.timeline.saved_instance";
	/**
	 * finishOnCreate calls getNew for this action and then clears the action, so a later
	 * finishOnCreate on the same intent does not fetch again.
	 */
	public static final String ACTION_GET_UPDATES = "ui.aggregate.timeline.get_updates";

	public static final String EXTRAS_TYPE = "ui.twitter.timeline.type";
	public static final String EXTRAS_ID = "ui.twitter.timeline.user_id";
	public static final String EXTRAS_ACCOUNT_ID = "ui.facebook.update.account_id";

	/**
	 * Defaults for preferences stored as strings; they are parsed with Integer.parseInt, which
	 * throws on a non-numeric value.
	 */
	private static final String FONT_SIZE_DEFAULT = "14";
	private static final String PER_PAGE_DEFAULT = "50";

	/**
	 * Passed with TIMELINE_WHERE to the provider and to the adapter. The columns this class reads
	 * back are the aliases of the UNION built by getRawQueryString, such as screen_name,
	 * account_id and timeline.
	 */
	private static final String[] TIMELINE_PROJECTION = new String[] {
																		"_id",
																		"my_tweet_id",
																		"sender_id",
																		"tweets.message",
																		"tweet_sent",
																		"favorited",
																		"tweets.tweet_type",
																		"authors.screen_name",
																		"authors.full_name",
																		"protected",
																		"authors.avatar_url",
																		"latitude",
																		"longitude",
																		"retweeted_by_id",
																		"retweeted_by_screen_name",
																		"retweet_count",
																		"in_reply_to_status_id",
																		"aggregate_timelines.type",
																		"tweets.media",
																		"tweets.account_id",
																		"my_update_id",
																		"from_id",
																		"to_user",
																		"facebook_updates.message",
																		"created_date",
																		"facebook_updates.type",
																		"link_name",
																		"link_caption",
																		"link_description",
																		"picture_url",
																		"comments_count",
																		"likes_count",
																		"like_it",
																		"facebook_authors.full_name",
																		"facebook_authors.avatar_url"
																	};
	/**
	 * Static and rebuilt from the current account in every onCreate, so all instances share the
	 * query of the most recently created one.
	 */
	private static String TIMELINE_WHERE = null;
	private Cursor myCursor;
	
	/**
	 * Comma-joined account ids, each wrapped in single quotes, e.g. members a,b give 'a','b'. It
	 * is built in onCreate only when no EXTRAS_ID is given.
	 */
	String quotedAccountIds;
	/**
	 * Values copied from the row when the retweet dialog opens; the retweet and quote choices in
	 * onCreateDialog use them after the cursor may have moved.
	 */
	private String retweetScreenname;
	private String retweetMessage;
	private long messageID;
	private Animation aniRotate;

	/**
	 * Builds the full SELECT as a string: a Twitter half over timelines, tweets and authors for
	 * timeline 0, and a Facebook half over facebook_feeds, facebook_updates and facebook_authors,
	 * joined by UNION. Each half has three IN lists with one ? per member account, so N accounts
	 * give 6N placeholders plus one for the LIMIT. Every selection-argument array built here must
	 * follow that order.
	 */
	String getRawQueryString(){
		StringBuilder toReturn = new StringBuilder();
		// split yields at least one element, so every IN list below gets at least one placeholder.
		String[] accounts = AccountManager.getAccount(accountId).getRestApi().split(",");
		// Facebook-only columns are filled with empty-string literals so both halves of the UNION
		// have the same column count and order; the result column names come from this first
		// SELECT.
		toReturn.append("SELECT " + 
				 "tweets.account_id as 'account_id', " +
				 "tweets._id as '_id', " +
		 		 "tweets.my_tweet_id as 'my_tweet_id' , " + 
		 		 "tweets.sender_id as 'sender_id', " +
		 		 "tweets.message as 'message', " +
		 		 "tweets.tweet_sent as 'tweet_sent', " +
		 		 "tweets.favorited as 'favorited', " +
		 		 "tweets.tweet_type as 'tweet_type', " +
		 		 "authors.screen_name as 'screen_name', " +
		 		 "authors.full_name as 'full_name', " +
		 		 "authors.avatar_url as 'avatar_url', " +
		 		 "tweets.latitude as 'latitude', " +
		 		 "tweets.longitude as 'longitude', " +
		 		 "tweets.retweeted_by_id as 'retweeted_by_id', " +
		 		 "tweets.retweeted_by_screen_name as 'retweeted_by_screen_name', " +
		 		 "tweets.retweet_count as 'retweet_count', " +
		 		 "tweets.in_reply_to_status_id as 'in_reply_to_status_id', " +
		 		 "timelines.timeline as 'timeline', " +
		 		 "tweets.media as 'media', " +
		 		 "authors.protected as 'protected', " +
		 		 "'' as 'my_update_id', " +
		 		 "'' as 'from_id', " +
		 		 "'' as 'like_it', " +
		 		 "'' as 'type', " +
		 		 "'' as 'to_user', " +
		 		 "'' as 'link_name', " +
		 		 "'' as 'link_caption', " +
		 		 "'' as 'link_description', " +
		 		 "'' as 'picture_url', " +
		 		 "'' as 'comments_count', " +
		 		 "'' as 'likes_count', " +
		 		 "'' as 'link_name' " +
		 	     "FROM timelines,tweets,authors " +
			     "WHERE (" +
		 		 "tweet_id=my_tweet_id AND " +
		 		 "timelines.account_id=tweets.account_id AND " +
		 		 "sender_id=authors._id) AND " +
		 		 "timeline=0 AND ");
		// Drops tweets whose author screen name is a mute_type 0 title, and tweets whose message
		// contains any mute_type 1 title as a substring.
		toReturn.append("screen_name NOT IN (SELECT mute_title FROM mute WHERE mute_type=0) AND " +
	             "my_tweet_id NOT IN (SELECT my_tweet_id FROM tweets,mute WHERE mute_type=1 AND message LIKE '%' || mute_title || '%')");
		toReturn.append(" AND (");
		toReturn.append("timelines.account_id IN (");
	    // Appends N-1 copies of "?," and then a closing "?)", giving exactly N placeholders; e.g.
	    // 3 accounts give IN (?,?,?). The other five lists are built the same way.
	    for(int i=0; i<accounts.length-1;i++){
	    	toReturn.append("?,");	
	    }
	    toReturn.append("?)");
	    // owner_id is bound to the Twitter user id of each account, not to the account id; that is
	    // the second group of the selection arguments.
	    toReturn.append(" AND owner_id IN (");
	    for(int i=0; i<accounts.length-1;i++){
	    	toReturn.append("?,");	
	    }
	    toReturn.append("?)");
	    toReturn.append(" AND tweets.account_id IN (");
	    for(int i=0; i<accounts.length-1;i++){
	    	toReturn.append("?,");	
	    }
	    toReturn.append("?)");
		toReturn.append(")");
		
		// In the Facebook half, Twitter-only columns become empty strings and created_date is
		// aliased to tweet_sent, so the final ORDER BY sorts both services on one column. The
		// unaliased update columns at the end take the names of the matching first-half columns by
		// position.
		toReturn.append(" UNION " + "SELECT " +
				 "facebook_updates.account_id as 'account_id', " +  
				 "facebook_updates._id as '_id', " +
		 		 "'' as 'my_tweet_id', " + 
		 		 "'' as 'sender_id', " +
		 		 "facebook_updates.message as 'message', " +
		 		 "created_date as 'tweet_sent', " +
		 		 "'' as 'favorited', " +
		 		 "'' as 'tweet_type', " +
		 		 "'' as 'screen_name', " +
		 		 "facebook_authors.full_name, " +
		 		 "facebook_authors.avatar_url, " +
		 		 "'' as 'latitude', " +
		 		 "'' as 'longitude', " +
		 		 "'' as 'retweeted_by_id', " +
		 		 "'' as 'retweeted_by_screen_name', " +
		 		 "'' as 'retweet_count', " +
		 		 "'' as 'in_reply_to_status_id', " +
		 		 "'' as 'timeline', " +
		 		 "'' as 'media', " +
		 		 "'' as 'protected' " + 
		 		 ", my_update_id, from_id, like_it, type, to_user, link_name, link_caption, link_description, picture_url, comments_count, likes_count, link_name " +
		 	     "FROM facebook_feeds, facebook_updates,facebook_authors " +
			     "WHERE (" +
		 		 "update_id=my_update_id AND " +
		 		 "facebook_feeds.account_id=facebook_updates.account_id AND " +
		 		 "from_id=facebook_authors._id) AND ");
		// Drops updates whose author full name is a mute_type 0 title, and updates whose message,
		// link name, caption or description contains a mute_type 1 title.
		toReturn.append("full_name NOT IN (SELECT mute_title FROM mute WHERE mute_type=0) AND " +
	             "my_update_id NOT IN (SELECT my_update_id FROM facebook_updates,mute WHERE mute_type=1 AND ((message LIKE '%' || mute_title || '%')" +
	             " OR (link_name LIKE '%' || mute_title || '%')" +
	             " OR (link_caption LIKE '%' || mute_title || '%')" +
	             " OR (link_description LIKE '%' || mute_title || '%')" +
	             "))");
		toReturn.append(" AND (facebook_feeds.account_id IN (");
	    for(int i=0; i<accounts.length-1;i++){
	    	toReturn.append("?,");	
	    }
	    toReturn.append("?)");
	    toReturn.append(" AND owner_id IN (");
	    for(int i=0; i<accounts.length-1;i++){
	    	toReturn.append("?,");	
	    }
	    toReturn.append("?)");
	    toReturn.append(" AND facebook_updates.account_id IN (");
	    for(int i=0; i<accounts.length-1;i++){
	    	toReturn.append("?,");	
	    }
	    toReturn.append("?)");
		toReturn.append(")");
		
		// Sorts the combined rows newest first by sent time; the final ? takes the last selection
		// argument, which is perPage.
		toReturn.append(" ORDER BY tweet_sent DESC LIMIT 0, ?");
		return toReturn.toString();
	}
	
	
	
	/**
	 * Builds the query for the current account, restores paging flags, sets page size and type,
	 * and picks one of three start paths, which all reach finishOnCreate or end on a database
	 * error.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        Utils.enableDump(getApplicationContext());
				
        Utils.printLogInfo(TAG, "onCreate()");
        // Loads the current account from storage if none is in memory yet, since accountId and the
        // query built next depend on it.
        if (AccountManager.getCurrentAccount()==null){
      	  AccountManager.loadCurrentAccount(getApplicationContext());
        }
        
        accountId = AccountManager.getCurrentAccountId();
        
        // Must run after accountId is set, because it reads the account's comma-separated member
        // ids.
        TIMELINE_WHERE = getRawQueryString();

		initialized = Utils.ifPackageExists("com.veldalin.pro", this);

		Intent intent = getIntent();
		// Restores paging and loading flags. A saved action replaces the intent's action so that
		// the start path below can see the activity is being recreated.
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

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // With EXTRAS_ID, the page size is the item preference alone. Otherwise it is multiplied
        // by the number of member accounts, e.g. preference 50 with 2 accounts gives 100, and
        // quotedAccountIds is built along the way.
        if (intent.hasExtra(EXTRAS_ID)) {
        	perPage = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), PER_PAGE_DEFAULT));
        } 
        else {
        	ArrayList<String> myIds = new ArrayList<String>();
        	ArrayList<String> quotedAccountIdList = new ArrayList<String>();
        	String[] accs = AccountManager.getAccount(accountId).getRestApi().split(",");
        	long tempId;
	        for (String str : accs){
	        	tempId = AccountManager.getTwitterID(str);
	        	myIds.add(""+tempId);
	        	quotedAccountIdList.add("'"+str+"'");
	        }
	        quotedAccountIds = Utils.join(quotedAccountIdList.iterator(), ",");
        	perPage = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), PER_PAGE_DEFAULT)) * myIds.size();
        }
		if (intent.hasExtra(EXTRAS_TYPE)) {
			type = intent.getIntExtra(EXTRAS_TYPE, 0);
		} else {
			type = 0;
		}
		// Registers this instance in the static slot for its type; only a home timeline created
		// without saved state records a metrics view.
		switch (type) {
			case 0:
        		HOME_INSTANCE = this;
        		if (savedInstanceState == null) {
        			Metrics.getInstance(getApplicationContext()).trackActivityView(TAG); 
        		}
				break;
			default:
        		OTHER_INSTANCE = this;
				break;
		}
		// Defaults the query target to the aggregate timelines URI; createAdapter and every query
		// here read it back from the intent.
		if (intent.getData() == null) {
			intent.setData(DB.Aggregate.Timelines.URI);
		}
		twitterServiceManager = TwitterServiceManager.getInstance();
		facebookServiceManager = FacebookServiceManager.getInstance();

		setContentView(R.layout.timeline);
		// Runs after setContentView because it looks up title-bar views, and before createAdapter
		// because it adds the list footer, which older platform versions require before an adapter
		// is set.
		initUI();

		ListView listView = getListView();
		listView.setItemsCanFocus(true);
		listView.setOnScrollListener(this);
		listView.setOnCreateContextMenuListener(this);
		
		fontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
		useFullName = sharedPrefs.getBoolean(getString(R.string.fullname_key), false);
		previewPics = sharedPrefs.getBoolean(getString(R.string.preview_pics_key), true);
		showAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
		showAbsoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);

		// Three start paths. With no action, this is a first launch, so ACTION_GET_UPDATES is set
		// and finishOnCreate will fetch. A home timeline with any action other than
		// ACTION_SAVED_INSTANCE shows the loading view, runs a first query of perPage rows and
		// leaves finishOnCreate to cleanCache. Every other case goes straight to finishOnCreate.
		if (intent.getAction() == null) {
			Utils.printLogInfo(TAG, "getAction() == null");
			intent.setAction(ACTION_GET_UPDATES);
        } else if ((type == 0) && (!intent.getAction().equals(ACTION_SAVED_INSTANCE))) {
        	// The loading view starts as a ViewStub. Once it is inflated, the stub is replaced in
        	// the hierarchy and findViewById finds list_loading directly, so it is inflated at
        	// most once.
        	listLoading = findViewById(R.id.list_loading);

        	if (listLoading == null) {
        		ViewStub stub = (ViewStub) findViewById(R.id.stub_loading);
        		listLoading = stub.inflate();
            }
			listLoading.setVisibility(View.VISIBLE);
		    // Binds 6N+1 values in the placeholder order of getRawQueryString: account ids, their
		    // Twitter user ids and account ids again for the Twitter half, the same three groups
		    // for the Facebook half, then perPage. For example, accounts a,b give 13 values.
		    ArrayList<String> selectionArgsL = new ArrayList<String>();
		    String[] accs = AccountManager.getAccount(accountId).getRestApi().split(",");
	        for (String str : accs){
	        	selectionArgsL.add(str);
	        }
	        for (String str : accs){
	            selectionArgsL.add(String.valueOf(AccountManager.getTwitterID(str)));
	        }
	        for (String str : accs){
	        	selectionArgsL.add(str);
	        }
	        for (String str : accs){
	        	selectionArgsL.add(str);
	        }
	        for (String str : accs){
	            selectionArgsL.add(String.valueOf(AccountManager.getTwitterID(str)));
	        }
	        for (String str : accs){
	        	selectionArgsL.add(str);
	        }
	        selectionArgsL.add(String.valueOf(perPage));
	        String selectionArgs[] = selectionArgsL.toArray(new String[selectionArgsL.size()]);
	        
        	// Takes the old cursor out of activity management before replacing it, so the activity
        	// stops tracking a cursor the list no longer shows.
        	if (myCursor != null) {
    			stopManagingCursor(myCursor);
    		}
    		try {
    			myCursor = DbProvider.contentResolver.query(intent.getData(), TIMELINE_PROJECTION, TIMELINE_WHERE, selectionArgs, "my_tweet_id DESC LIMIT 0,"+perPage);
    			
    			this.startManagingCursor(myCursor);
            } catch (SQLiteException e) {
        		errorMsg = e.getMessage();
        		dialogId = DIALOG_SQLITE_ERROR;
        		runOnUiThread(showError);
        		return;
            }
        	createAdapter();
        	
        	// For an aggregate account this posts showMe, which runs finishOnCreate on the live
        	// instance after onCreate returns.
        	cleanCache();

			return;

		}
		finishOnCreate();
	}

	/**
	 * This method should be called when we can init UI.
	 */
	private void finishOnCreate() {
		// Restores the home timeline's stored scroll position, queries enough pages to reach it,
		// sets up the adapter and footer, and starts getNew when the action asks for updates. It
		// is called from onCreate directly or through showMe.
		Intent intent = getIntent();
		
        int crtPos = 0;
        int crtY = 0;
        
        Account crtAccount = AccountManager.getAccount(accountId);
        
        // Only the home timeline with remember_pos enabled resumes from the position that onPause
        // saved in the account; otherwise crtPos and crtY stay 0 and the list starts at the top.
        if (crtAccount != null) {
            switch (type) {
            	case 0:
                	if (sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true)) {
    					crtPos = crtAccount.getHomePos();
    		        	crtY = crtAccount.getHomeY();
                	}
            		break;
            	default:
            		break;
            }
        }
        
        // Loads one page past the page that holds the saved row: position 120 with perPage 50
        // gives crtPage 4 and a LIMIT of 200.
        crtPage = (crtPos / perPage) + 2;
		// Same 6N+1 argument layout as in onCreate and createAdapter; all three must change
		// together if the query changes.
		ArrayList<String> selectionArgsL = new ArrayList<String>();
		String[] accs = AccountManager.getAccount(accountId).getRestApi().split(",");
	    for (String str : accs){
	    	selectionArgsL.add(str);
	    }
	    for (String str : accs){
            selectionArgsL.add(String.valueOf(AccountManager.getTwitterID(str)));
	    }
	    for (String str : accs){
	    	selectionArgsL.add(str);
	    }
	    for (String str : accs){
	    	selectionArgsL.add(str);
	    }
	    for (String str : accs){
            selectionArgsL.add(String.valueOf(AccountManager.getTwitterID(str)));
	    }
	    for (String str : accs){
	    	selectionArgsL.add(str);
	    }
	    selectionArgsL.add(String.valueOf(perPage));
        String selectionArgs[] = selectionArgsL.toArray(new String[selectionArgsL.size()]);
        
    	if (myCursor != null) {
			stopManagingCursor(myCursor);
		}
		try {
			// The LIMIT in the sort order, crtPage * perPage, takes the place of the last bound
			// argument.
			myCursor = DbProvider.contentResolver.query(intent.getData(), TIMELINE_PROJECTION, TIMELINE_WHERE, selectionArgs, "my_tweet_id DESC LIMIT 0,"+(crtPage*perPage));
			this.startManagingCursor(myCursor);
        } catch (SQLiteException e) {
    		errorMsg = e.getMessage();
    		dialogId = DIALOG_SQLITE_ERROR;
    		runOnUiThread(showError);
    		return;
        }

    	createAdapter();
    	
    	// The footer stays visible while older items may exist, and onScroll asks for more only
    	// while it is visible.
    	if (!loadedEverything) {
    		footerView.setVisibility(View.VISIBLE);
    	}

    	// With rows present, the loading view is dropped and the list scrolls to the saved row and
    	// offset; with none, the loading view stays until getNew delivers items.
    	if (myCursor.moveToFirst()) {
    		if (listLoading != null) {
	    		listLoading.setVisibility(View.GONE);
				listLoading = null;
    		}

			// Negative types always start at the top, whatever position was stored.
			if (type < 0) {
	        	getListView().setSelection(0);
        		myCursor.moveToFirst();
			} else {
				getListView().setSelectionFromTop(crtPos, crtY);
				// Leaves the cursor on the restored row; onStart later saves and restores this
				// position around its emptiness check.
				myCursor.moveToPosition(crtPos);
			}

    	} else {
        	listLoading = findViewById(R.id.list_loading);

        	if (listLoading == null) {
        		ViewStub stub = (ViewStub) findViewById(R.id.stub_loading);
        		listLoading = stub.inflate();
            }

    		listLoading.setVisibility(View.VISIBLE);
    	}

		String myAction = intent.getAction();

		if (myAction != null) {
			if (myAction.equals(ACTION_GET_UPDATES)) {
				intent.setAction(null);
				getNew();

			} else if (myAction.equals(ACTION_SAVED_INSTANCE)) {
				intent.setAction(null);
			}
		}
	}

	/**
	 * Rereads the display preferences and, for the home timeline, the page size. On any change it
	 * reruns the query with the new LIMIT while keeping the scroll position, and swaps the column
	 * mapping or the view binder as needed. If the list is empty afterwards, it starts getNew.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		Utils.printLogInfo(TAG, "onStart()");
        
        boolean changed = false;
        boolean changedUseFullName = false;
        boolean changedFontSize = false;
        boolean changedPerPage = false;
        boolean changedPreviewPics = false;
        boolean changedShowAvatars = false;
        boolean changedShowAbsoluteTime = false;
        
        boolean crtUseFullName = sharedPrefs.getBoolean(getString(R.string.fullname_key), false);
        int crtFontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
		boolean crtPreviewPics = sharedPrefs.getBoolean(getString(R.string.preview_pics_key), true);
		boolean crtShowAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
		boolean crtShowAbsoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);
        
        if (useFullName != crtUseFullName) {
        	changedUseFullName = true;
        	changed = true;
        	useFullName = crtUseFullName;
        }
        if (fontSize != crtFontSize) {
        	changedFontSize = true;
        	changed = true;
        	fontSize = crtFontSize;
        }
        if (previewPics != crtPreviewPics) {
        	changedPreviewPics = true;
        	changed = true;
        	previewPics = crtPreviewPics;
        }
        if (showAvatars != crtShowAvatars) {
        	changedShowAvatars = true;
        	changed = true;
        	showAvatars = crtShowAvatars;
        }
        if (showAbsoluteTime != crtShowAbsoluteTime) {
        	changedShowAbsoluteTime = true;
        	changed = true;
        	showAbsoluteTime = crtShowAbsoluteTime;
        }
				
        // The home page size follows the preference times the current account count; other types
        // are set to PER_PAGE_FINAL without marking a change.
        if (type == 0) {
            int crtPerPage = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), PER_PAGE_DEFAULT)) * AccountManager.getAccount(accountId).getRestApi().split(",").length;
            if (perPage != crtPerPage) {
            	changedPerPage = true;
            	changed = true;
            	perPage = crtPerPage;
            }
        } else {
        	perPage = PER_PAGE_FINAL;
        }
        
		if (myCursor != null && !myCursor.isClosed()) {    
			ListView listView = getListView();

			if (changed) {
		        PagedCursorAdapter cursorAdapter = (PagedCursorAdapter) getListAdapter();
		        
				int scrollPos;
				// A position captured by onSaveInstanceState takes precedence over the list's
				// current first visible row.
				if (savedPos < 0) {
					scrollPos = listView.getFirstVisiblePosition();
				} else {
					scrollPos = savedPos;
				}
				View firstVisible = listView.getChildAt(0);
				int scrollY;
				if (savedY < 0) {
					scrollY = (firstVisible == null) ? 0 : firstVisible.getTop();
				} else {
					scrollY = savedY;
				}
			
				// Recomputes the page count for the new page size so the current row stays loaded:
				// row 90 with perPage 30 gives crtPage 5 and LIMIT 150.
				if (changedPerPage) {
					crtPage = (scrollPos / perPage) + 2;
				}
				
				if (myCursor != null) {
					stopManagingCursor(myCursor);
				}
				
	            myCursor = cursorAdapter.runQuery("LIMIT 0," + (crtPage * perPage));
	            startManagingCursor(myCursor);
	            
	    		// Switching full-name display remaps the name view to full_name or screen_name.
	    		// The other entries repeat createAdapter's mapping and must stay in step with it.
	    		if (changedUseFullName) {
		            cursorAdapter.changeCursorAndColumns(myCursor, new String[] {
		            		"avatar_url", useFullName ? "full_name" : "screen_name", "message", "tweet_sent", "retweeted_by_id", "message", "media", "avatar_url", "full_name", "message", "tweet_sent", "link_name", "picture_url", "comments_count", "likes_count", "_id", "favorited", "like_it"}, new int[] {
		                    R.id.preview, R.id.name, R.id.message, R.id.updated, R.id.retweeted_by, R.id.attach_previews, R.id.attach_previews_facebook, R.id.author_avatar, R.id.author_name, R.id.update_content, R.id.update_date, R.id.attach_articles, R.id.attach_previews_facebook, R.id.update_comments, R.id.update_likes, R.id.service_icon, R.id.favorite_icon, R.id.like_icon});
	            } else {
		            cursorAdapter.changeCursor(myCursor);
	            }

	            if ((changedFontSize) || (changedPreviewPics) || (changedShowAvatars) || (changedShowAbsoluteTime)) {
	            	BinderTimeline tweetBinder = new BinderTimeline(this, fontSize, previewPics, showAvatars, showAbsoluteTime);
	                cursorAdapter.setViewBinder(tweetBinder);
	            }

				listView.setSelectionFromTop(scrollPos, scrollY);
			}


			// Saves the cursor position across the emptiness check, because moveToFirst moves it.
			int pos = myCursor.getPosition();
			if(!myCursor.moveToFirst()) {
				listLoading = findViewById(R.id.list_loading);

				if (listLoading == null) {
					ViewStub stub = (ViewStub) findViewById(R.id.stub_loading);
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
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		Utils.printLogInfo(TAG, "onRestoreInstanceState()");
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		Utils.printLogInfo(TAG, "onRestart()");
	}

	/**
	 * Shows the spinner again if a fetch is still running. Otherwise it starts one refresh when
	 * refresh_service_key is set, clearing that flag first so the refresh fires only once.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Utils.printLogInfo(TAG, "onResume()");

		isPaused = false;

		if (isLoadingNew || isLoadingOlder) {
			showLoading();
		} else {
			hideLoading();
			if (sharedPrefs.getBoolean(getString(R.string.refresh_service_key), false)) {
				sharedPrefs.edit().putBoolean(getString(R.string.refresh_service_key), false).commit();
				getNew();
			}
		}
		// Applies a position saved by onSaveInstanceState or by showNew while paused, then clears
		// it so the position is used only once.
		if (savedPos >= 0) {
			getListView().setSelectionFromTop(savedPos, savedY);
			if (myCursor != null && !myCursor.isClosed()) {
				myCursor.moveToPosition(savedPos);
			}
			Utils.printLogInfo(TAG, "onResume(): restore savedPos: " + savedPos);
			savedPos = -1;
			savedY = -1;
		}
	}

	/**
	 * Keeps the scroll position in fields rather than in the bundle, so it helps only when the
	 * same instance continues. The bundle carries the page count, loading flags and action.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		ListView listView = getListView();
		savedPos = listView.getFirstVisiblePosition();
		View firstVisible = listView.getChildAt(0);
		savedY = (firstVisible == null) ? 0 : firstVisible.getTop();
		outState.putInt(BUNDLE_KEY_CURRENT_PAGE, crtPage);
		outState.putBoolean(BUNDLE_KEY_LOADING_NEW, isLoadingNew);
		outState.putBoolean(BUNDLE_KEY_LOADING_OLDER, isLoadingOlder);
		outState.putBoolean(BUNDLE_KEY_LOADED_EVERYTHING, loadedEverything);
		String myAction = getIntent().getAction();
		// A null action means the initial load has already run, so a recreated activity is marked
		// with ACTION_SAVED_INSTANCE to skip the automatic fetch.
		if (myAction == null) {
			outState.putString(BUNDLE_KEY_ACTION, ACTION_SAVED_INSTANCE);
		} else {
			outState.putString(BUNDLE_KEY_ACTION, myAction);
		}

		Utils.printLogInfo(TAG, "onSaveInstanceState()");

		super.onSaveInstanceState(outState);
	}

	/**
	 * Drops any pending dialog or message. For the home timeline with remember_pos on, it writes
	 * the first visible row and its offset to the in-memory account and to the accounts table,
	 * which finishOnCreate reads back.
	 */
	@Override
	protected void onPause() {
		dialogId = -1;
		errorMsg = "";

        boolean keepPos = sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true);

        if (keepPos && (type == 0) ) {
    		ListView listView = getListView();
    		int scrollPos = listView.getFirstVisiblePosition();
    		View firstVisible = listView.getChildAt(0);
    		int scrollY = (firstVisible == null) ? 0 : firstVisible.getTop();

			Utils.printLogInfo(TAG, "saved scrollPos: " + scrollPos);

			ContentValues values = new ContentValues(2);
			Account crtAccount = AccountManager.getAccount(accountId);

            switch (type) {
            	case 0:
            		if (crtAccount != null) {
            			crtAccount.setHomePos(scrollPos);
            			crtAccount.setHomeY(scrollY);
            		}
    				values.put("home_pos", scrollPos);
    				values.put("home_y", scrollY);
            		break;
            	default:
            		break;
            }
            
			DbProvider.contentResolver.update(DB.Accounts.URI, values, "_id = ?", new String[] {accountId});
		}

		Utils.printLogInfo(TAG, "onPause()");

		super.onPause();
		
		// Set after super.onPause; the result Runnables read it to skip UI updates and to store
		// the position instead.
		isPaused = true;
	}

	@Override
	protected void onStop() {
		Utils.printLogInfo(TAG, "onStop()");
		super.onStop();
	}

	/**
	 * Clears the static slot only if it still holds this instance, so a newer instance of the same
	 * type that already registered in its own onCreate is kept.
	 */
	@Override
	protected void onDestroy() {
		Utils.printLogInfo(TAG, "onDestroy()");

		super.onDestroy();

    	savedPos = -1;
    	savedY = -1;
    	icRefresh = null;
    	loadingBar = null;

        switch (type) {
    		case 0:
    			if (HOME_INSTANCE == this) {
    				HOME_INSTANCE = null;
    			}
    			break;
    		default:
    			if (OTHER_INSTANCE == this) {
    				OTHER_INSTANCE = null;
    			}
    			break;
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads older items when the last visible row is within five rows of the end, e.g. first
		// 40 + 10 visible + 5 ≥ 55 total. The footer must be visible and the empty view hidden,
		// and getOlder ignores calls while a load is running.
		if ((visibleItemCount > 0) && (firstVisibleItem + visibleItemCount + 5 >= totalItemCount) && (footerView.getVisibility() == View.VISIBLE) && (getListView().getEmptyView().getVisibility() != View.VISIBLE)) {
			getOlder();
		}
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// An empty screen_name marks a Facebook row from the second half of the UNION. The values
    	// are read from myCursor at the clicked position.
    	myCursor.moveToPosition(position);
    	String screenName = myCursor.getString(myCursor.getColumnIndex("screen_name"));
    	if (screenName == null || screenName.length() == 0){
    		// facebook item clicked
        	Intent iMessage = new Intent(getApplication(), FacebookUpdate.class);
        	iMessage.putExtra("ui.base.update.update_id", myCursor.getString(myCursor.getColumnIndex("my_update_id")));
			int index = myCursor.getColumnIndex("account_id");
        	iMessage.putExtra("ui.facebook.account_id", myCursor.getString(index));
        	startActivity(iMessage);
    	}
    	else{
	        // Only rows whose timeline value is below TYPE_GAP open a tweet screen; other Twitter
	        // rows do nothing when clicked.
	        if (myCursor.getInt(myCursor.getColumnIndex("timeline"))
	        		< DB.Twitter.Timelines.TYPE_GAP) {
	        	Intent iTweet = new Intent(getApplication(), Tweet.class);
				iTweet.putExtra("ui.twitter.tweet.message_id", myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")));
				int index = myCursor.getColumnIndex("account_id");
				iTweet.putExtra("ui.twitter.tweet.account_id", myCursor.getString(index));
	        	startActivity(iTweet);
	        }
    	}
    }
    
	/**
	 * Starts a stepwise scroll to the top by posting scrollUp to the list's handler when the list
	 * is not at the top already. scrollUp calls back here, so the chain stops once row 0 is
	 * reached.
	 */
	private void callMe() {
		ListView listView = getListView();
		if (listView.getFirstVisiblePosition() > 0) {
			listView.getHandler().post(scrollUp);
		}
	}
	
	/**
	 * Moves myCursor to the pressed row, then builds the Facebook or tweet menu. Rows at or above
	 * TYPE_GAP get no items unless type is negative.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        if (type < 0 || (myCursor.getInt(myCursor.getColumnIndex("timeline"))
        		< DB.Twitter.Timelines.TYPE_GAP)) {
	        String screenName = myCursor.getString(myCursor.getColumnIndex("screen_name"));
	        
	    	if (screenName == null || screenName.length() == 0){
	    		// facebook item clicked
	            menu.setHeaderTitle(R.string.context_title_update);
                // If from_id is null or the Facebook id lookup throws, the exception is printed
                // and the general update menu is inflated instead.
                try {
        			if (myCursor.getString(myCursor.getColumnIndex("from_id")).equals(AccountManager.getFacebookID(myCursor.getString(myCursor.getColumnIndex("account_id"))))) { // if emitter of share is the owner of a feed item
			            getMenuInflater().inflate(R.menu.context_facebook_update_own, menu);
        			} else {
        				getMenuInflater().inflate(R.menu.context_facebook_update, menu);
        			}
                } catch (Exception e) {
					e.printStackTrace();
					getMenuInflater().inflate(R.menu.context_facebook_update, menu);
				}
	            // The like item's title shows the opposite of the current state;
	            // onContextItemSelected reads like_it again to decide between like and unlike.
	            boolean isLiked = myCursor.getInt(myCursor.getColumnIndex("like_it")) > 0;
	            menu.findItem(R.id.context_like).setTitle(isLiked ? getString(R.string.context_unlike) : getString(R.string.context_like));
	    	}
	    	else{
		        menu.setHeaderTitle(R.string.context_title_tweet);
		        MenuInflater inflater = getMenuInflater();
		        // Tweets and mentions share one menu and own tweets get another. Favorited rows
		        // relabel the favorite item, and the retweeters item is shown only when
		        // retweet_count is above zero.
		        switch (myCursor.getInt(myCursor.getColumnIndex("tweet_type"))) {
		        	case DB.Twitter.Tweets.TYPE_TWEET:
		        	case DB.Twitter.Tweets.TYPE_MENTION:
			            inflater.inflate(R.menu.context_tweet, menu);
		        		break;
		        	case DB.Twitter.Tweets.TYPE_OWN:
			            inflater.inflate(R.menu.context_tweet_own, menu);
		        		break;
		        }
		        if (myCursor.getInt(myCursor.getColumnIndex("favorited")) > 0) {
		        	menu.findItem(R.id.context_favorite).setTitle(R.string.context_unfavorite);
		        }
		        menu.findItem(R.id.context_view_retweeters).setVisible(myCursor.getInt(myCursor.getColumnIndex("retweet_count")) > 0);
		    }
        }
	}


    /**
     * Moves myCursor to the row the menu was opened for and records it in menuRowPos for the
     * result toasts. Each item then reads only the columns its service fills.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
    	menuRowPos = myCursor.getPosition();
    	String screenName = myCursor.getString(myCursor.getColumnIndex("screen_name"));
		final long tweetId = myCursor.getLong(myCursor.getColumnIndex("my_tweet_id"));

        switch (item.getItemId()) {
            case R.id.context_reply:
    	    	Utils.reply(this, screenName, myCursor.getString(myCursor.getColumnIndex("message")), tweetId + "", myCursor.getString(myCursor.getColumnIndex("account_id")));
                break;
            case R.id.context_message:
    	    	Composer.clearAccountSelectorArrays();
            	Intent iComposer = new Intent(getApplication(), Composer.class);
    			iComposer.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
    			iComposer.putExtra("com.veldalin.ui.composer.to", "@" + screenName);
            	startActivity(iComposer);
                break;
            // Copies name, text and id into fields before opening the dialog, because the dialog's
            // handler runs later, after the cursor may have moved.
            case R.id.context_retweet:
            	retweetScreenname = screenName;
            	retweetMessage = myCursor.getString(myCursor.getColumnIndex("message"));
            	messageID = tweetId;
        		showDialog(DIALOG_RETWEET_MENU);
                break;
            case R.id.context_favorite:
            	// A favorited value of zero or less means add, so this item toggles the current
            	// state.
            	favorite(tweetId, myCursor.getInt(myCursor.getColumnIndex("favorited")) <= 0, myCursor.getString(myCursor.getColumnIndex("account_id")));
                break;
            case R.id.context_view:
            	Intent iMessage = new Intent(getApplication(), FacebookUpdate.class);
            	iMessage.putExtra("ui.base.update.update_id", myCursor.getString(myCursor.getColumnIndex("my_update_id")));
    			int index = myCursor.getColumnIndex("account_id");
            	iMessage.putExtra("ui.facebook.account_id", myCursor.getString(index));
            	startActivity(iMessage);
                break;
            case R.id.context_delete:
            	if (screenName == null || screenName.length() == 0){
       	    	AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this).
		    	 	 setTitle(R.string.context_delete).
		    	 	 setMessage(R.string.remove_message_ask);
		       	 // Values are copied out of the cursor before the dialog opens, since the cursor
		       	 // can move or be requeried before OK is pressed.
		       	 final String updateId = myCursor.getString(myCursor.getColumnIndex("my_update_id"));
		       	 final String updateAccountId = myCursor.getString(myCursor.getColumnIndex("account_id"));
		       	 deleteDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		       		 @Override
		       	     public void onClick(DialogInterface dialog, int whichButton) {
		       		 	deleteMessage(updateId, updateAccountId);
		       	     }
		       	 });
		       	 deleteDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
		       		 @Override
		       	     public void onClick(DialogInterface dialog, int whichButton) {
		       		 	dialog.cancel();
		       	     }
		       	 });
		       	 deleteDialog.show();
            	}
            	else{
		    	 AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this).
		    	 	 setTitle(R.string.context_delete).
		    	 	 setMessage(R.string.remove_tweet_ask);
		       	 final String tweetAccountId = myCursor.getString(myCursor.getColumnIndex("account_id"));
		       	 deleteDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		       		 @Override
		       	     public void onClick(DialogInterface dialog, int whichButton) {
		       		 	removeTweet(tweetId, tweetAccountId);
		       	     }
		       	 });
		       	 deleteDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
		       		 @Override
		       	     public void onClick(DialogInterface dialog, int whichButton) {
		       		 	dialog.cancel();
		       	     }
		       	 });
		       	 deleteDialog.show();
            	}
                break;
            case R.id.context_like:
            	boolean isLiked = myCursor.getInt(myCursor.getColumnIndex("like_it")) > 0;
            	likeMessage(myCursor.getString(myCursor.getColumnIndex("my_update_id")), !isLiked, myCursor.getString(myCursor.getColumnIndex("account_id")));
                break;
            case R.id.context_share:
            	// For a retweet, this looks up the retweeting author by retweeted_by_id and shares
            	// with that author's names, passing the original screen name as retweetOf; the
            	// lookup cursor is closed once used. A plain tweet is shared with its own author's
            	// names.
            	if (myCursor.getLong(myCursor.getColumnIndex("retweeted_by_id")) > 0) {
            		Cursor c = DbProvider.contentResolver.query(ContentUris.withAppendedId(DB.Twitter.Authors.URI, myCursor.getLong(myCursor.getColumnIndex("retweeted_by_id"))), new String[] {"_id", "screen_name", "full_name"}, null, null, null);
            		startManagingCursor(c);

            		if (c != null && c.moveToFirst()) {
            			String fullName = c.getString(c.getColumnIndex("full_name"));
            			String retweetOf = screenName;
            			String authorScreenName = c.getString(c.getColumnIndex("screen_name"));
            			String statusUrl = "http://twitter.com/" + authorScreenName + "/status/" + tweetId;
            			String message = myCursor.getString(myCursor.getColumnIndex("message"));

            			Utils.shareByEmail(this, fullName, authorScreenName, message, statusUrl, retweetOf);
            		}

            		if ( (c != null) && (!c.isClosed()) ) {
                		stopManagingCursor(c);
                		c.close();
            		}
            	} else {
	                String fullName = myCursor.getString(myCursor.getColumnIndex("full_name"));
	    			String statusUrl = "http://twitter.com/" + screenName + "/status/" + tweetId;
	                Utils.shareByEmail(this, fullName, screenName, myCursor.getString(myCursor.getColumnIndex("message")), statusUrl, null);
            	}
		       	 
                break;
            case R.id.context_mute_user:
            	// mute and muteFb insert into the mute table that getRawQueryString filters on.
            	mute(screenName);
                break;
            case R.id.context_view_retweeters:
				Intent intent = new Intent(this, Friends.class);
				intent.putExtra("ui.twitter.friends.type", DB.Twitter.UserLists.TYPE_RETWEETERS);
				intent.putExtra("ui.twitter.friends.user_id", tweetId);
				intent.putExtra("ui.twitter.friends.account_id", myCursor.getString(myCursor.getColumnIndex("account_id")));
				startActivity(intent);
            	break;
            case R.id.context_mute_fb_user:
            	muteFb(myCursor.getString(myCursor.getColumnIndex("full_name")));
                break;
        }

		return super.onContextItemSelected(item);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Every type gets the aggregate options menu.
		switch (type) {
			default:
				inflater.inflate(R.menu.options_aggregate, menu);
				break;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.opt_mute:
    			Intent iMute = new Intent(getApplication(), MuteActivity.class);
    			startActivity(iMute);
                break;
            case R.id.opt_accounts:
            	Intent iAccounts = new Intent(getApplication(), Welcome.class);
            	iAccounts.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	iAccounts.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            	iAccounts.setAction("com.veldalin.ui.welcome.show");
				startActivity(iAccounts);

				// Finishes the parent activity when hosted in one, otherwise this activity,
				// leaving the accounts screen opened above.
				if (getParent() == null) {
					finish();
				} else {
					getParent().finish();
				}
                break;
            case R.id.opt_settings:
                Intent iSettings = new Intent(getApplication(), Settings.class);
                startActivity(iSettings);
                break;
	    }
		return true;
	}

   	/**
   	 * Deletes a Facebook update on a worker thread. On a connection error, dialogId is set to -1
   	 * so showError shows a toast rather than a dialog.
   	 */
   	private void deleteMessage(final String id, final String accountId) {
   		showLoading();

   		new Thread() {
   			@Override
   			public void run() {
   				try {
   					facebookServiceManager.delete(accountId, id);
   				} catch (ConnectionException e) {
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
   	 * Adds or removes a like on a worker thread; toastLike then reports the state read back from
   	 * the refreshed row.
   	 */
   	private void likeMessage(final String id, final boolean add, final String accountId) {
   		new Thread() {
   			@Override
   			public void run() {
   				try {
   					facebookServiceManager.like(accountId, id, add);
   				} catch (ConnectionException e) {
   					errorMsg = getString(e.getTextId());
   					runOnUiThread(showError);
   					return;
   				}

   				runOnUiThread(toastLike);
   			}
   		}.start();
   	}

   	/**
   	 * Builds the dialog for an id on its first showDialog. showError calls removeDialog first, so
   	 * error dialogs are rebuilt with the current errorMsg. Unknown ids return null before dialogId
   	 * is reset.
   	 */
   	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			case DIALOG_UNAUTHORIZED:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.timeline_unauthorized_title);
				builder.setMessage(R.string.timeline_unauthorized_message);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Unauthorized and database errors finish the activity when OK is pressed.
						finish();
					}
				});
				break;
			case DIALOG_CONNECTION_ERROR:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.error_title);
				builder.setMessage(errorMsg);
				builder.setPositiveButton(R.string.button_ok, null);
				// errorMsg is cleared once it is copied into the dialog, so a later toast does not
				// repeat it.
				errorMsg = "";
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
				errorMsg = "";
				break;
			case DIALOG_RETWEET_MENU:
				builder.setTitle(R.string.tweet_retweet_menu_title);
				builder.setItems(new CharSequence[] {
						getString(R.string.tweet_retweet_menu_retweet),
						getString(R.string.tweet_retweet_menu_quote)}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
				            	// Retweet and quote read the account from myCursor's current row,
				            	// which onContextItemSelected positioned before showing this
				            	// dialog.
				            	retweet(myCursor.getString(myCursor.getColumnIndex("account_id")));
				                break;
							case 1:
								Utils.quote(AggregateTimeline.this, retweetScreenname, retweetMessage,myCursor.getString(myCursor.getColumnIndex("account_id")));
								break;
						}
					}
				});
				break;
			case DIALOG_RETWEET_ERROR:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.retweet_error_title);
				builder.setMessage(R.string.retweet_error_message);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
					}
				});
				break;
		    case DIALOG_RE_AUTHENTICATE:
		    	builder.setIcon(android.R.drawable.ic_dialog_alert);
		        builder.setTitle(R.string.error_title);
		        builder.setMessage(R.string.error_need_reauth);
		        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Starts the request-token flow that ends in showBrowser.
		            	loginTwitter();
		            }
		        });
		    	break;
			default:
				return result;
		}
		this.dialogId = -1;
		result = builder.create();
		return result;
	}

    @Override
    public boolean onSearchRequested() {
		startActivity(new Intent(getApplication(), SearchSpace.class));
		return true;
    }

    /**
     * Creates the paged adapter with the same query and 6N+1 arguments so it can rerun the query
     * through runQuery with a larger LIMIT. The two layouts cover tweet rows and Facebook rows,
     * and the column and view-id arrays are parallel, with 18 entries each.
     */
    private void createAdapter() {
    	ArrayList<String> selectionArgsL = new ArrayList<String>();
		String[] accs = AccountManager.getAccount(accountId).getRestApi().split(",");
	    for (String str : accs){
	    	selectionArgsL.add(str);
	    }
	    for (String str : accs){
            selectionArgsL.add(String.valueOf(AccountManager.getTwitterID(str)));
	    }
	    for (String str : accs){
	    	selectionArgsL.add(str);
	    }
	    for (String str : accs){
	    	selectionArgsL.add(str);
	    }
	    for (String str : accs){
            selectionArgsL.add(String.valueOf(AccountManager.getTwitterID(str)));
	    }
	    for (String str : accs){
	    	selectionArgsL.add(str);
	    }
	    selectionArgsL.add(String.valueOf(perPage));
        
        String selectionArgs[] = selectionArgsL.toArray(new String[selectionArgsL.size()]);

    	PagedCursorAdapter tweetsAdapter = new PagedCursorAdapter(
    										this,
    										new int[]{R.layout.timeline_item, R.layout.facebook_feed_item},
    										myCursor,
    										new String[] {
    														"avatar_url",
    														useFullName ? "full_name" : "screen_name",
    														"message",
    														"tweet_sent",
    														"retweeted_by_id",
    														"message",
    														"media",
    														"avatar_url",
    														"full_name",
    														"message",
    														"tweet_sent",
    														"link_name",
    														"picture_url",
    														"comments_count",
    														"likes_count",
    														"_id",
    														"favorited",
    														"like_it",
    													  },
    										new int[] {
    														R.id.preview,
    														R.id.name,
    														R.id.message,
    														R.id.updated,
    														R.id.retweeted_by,
    														R.id.attach_previews,
    														R.id.attach_previews_facebook,
    														R.id.author_avatar,
    														R.id.author_name,
    														R.id.update_content,
    														R.id.update_date,
    														R.id.attach_articles,
    														R.id.attach_previews_facebook,
    														R.id.update_comments,
    														R.id.update_likes,
    														R.id.service_icon,
    														R.id.favorite_icon,
    														R.id.like_icon
													   },
    										getIntent().getData(),
    										TIMELINE_PROJECTION, 
    										TIMELINE_WHERE, selectionArgs,
    										"my_tweet_id DESC",
    										"screen_name"
    										);

		// BinderTimeline receives the display preferences; onStart replaces it when any of them
		// change.
		BinderTimeline tweetBinder = new BinderTimeline(this, fontSize, previewPics, showAvatars, showAbsoluteTime);
        tweetsAdapter.setViewBinder(tweetBinder);

        setListAdapter(tweetsAdapter);
	}
    
    private void initUI() {
    	aniRotate = Utils.createAniRotate();

		// When standalone, the activity wires up its own title bar. When hosted in a parent, it
		// hides its title bar and shows progress on the parent's loading and refresh views.
		if (getParent() == null) {
	    	loadingBar = findViewById(R.id.titlebar_loading);
	        icRefresh = findViewById(R.id.titlebar_refresh);
			
	        findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			Intent iHome = new Intent(getApplication(), Space.class);
					iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	startActivity(iHome);
				}
			});
	        
	        TextView tvTitle = (TextView) findViewById(R.id.titlebar_spring);
	        tvTitle.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	    			callMe();
	    		}
	    	});
	        icRefresh.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
					getNew();
	    		}
	    	});
	    	
			icRefresh = findViewById(R.id.titlebar_refresh);
			icRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getNew();
				}
			});
			
			findViewById(R.id.titlebar_compose).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
    					Composer.clearAccountSelectorArrays();
		            	Intent iComposer = new Intent(getApplication(), Composer.class);
						startActivity(iComposer);
				}
			});
			
			findViewById(R.id.titlebar_search).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			Intent iSearch = new Intent(getApplication(), SearchSpace.class);
					startActivity(iSearch);
				}
			});
		} else {
			findViewById(R.id.timeline_titlebar).setVisibility(View.GONE);

	    	loadingBar = getParent().findViewById(R.id.titlebar_loading);
	        icRefresh = getParent().findViewById(R.id.titlebar_refresh);
		}

		// The footer is added hidden and not selectable. It is shown while older items may remain
		// and is removed by showOlder once everything is loaded.
		footerView = getLayoutInflater().inflate(R.layout.timeline_footer, null);
		footerView.setVisibility(View.GONE);
		getListView().addFooterView(footerView, null, false);
    }


    /**
     * Fetches items newer than the stored ones for each member account on a low-priority thread,
     * then posts showNew. The since values are computed on the UI thread from myCursor before the
     * thread starts.
     */
    public void getNew() {
		if (!isLoadingNew) {
			isLoadingNew = true;

    		showLoading();    				

	        countNew = 0;
	    
            final String[] aggregateIds = AccountManager.getAccount(accountId).getRestApi().split(",");
	        final long[] sinceId = new long[aggregateIds.length];
	        
			boolean isEmpty;
			// An absent, closed or empty cursor means nothing is stored, so every account fetches
			// without a stored starting point.
			if ((myCursor == null) || (myCursor.isClosed()) || (!myCursor.moveToFirst())) {
		        isEmpty = true;
			} else {
		        isEmpty = false;
			}
	        
			boolean isTwitter;
	        for (int i = 0; i < aggregateIds.length; i++) {
	        	if (AccountManager.getType(aggregateIds[i]) == DB.Accounts.TYPE_TWITTER) {
	        		isTwitter = true;
	        	} else {
	        		isTwitter = false;
	        	}

	        	if (!isEmpty) {
	        		// newest stored item of this account
	        		myCursor.moveToFirst();
	        		while (!myCursor.getString(myCursor.getColumnIndex("account_id")).equals(aggregateIds[i])) {
	        			myCursor.moveToNext();
	        			if (myCursor.isAfterLast()) {
	        				break;
	        			}
	        		}
	    			if (myCursor.isAfterLast()) {
	    	            // Twitter accounts use the newest stored tweet id minus one, or -2 when
	    	            // that account has no stored row; Facebook accounts use the newest stored
	    	            // sent time, or 0. For example, a newest id of 1000 gives 999.
	    	            sinceId[i] = isTwitter ? -2 : 0;
	    			} else {
	    				sinceId[i] = isTwitter ? (myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")) - 1) : myCursor.getLong(myCursor.getColumnIndex("tweet_sent"));
	    			}
	        	} else {
	                sinceId[i] = isTwitter ? -2 : 0;
	        	}
	        }
	        
	        
			// The per-account item count comes from the preference rather than from perPage, which
			// is that count times the number of accounts.
			final int pPage = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), PER_PAGE_DEFAULT));
	        
	        Thread t = new Thread() {
	        	
				@Override
				public void run() {
			        try {
			        	boolean isOk = false;
		                // Only the home timeline fetches; other types post showNew with countNew
		                // still 0.
		                switch (type) {
		                case 0:
		                	countNew = 0;
			                for (int i =0; i< aggregateIds.length;i++)
			                {
			                	boolean isTwitter;
			    	        	if (AccountManager.getType(aggregateIds[i])
			    	        			== DB.Accounts.TYPE_TWITTER) {
			    	        		isTwitter = true;
			    	        	} else {
			    	        		isTwitter = false;
			    	        	}
			    	        	
			    	        	if (isTwitter) {
			    	        		// data[0] is an ok flag and data[1] the number of new tweets.
			    	        		// isOk keeps only the last Twitter account's flag and is used
			    	        		// only for the log line.
			    	        		Object[] data = twitterServiceManager.getTimeline(aggregateIds[i], type, -1, sinceId[i], pPage, false, accountId);
			    	        		isOk = (Boolean) data[0];
		                		countNew += (Integer) data[1];
			    	        	} else {
			    	        		String fbId = null;
			    	        		
			    	        		// A failed Facebook id lookup leaves fbId null and skips that
			    	        		// account without failing the whole fetch.
			    	        		try {
			    	        			fbId = AccountManager.getFacebookID(aggregateIds[i]);
			    	        		} catch (Exception e) {
			    	        		}
			    	        		if (fbId != null) {
			    	        			Object[] data = facebookServiceManager.getFeed(aggregateIds[i], DB.Facebook.Feeds.TYPE_NEWS, fbId, pPage, sinceId[i], 0, false, accountId);
					            		countNew += (Integer) data[0];
			    	        		}
			    	        	}
			                }
		                	break;
		                }
	                	Utils.printLogInfo("NEW_TWEETS", "isOk (tweet included) = " + isOk + ", countNew = " + countNew);
			        } catch (ConnectionException e) {
			        	// A 401 from any account stops the loop and shows the unauthorized dialog,
			        	// whose OK finishes the activity. Other errors set only errorMsg.
			        	switch (e.getStatusCode()) {
			        		case HttpURLConnection.HTTP_UNAUTHORIZED:
			        			errorMsg = getString(R.string.error_connection_authentication);
			        			dialogId = DIALOG_UNAUTHORIZED;
			        			break;
			        		default:
			        			errorMsg = getString(e.getTextId());
			        	}
						runOnUiThread(showError);
						return;
			        }
	            	
			        runOnUiThread(showNew);
				}
	        };
	        t.setPriority(Thread.MIN_PRIORITY);
	        t.start();
		}
    }

	/**
	 * Works in two stages. While loadedStored is false, it only widens the local query through
	 * showOlder. Once that adds no rows, it fetches older items for each account from the network
	 * and then posts showOlder.
	 */
	private void getOlder() {
		if (!isLoadingOlder && !loadedEverything) {
			Utils.printLogInfo(TAG + " " + type, "getOlder()");

			isLoadingOlder = true;

    		showLoading();    				

			countOlder = 0;
			countAll = myCursor.getCount();
			// Asks for one page more than the rows now held: 100 rows at perPage 50 give crtPage 4
			// and LIMIT 200.
			crtPage = (countAll / perPage) + 2;
			// getOlder runs on the UI thread, so runOnUiThread runs showOlder immediately here.
			if (!loadedStored) {
				runOnUiThread(showOlder);

        	} else {
    			boolean getThem;

        		if ((!loadedStored) || (myCursor == null) || (myCursor.isClosed()) || (!myCursor.moveToLast())) {
    		        getThem = false;
    			} else {
    		        getThem = true;
    			}
    			
    			if (!getThem) {
    				hideLoading();
    				isLoadingOlder = false;
    			} else {
		            final String[] aggregateIds = AccountManager.getAccount(accountId).getRestApi().split(",");
			        final long[] maxId = new long[aggregateIds.length];

					boolean isTwitter;
			        for (int i =0; i< aggregateIds.length; i++) {
			        	if (AccountManager.getType(aggregateIds[i]) == DB.Accounts.TYPE_TWITTER) {
			        		isTwitter = true;
			        	} else {
			        		isTwitter = false;
			        	}

			        	// oldest stored item of this account
			        	myCursor.moveToLast();
		        		while (!myCursor.getString(myCursor.getColumnIndex("account_id")).equals(aggregateIds[i])) {
		        			myCursor.moveToPrevious();
		        			if (myCursor.isBeforeFirst()) {
		        				break;
		        			}
		        		}
		    			if (myCursor.isBeforeFirst()) {
		    	            // Twitter uses the oldest stored tweet id minus one as the max id, or
		    	            // -1 if that account has none; Facebook uses the oldest stored sent
		    	            // time, or 0.
		    	            maxId[i] = isTwitter ? -1 : 0;
		    			} else {
		    				maxId[i] = isTwitter ? (myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")) - 1) : myCursor.getLong(myCursor.getColumnIndex("tweet_sent"));
		    			}
			        }	            
				
					final int pPage = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), PER_PAGE_DEFAULT));
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								switch (type) {
									case 0:
										countOlder = 0;
										for (int i =0; i<aggregateIds.length;i++) {
											boolean isTwitter;
											if (AccountManager.getType(aggregateIds[i])
													== DB.Accounts.TYPE_TWITTER) {
												isTwitter = true;
											} else {
												isTwitter = false;
											}
											Object[] data;
											if (isTwitter) {
												// Twitter asks for one more item than the page size,
												// while Facebook asks for exactly pPage.
												data = twitterServiceManager.getTimeline(aggregateIds[i], type, maxId[i], -1, pPage + 1, false, accountId);
												countOlder += (Integer) data[1];
											} else {
												String fbId = null;

												try {
													fbId = AccountManager.getFacebookID(aggregateIds[i]);
												} catch (Exception e) {
												}

												if (fbId != null) {
													data = facebookServiceManager.getFeed(aggregateIds[i], DB.Facebook.Feeds.TYPE_NEWS, fbId, pPage, 0, maxId[i], false, accountId);
													countOlder += (Integer) data[0];
												}
											}
										}
										break;
									// Other types count nothing, so after the first network stage
									// showOlder marks everything as loaded.
									default:
										countOlder = 0;
										break;
								}
		                      	Utils.printLogInfo("OLDER_TWEETS", "countOlder = " + countOlder);
							} catch (ConnectionException e) {
								// an authentication error here is treated as "nothing older"
								if (e.getStatusCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
									errorMsg = getString(e.getTextId());
									runOnUiThread(showError);
									return;
								} else {
										countOlder = 0;
										Utils.printLogInfo("OLDER_TWEETS", "FAKE authentication error. Twitter sux.");
			                Utils.printLogInfo("OLDER_TWEETS", "countOlder = " + countOlder);
								}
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
	 * Moves up by a quarter of the current position each step, e.g. 40, 30, 23, 18, 14, 11, 9, 7,
	 * 6, 5, 4, 3 and then 0 once the quarter drops below one. Each step reposts itself through
	 * callMe.
	 */
	private Runnable scrollUp = new Runnable() {
		@Override
		public void run() {
			ListView listView = getListView();
			int crtPosition = listView.getFirstVisiblePosition();
			int shift = crtPosition >> 2;
			if (shift < 1) {
				listView.setSelection(0);
			} else {
				listView.setSelection(crtPosition - shift);
			}
			callMe();	
		}
	};

	/**
	 * Like the other result Runnables, looks up the live instance by type and returns if it has
	 * been destroyed, since the posting thread may outlive the instance that started it.
	 */
	private Runnable toastLike = new Runnable() {
		@Override
		public void run() {
	        AggregateTimeline INSTANCE = null;
	        switch (type) {
				case 0:
					INSTANCE = HOME_INSTANCE;
					break;
				default:
					INSTANCE = OTHER_INSTANCE;
					break;
	        }

	        if (INSTANCE == null) {
	        	return;
	        }

	        // The like state is read back from the refreshed row at menuRowPos for the toast text.
	        INSTANCE.myCursor.requery();
	        INSTANCE.myCursor.moveToPosition(menuRowPos);

	        boolean isLiked = INSTANCE.myCursor.getInt(INSTANCE.myCursor.getColumnIndex("like_it")) > 0;
	        Toast.makeText(getApplicationContext(), isLiked ? R.string.add_like : R.string.remove_like, Toast.LENGTH_LONG).show();

	    	if (!INSTANCE.isPaused) {
	    		INSTANCE.hideLoading();
	    	}
		}
	};

	/**
	 * Reloads the list after getNew while keeping the previously first visible item in place. New
	 * rows are inserted above it, so the selection moves down by countNew.
	 */
	private Runnable showNew = new Runnable() {
		@Override
		public void run() {
        	AggregateTimeline INSTANCE = null;
        	switch (type) {
				case 0:
					INSTANCE = HOME_INSTANCE;
					break;
				default:
					INSTANCE = OTHER_INSTANCE;
					break;
        	}

        	if (INSTANCE == null) {
        		return;
        	}

      		ListView listView = INSTANCE.getListView();

        	if (INSTANCE.listLoading != null) {
        		INSTANCE.listLoading.setVisibility(View.GONE);
		    }

        	int scrollPos = 0;
        	int scrollY = 0;
        	int tweetsOnScreen = 0;

        	if (countNew > 0) {
	        	PagedCursorAdapter cursorAdapter = (PagedCursorAdapter) INSTANCE.getListAdapter();

        		if (sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true)) {
        			if (countNew > (INSTANCE.perPage + 1)) {
                		Utils.printLogInfo("HACK", "WTF! countNew > perPage + 1");
        			}

    	        	scrollPos = listView.getFirstVisiblePosition();
    	        	
                	View firstVisible = listView.getChildAt(0);
                	scrollY = (firstVisible == null) ? 0 : firstVisible.getTop();
                	// Counts visible item rows, leaving out the footer when it is shown.
                	tweetsOnScreen = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 1 - ((INSTANCE.footerView.getVisibility() == View.VISIBLE) ? 1 : 0);
        		}
    	        
                Utils.printLogInfo("HACK", "scrollPos = " + scrollPos);
                Utils.printLogInfo("HACK", "tweetsOnScreen = " + tweetsOnScreen);
    			
                if (INSTANCE.myCursor != null) {
        			INSTANCE.stopManagingCursor(INSTANCE.myCursor);
        		}
	        	
	        	// Widens the LIMIT when the new rows push the visible area past the loaded rows.
	        	// For example, countNew 30, scrollPos 80 and 10 rows on screen make 120, which is
	        	// above 2 × 50, so crtPage becomes 120 / 50 + 1 = 3 and 150 rows are loaded.
	        	// Otherwise the current cursor is requeried in place.
	        	if ((countNew + scrollPos + tweetsOnScreen) > (INSTANCE.crtPage * INSTANCE.perPage)) {
    	            INSTANCE.crtPage = ((countNew + scrollPos + tweetsOnScreen) / INSTANCE.perPage) + 1;

		        	INSTANCE.myCursor = cursorAdapter.runQuery("LIMIT 0," + (INSTANCE.crtPage * INSTANCE.perPage));
			        INSTANCE.startManagingCursor(INSTANCE.myCursor);
                	cursorAdapter.changeCursor(INSTANCE.myCursor);
	        	} else {
	        		INSTANCE.myCursor = cursorAdapter.getCursor();
					INSTANCE.startManagingCursor(INSTANCE.myCursor);
					INSTANCE.myCursor.requery();
	        	}

		       	if (sharedPrefs.getBoolean(getString(R.string.remember_pos_key), true)) {
		            // With no counted rows on screen, the list goes to the top; otherwise it
		            // scrolls to the old first row, now countNew rows further down.
		            if (tweetsOnScreen <= 0) {
		            	Utils.printLogInfo("HACK", "tweetsOnScreen <= 0");
		    			listView.setSelectionFromTop(0, scrollY);
		    			if (INSTANCE.isPaused) {
		    				INSTANCE.savedPos = 0;
		    				INSTANCE.savedY = scrollY;
		    			}
		            } else {
		            	Utils.printLogInfo("HACK", "tweetsOnScreen > 0");
				    	listView.setSelectionFromTop(countNew + scrollPos, scrollY);
		    			if (INSTANCE.isPaused) {
		    				INSTANCE.savedPos = countNew + scrollPos;
		    				INSTANCE.savedY = scrollY;
		    			}
		            }
	
		            // While paused, the new position is also written to the account and the
		            // accounts table, replacing what onPause stored, so finishOnCreate restores
		            // it.
		            if (INSTANCE.isPaused) {
		            	if (INSTANCE.type == 0) {
		    				ContentValues values = new ContentValues(2);
		    				Account crtAccount = AccountManager.getAccount(accountId);
		    	            switch (INSTANCE.type) {
		    	            	case 0:
		    	            		if (crtAccount != null) {
		    	            			crtAccount.setHomePos(INSTANCE.savedPos);
		    	            			crtAccount.setHomeY(INSTANCE.savedY);
		    	            		}
		    						values.put("home_pos", INSTANCE.savedPos);
		    						values.put("home_y", INSTANCE.savedY);
		    	            		break;
		    	            	default:
		    	            		break;
		    	            }

	    	    			DbProvider.contentResolver.update(DB.Accounts.URI, values, "_id = ?", new String[] {accountId});
		            	}
		            }
		       	} else {
                    // Without remember_pos, new items always bring the list back to the top.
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

	    	// Cleared last, so getNew can run again only after the list has been updated.
	    	INSTANCE.isLoadingNew = false;
		}
	};

	/**
	 * Applies one getOlder stage. It re-queries with the crtPage LIMIT while local rows are being
	 * read, or when the network returned items, then decides whether local rows are exhausted or
	 * everything is loaded.
	 */
	private Runnable showOlder = new Runnable() {
		@Override
		public void run() {
			AggregateTimeline INSTANCE = null;
			switch (type) {
				case 0:
					INSTANCE = HOME_INSTANCE;
					break;
				default:
					INSTANCE = OTHER_INSTANCE;
					break;
			}

        	if (INSTANCE == null) {
        		return;
        	}

        	if ((!INSTANCE.loadedStored) || (countOlder > 0)) {
	        	PagedCursorAdapter cursorAdapter = (PagedCursorAdapter) INSTANCE.getListAdapter();
                if (INSTANCE.myCursor != null) {
        			INSTANCE.stopManagingCursor(INSTANCE.myCursor);
        		}
	        	INSTANCE.myCursor = cursorAdapter.runQuery("LIMIT 0," + (INSTANCE.crtPage * INSTANCE.perPage));
		        INSTANCE.startManagingCursor(INSTANCE.myCursor);
                cursorAdapter.changeCursor(INSTANCE.myCursor);
	        }

			if (INSTANCE.loadedStored) {
				if (countOlder == 0) {
					// An empty network fetch ends paging: the footer is removed and getOlder
					// ignores all further calls.
					INSTANCE.loadedEverything = true;
					INSTANCE.getListView().removeFooterView(INSTANCE.footerView);
				}
			} else {
				// No extra rows from the local re-query means the database is exhausted. The flag
				// flips and getOlder runs again, this time fetching from the network;
				// isLoadingOlder is cleared first so that call is not ignored.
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
	};

	/**
	 * A 403 shows the retweet error dialog; other connection errors show the connection dialog
	 * with their text.
	 */
	private void retweet(final String accountId) {
		showLoading();

	    new Thread() {
			@Override
			public void run() {
				try {
	    			twitterServiceManager.retweet(accountId, messageID);
				} catch (ConnectionException e) {
					switch (e.getStatusCode()) {
						case 403:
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

	private Runnable showRetweet = new Runnable() {
		@Override
		public void run() {
        	AggregateTimeline INSTANCE = null;
        	switch (type) {
				case 0:
					INSTANCE = HOME_INSTANCE;
					break;
				default:
					INSTANCE = OTHER_INSTANCE;
					break;
        	}

        	// The toast uses the application context, so it is shown even when no live instance
        	// remains.
        	if (INSTANCE != null && (!INSTANCE.isPaused)) {
        		INSTANCE.hideLoading();
        	}
        	
            Toast.makeText(getApplicationContext(), getString(R.string.tweet_retweet_toast), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Set on the favorite thread when a favorites timeline removes a favorite; toastFavorite then
	 * reports a removal without reading the row.
	 */
	private boolean wasRemoved = false;

	private void favorite(final long id, final boolean add, final String accountId) {
		showLoading();
		
	    new Thread() {
			@Override
			public void run() {
				try {
					if (add) {
						twitterServiceManager.addFavorite(accountId, id);
					} else {
						twitterServiceManager.removeFavorite(accountId, id);
					}
				} catch (ConnectionException e) {
			        errorMsg = getString(e.getTextId());
					runOnUiThread(showError);
					return;    				
				}
				
				wasRemoved = ((type == DB.Twitter.Timelines.TYPE_FAVORITES) && (!add));

				runOnUiThread(toastFavorite);
			}
	    }.start();
	}

	private Runnable toastFavorite = new Runnable() {
		@Override
		public void run() {
        	AggregateTimeline INSTANCE = null;
        	switch (type) {
				case 0:
					INSTANCE = HOME_INSTANCE;
					break;
				default:
					INSTANCE = OTHER_INSTANCE;
					break;
        	}

        	if (INSTANCE == null) {
        		return;
        	}

			// Requeries so the favorited column reflects the change before it is read at
			// menuRowPos.
			INSTANCE.myCursor.requery();
			INSTANCE.myCursor.moveToPosition(menuRowPos);
			boolean isFavorited;
			if (wasRemoved) {
				isFavorited = false;
			} else {
				isFavorited = INSTANCE.myCursor.getInt(INSTANCE.myCursor.getColumnIndex("favorited")) > 0;
        	}

        	if (!INSTANCE.isPaused) {
        		INSTANCE.hideLoading();
        	}

        	Toast.makeText(getApplicationContext(), isFavorited ? R.string.add_favorite : R.string.remove_favorite, Toast.LENGTH_LONG).show();
		}
	};

	private void removeTweet(final long id, final String accountId) {
		showLoading();
		
	    new Thread() {
			@Override
			public void run() {
				try {
					twitterServiceManager.removeStatus(accountId, id);
				} catch (ConnectionException e) {
			        errorMsg = getString(e.getTextId());
					runOnUiThread(showError);
					return;    				
				}

				runOnUiThread(toastDelete);
			}
	    }.start();
	}

	private Runnable toastDelete = new Runnable() {
		@Override
		public void run() {
        	AggregateTimeline INSTANCE = null;
        	switch (type) {
				case 0:
					INSTANCE = HOME_INSTANCE;
					break;
				default:
					INSTANCE = OTHER_INSTANCE;
					break;
        	}

        	if (INSTANCE == null) {
        		return;
        	}

        	// Shared by Facebook update and tweet deletions; the list is not requeried here.
        	Toast.makeText(getApplicationContext(), R.string.remove_tweet, Toast.LENGTH_LONG).show();
        	
        	if (!INSTANCE.isPaused) {
        		INSTANCE.hideLoading();
        	}
		}
	};

	/**
	 * Inserts a mute row whose mute_type is this timeline's type, which is 0 on the home timeline,
	 * the type the query filters author names by. Notifying the timeline URI lets cursors on it
	 * reload without the muted user.
	 */
	private void mute(final String user) {
		showLoading();
		
	    new Thread() {
			@Override
			public void run() {
				ContentValues[] values = new ContentValues[1];
				values[0] = new ContentValues(8);

	 			values[0].put("mute_title", user);
				values[0].put("mute_description", "user");
				values[0].put("mute_type", type);
				
				int rows = DbProvider.contentResolver.bulkInsert(DB.Mute.URI, values);
	
				if (rows > 0) {
	    			DbProvider.contentResolver.notifyChange(DB.Mute.URI, null, false);
	    			DbProvider.contentResolver.notifyChange(DB.Aggregate.Timelines.URI, null, false);
					runOnUiThread(toastMute);
				}
			}
	    }.start();
	}
	
	/**
	 * Same insert as mute, but the title is the author's full name, which the Facebook half of the
	 * query matches against mute_type 0 titles.
	 */
	private void muteFb(final String user) {
		showLoading();
		
	    new Thread() {
			@Override
			public void run() {
				ContentValues[] values = new ContentValues[1];
				values[0] = new ContentValues(8);

	 			values[0].put("mute_title", user);
				values[0].put("mute_description", "user");
				values[0].put("mute_type", type);
				
				int rows = DbProvider.contentResolver.bulkInsert(DB.Mute.URI, values);
	
				if (rows > 0) {
	    			DbProvider.contentResolver.notifyChange(DB.Mute.URI, null, false);
	    			DbProvider.contentResolver.notifyChange(DB.Aggregate.Timelines.URI, null, false);
					runOnUiThread(toastMute);
				}
			}
	    }.start();
	}

	private Runnable toastMute = new Runnable() {
		@Override
		public void run() {
        	AggregateTimeline INSTANCE = null;
        	switch (type) {
				case 0:
					INSTANCE = HOME_INSTANCE;
					break;
				default:
					INSTANCE = OTHER_INSTANCE;
					break;
        	}

        	if (INSTANCE == null) {
        		return;
        	}

        	if (!INSTANCE.isPaused) {
        		INSTANCE.hideLoading();
        	}

        	Toast.makeText(getApplicationContext(), R.string.user_muted, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Resets the loading state of whichever fetch failed and restores the footer if more items may
	 * remain. It then shows the dialog for dialogId or, if that is negative, toasts errorMsg. It
	 * does nothing if the instance is gone or has no window.
	 */
	private Runnable showError = new Runnable() {
		@Override
		public void run() {
			AggregateTimeline INSTANCE = null;
			switch (type) {
				case 0:
					INSTANCE = HOME_INSTANCE;
					break;
				default:
					INSTANCE = OTHER_INSTANCE;
					break;
			}

        	if ((INSTANCE == null) || (INSTANCE.getWindow() == null)) {
        		return;
        	}

        	if ((INSTANCE.loadingDialog != null) && (INSTANCE.loadingDialog.getWindow() != null)) {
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

	    	// isLoadingOlder is cleared on every error, so scrolling can try again.
	    	INSTANCE.isLoadingOlder = false;

        	if (!INSTANCE.isPaused) {
        		INSTANCE.hideLoading();
        	}

			if (dialogId >= 0) {
				// Removing the dialog first forces onCreateDialog to rebuild it, so it shows the
				// current errorMsg instead of a cached one.
				INSTANCE.removeDialog(dialogId);
				INSTANCE.showDialog(dialogId);
			} else {
				if (!TextUtils.isEmpty(errorMsg)) {
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
				}
			}		
		}
	};

	/**
	 * Runs finishOnCreate on the live instance; cleanCache posts it.
	 */
	private Runnable showMe = new Runnable() {
		@Override
		public void run() {
			AggregateTimeline INSTANCE = null;
			switch (type) {
				case 0:
					INSTANCE = HOME_INSTANCE;
					break;
				default:
					INSTANCE = OTHER_INSTANCE;
					break;
			}

        	if ((INSTANCE == null) || (INSTANCE.getWindow() == null)) {
        		return;
        	}

			INSTANCE.finishOnCreate();
		}
	};

	/**
	 * Opens the authorization address in the browser with this package as the application id,
	 * which lets the browser reuse one window for this app, then finishes the activity. Without an
	 * address it toasts an authentication error.
	 */
	private Runnable showBrowser = new Runnable() {
		@Override
		public void run() {
			AggregateTimeline INSTANCE = null;
			switch (type) {
				case 0:
					INSTANCE = HOME_INSTANCE;
					break;
				default:
					INSTANCE = OTHER_INSTANCE;
					break;
			}

        	if ((INSTANCE == null) || (INSTANCE.getWindow() == null)) {
        		return;
        	}

        	if (!INSTANCE.isPaused) {
        		INSTANCE.hideLoading();
        	}

			if (authUrl != null) {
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
	 * For an aggregate account only, posts showMe from a new thread, so finishOnCreate runs on the
	 * UI thread after onCreate has returned.
	 */
	private void cleanCache() {
		//check accounts
		Account crtAccount = AccountManager.getAccount(accountId);
		int serviceType = crtAccount.getServiceType();
		if (crtAccount != null && (serviceType == DB.Accounts.TYPE_AGGREGATE)) {
			Thread t = new Thread() {
				@Override
				public void run() {
			    	runOnUiThread(showMe);
				}
			};
			t.start();
		}
	}	
	
	/**
	 * Requests an OAuth request token on a worker thread with the app's callback, storing the
	 * returned authorization address in authUrl for showBrowser.
	 */
	private void loginTwitter() {
		showLoading();
		
		final TwitterServiceManager srvManager = TwitterServiceManager.getInstance();
		
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					authUrl = srvManager.getProvider().retrieveRequestToken(srvManager.getConsumer(), "veldalin://twitter");
				} catch (Exception e) {
					e.printStackTrace();
			    	errorMsg = getString(R.string.error_connection_authentication);
					runOnUiThread(showError);
				}
				
				runOnUiThread(showBrowser);
			}
		};
		t.start();
	}

	/**
	 * Swaps the refresh icon for the spinning loading bar. Both views can be null, either when the
	 * parent lacks them or after onDestroy, so each is checked.
	 */
	private void showLoading() {
		if (icRefresh != null) {
			icRefresh.setVisibility(View.GONE);
		}

		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
    		loadingBar.startAnimation(aniRotate);
		}
	}

	/**
	 * Reverses showLoading: shows the refresh icon again and stops and hides the loading bar.
	 */
	private void hideLoading() {
		if (icRefresh != null) {
			icRefresh.setVisibility(View.VISIBLE);
		}

		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
    		loadingBar.clearAnimation();
		}
	}

    @Override
    public void onBackPressed() {
    	finish();
    }
}
