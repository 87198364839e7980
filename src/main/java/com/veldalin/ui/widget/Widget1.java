/*
 * Drives a home-screen app widget that shows one stored message at a time from a Twitter timeline
 * or a Facebook feed, with previous and next buttons and optional autoscroll. The current slide
 * index of each widget lives in Widget1Configure preferences. The next and previous broadcasts
 * move that index, wrapping it within the smaller of the configured message limit and the rows
 * actually stored, then call updateAppWidget. updateAppWidget checks that the account exists,
 * builds the RemoteViews, lets initUI fill in the single row fetched by createCursor, wires the
 * click intents and pushes the views. Updates of the whole widget set are handed to WidgetService.
 */
package com.veldalin.ui.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.Space;
import com.veldalin.ui.facebook.FacebookUpdate;
import com.veldalin.ui.twitter.Tweet;
import com.veldalin.ui.util.ImageUtils;
import com.veldalin.util.Utils;

public class Widget1 extends AppWidgetProvider {

	
	/**
	 * Extra that carries the app widget id inside the next and previous broadcasts; onReceive
	 * ignores a click whose extra is missing, because the -1 default fails the check there.
	 */
	public static final String EXTRAS_WIDGET_ID = "com.veldalin.ui.widget.widget1.widget_id";
	
	/**
	 * Broadcast action fired by the next button and by the autoscroll alarm; onReceive handles it
	 * by advancing the slide index.
	 */
	private static final String WIDGET_CLICK_NEXT = "com.veldalin.ui.widget.widget1.CLICK_NEXT";
	
	/**
	 * Broadcast action fired by the previous button; onReceive handles it by moving the slide
	 * index back.
	 */
	private static final String WIDGET_CLICK_PREV = "com.veldalin.ui.widget.widget1.CLICK_PREVIOUS";
	
	public static final String WIDGET_START_UPDATE = "com.veldalin.ui.widget.widget1.START_UPDATE";
	
	/**
	 * Columns read from the Twitter timeline query in createCursor; initUI looks each one up by
	 * name, not by the index noted beside it.
	 */
	private static final String[] TWEETS_PROJECTION = new String[] {
        "_id",//0
        "my_tweet_id",//1
        "sender_id",//2
        "message",//3
        "screen_name",//4
        "full_name",//5
        "avatar_url"//6
	};
	
	/**
	 * Columns read from the Facebook feed query; "type" and "link_description" choose which text
	 * initUI shows for an update.
	 */
	private static final String[] FACEBOOK_PROJECTION = new String[] {
	    "_id",//0
	    "my_update_id",//1
	    "from_id",//2
	    "message",//3
	    "full_name",//4
	    "avatar_url",//5
	    "type",//6
	    "link_description"//7
    };
	
	/**
	 * How many milliseconds each slide is displayed when autoscroll is enabled
	 */
	private static final int SHOWTIME_IN_MILLIS = 9000;
	
	
    /**
     * Called with the ids the platform wants refreshed, or with null, in which case every instance
     * of this provider is refreshed. The work is done in WidgetService, not here.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	Utils.enableDump(context);
    	
    	// A null array would make the loop below throw, so it is replaced by the ids of all placed
    	// instances of this provider.
    	if (appWidgetIds == null) {
    		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget1.class));
    	}
    	
    	/* Tests if at least one of the widgets has been configured */ 
    	boolean isConfigured = false;
    	// Stops at the first widget whose configuration is complete. If none is configured, no
    	// service is started, so a widget still inside its configuration activity is not drawn too
    	// early.
    	for(int wId : appWidgetIds) {
    		if(Widget1Configure.loadConfiguredPref(context, wId)) {
    			isConfigured = true;
    			break;
    		}
    	}
    	
    	
    	/* applies the changes to all widgets only if at least one of them has been configured */
    	if (isConfigured) {
    		
    		// The ids are given to WidgetService before the start intent is sent, because that
    		// intent carries no ids of its own.
    		WidgetService.requestUpdate(appWidgetIds);
    		Intent intent = new Intent(context, WidgetService.class);
    		context.startService(intent);
		}
    }

    /**
     * Removes the stored settings of each deleted widget: account, slide index and so on. It runs
     * once per removal: from the platform callback, or from the deleted broadcast handled in
     * onReceive.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            Widget1Configure.deleteAllPrefs(context, appWidgetIds[i]);
        }
    }

	@Override
    public void onEnabled(Context context) {
		Utils.enableDump(context);
    }
    
    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Dispatches the widget's own broadcasts by action string. The next and previous branches
     * rewrite the stored slide index and redraw only that one widget. The deleted branch and the
     * update-all branch are handled here, and any other action goes to the base class.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.enableDump(context);
        
        String action = intent.getAction();
        if (action.equals(WIDGET_CLICK_NEXT)) {
                            
        	// Each button's broadcast carries its widget id, so one receiver serves all placed
        	// widgets.
        	int widgetId = intent.getIntExtra(EXTRAS_WIDGET_ID, -1);
        	if(widgetId < 0) {
        		return;
        	}
        	
        	// The stored index is 0-based. For example, a stored 49 gives next = 50.
        	int next = Widget1Configure.loadCrtPref(context, widgetId) + 1;
        	if(next > 0) {
        		
        		// The limit comes from the user setting, as a string defaulting to "50". It is
        		// then lowered to the rows actually returned, so the wrap below happens at the
        		// real end of the list.
        		SharedPreferences settings  = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			    String tweetsNumber = settings.getString(context.getString(R.string.nb_tweets_key), "50");
			    
			    /* caps the position by the number of available tweets */
			    int nbTweets = Integer.parseInt(tweetsNumber);
			    String accountId = Widget1Configure.loadAccountIdPref(context, widgetId);
			    // A negative position makes createCursor return up to nbTweets rows rather than
			    // one row, so getCount gives the number of slides available. The cursor is only
			    // counted, then closed.
			    Cursor myCursor = createCursor(accountId, getServiceType(accountId), nbTweets, -1);
			    if(myCursor != null) {
					int count = myCursor.getCount();
					if(count < nbTweets) {
						nbTweets = count;
					}
					if(!myCursor.isClosed()) {
						myCursor.close();
					}
			    }
			    
        		// Wraps past the end back to the first slide. With 12 stored rows and a limit of
        		// 50, nbTweets becomes 12, so moving on from index 11 saves 0.
        		if(next >= nbTweets) {
        			next = 0;
        		}
        		Widget1Configure.saveCrtPref(context, widgetId, next);
        		
        		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        		// Redraws only the clicked widget from the index just saved.
        		updateAppWidget(context, appWidgetManager, widgetId);
        	}
        } else if(action.equals(WIDGET_CLICK_PREV)) {
            
        	int widgetId = intent.getIntExtra(EXTRAS_WIDGET_ID, -1);
        	if(widgetId < 0) {
        		return;
        	}
        	
        	// Moving back from index 0 gives -1, which the wrap below turns into the last slide.
        	int next = Widget1Configure.loadCrtPref(context, widgetId) - 1;
        	if(next >= -1) {
        	
        		SharedPreferences settings  = PreferenceManager.getDefaultSharedPreferences(context);
			    String tweetsNumber = settings.getString(context.getString(R.string.nb_tweets_key), "50");
			    
			    /* caps the position by the number of available tweets */
			    int nbTweets = Integer.parseInt(tweetsNumber);
			    String accountId = Widget1Configure.loadAccountIdPref(context, widgetId);
			    Cursor myCursor = createCursor(accountId, getServiceType(accountId), nbTweets, -1);
			    if(myCursor != null) {
					int count = myCursor.getCount();
					if(count < nbTweets) {
						nbTweets = count;
					}
					if(!myCursor.isClosed()) {
						myCursor.close();
					}
			    }
			    
        		// Wraps from before the first slide to the last one. With 12 stored rows, index -1
        		// becomes 11.
        		if(next < 0) {
        			next = nbTweets-1;
        		}
        		Widget1Configure.saveCrtPref(context, widgetId, next);
        		
        		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        		updateAppWidget(context, appWidgetManager, widgetId);
        	}
        }
        
        else if ( AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action) ) {
            // The deleted broadcast is handled here rather than passed to super, so onDeleted runs
            // exactly once with the single id from the platform extra. The widget1 extra is only
            // logged.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                int widgetId = intent.getIntExtra(Widget1.EXTRAS_WIDGET_ID,-1);
                
                Utils.printLogInfo("WIDGET_1", "ON DELETE -> WIDGET_ID "+widgetId);
                Utils.printLogInfo("WIDGET_1", "ON DELETE -> WIDGET_APPWIDGET "+appWidgetId);
                
                this.onDeleted(context, new int[] { appWidgetId });
            }
        }
        
        else if("com.veldalin.ui.widget.UPDATE_ALL".equals(action)) {
			Utils.enableDump(context);
			
			// Passes the same action on to WidgetService, which refreshes the widgets from there.
			Intent intentService = new Intent("com.veldalin.ui.widget.UPDATE_ALL");
			intentService.setClass(context, WidgetService.class);
			context.startService(intentService);

	    }else{
			super.onReceive(context, intent);
		}
	}
    
    
	/**
	 * Rebuilds and pushes the views of one widget from its stored account and slide index. The
	 * next/prev handlers call it, and so do initUI, when it resets an out-of-range index, and the
	 * avatar download threads. If the account row is missing, an error layout is shown instead.
	 */
	protected static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = null;
        
        // A negative stored index is normalised to 0 and saved, so the query offset and the
        // "n/total" counter always start from a valid slide.
        int next = Widget1Configure.loadCrtPref(context, appWidgetId);
        if(next < 0) {
        	next = 0;
        	Widget1Configure.saveCrtPref(context, appWidgetId, 0);
        }
        
        String accountId = Widget1Configure.loadAccountIdPref(context, appWidgetId);
        int serviceType = -1;
        
        /* verify account existence */
        Cursor myCursor = null;
	    try {
		    // Looks up the widget's account and its service type. If the query throws, the cursor
		    // stays null and the widget is left unchanged.
		    myCursor = DbProvider.contentResolver.query(
		    		DB.Accounts.URI, 
                    new String[] { "_id", "type" }, 
                    "_id=?", 
                    new String[]{accountId}, 
				    null);
	    }  catch (Exception e) {
	    	e.printStackTrace();
	    }
        
	    if(myCursor != null) {
	    	
			if(!myCursor.moveToFirst()) {
				
				//retries with the part of the id after '#'
				if(!myCursor.isClosed()) {
					myCursor.close();
				}
				try {
					// If the id has no '#', indexOf gives -1, so substring(0) repeats the first
					// lookup with the whole id.
					myCursor = DbProvider.contentResolver.query(
				    		DB.Accounts.URI, 
		                    new String[] { "_id", "type" }, 
		                    "_id=?", 
		                    new String[]{ accountId.substring(accountId.indexOf('#')+1) }, 
						    null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(myCursor != null) {
					// No account under either id means it was removed. If only the part after '#'
					// matches, the widget asks the user to accept the terms instead.
					if(!myCursor.moveToFirst()){
						views = new RemoteViews(context.getPackageName(), R.layout.widget_error);
				        views.setTextViewText(R.id.widget1_error, context.getText(R.string.widget_account_deleted));
				        appWidgetManager.updateAppWidget(appWidgetId, views);
					} else {
						views = new RemoteViews(context.getPackageName(), R.layout.widget_error);
				        views.setTextViewText(R.id.widget1_error, context.getText(R.string.widget_accept_tos));
				        appWidgetManager.updateAppWidget(appWidgetId, views);
					}
					if(!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				
			} else {
				// The service type from the account row decides whether initUI reads Twitter or
				// Facebook data.
				serviceType = myCursor.getInt(myCursor.getColumnIndex("type"));
				if(!myCursor.isClosed()) {
					myCursor.close();
				}
				
			    // The account label is taken from the widget's saved preferences, not from the
			    // account row.
			    views = new RemoteViews(context.getPackageName(), R.layout.widget1);
			    views.setTextViewText(R.id.widget1_account, Widget1Configure.loadAccountPref(context, appWidgetId));
			    
				/* screen density, used to pick the image resolution */
			    DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(dm);
				// initUI compares this density with 1 to choose the larger Twitter avatar.
				float widgetDensity = dm.density;
				
				ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// When the system background-data setting is off, initUI shows the placeholder
				// avatar and starts no download.
				boolean backgroundDataEnabled = conMan.getBackgroundDataSetting();
				
			    // initUI returns false when there is no cursor, or when it has already redrawn the
			    // widget itself after resetting an out-of-range index. In either case nothing more
			    // is pushed here.
			    boolean resultContinue = initUI(context, appWidgetManager, appWidgetId,
	    				accountId, serviceType, views, next, widgetDensity, backgroundDataEnabled);
			    if(resultContinue) {
	
				    Intent intent = new Intent(context, Composer.class);
				    // The action includes the account id, and each PendingIntent below uses the
				    // widget id as its request code. Intents that differ only in extras count as
				    // equal to PendingIntent, so these values keep one widget's
				    // FLAG_UPDATE_CURRENT from overwriting another widget's intents.
				    intent.setAction("widget_"+accountId);
			        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				    views.setOnClickPendingIntent(R.id.widget1_compose, pendingIntent);
	
				    intent = new Intent(context, Space.class);
				    intent.setAction("widget_"+appWidgetId);
			        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    intent.putExtra("com.veldalin.ui.space.widget_account", accountId);
				    pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				    views.setOnClickPendingIntent(R.id.widget1_account, pendingIntent);
	
	
				    // piNext is kept because the autoscroll alarm below fires this same broadcast.
				    intent = new Intent(WIDGET_CLICK_NEXT);
				    intent.putExtra(EXTRAS_WIDGET_ID, appWidgetId);
				    PendingIntent piNext = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				    views.setOnClickPendingIntent(R.id.widget1_next, piNext);
	
				    intent = new Intent(WIDGET_CLICK_PREV);
				    intent.putExtra(EXTRAS_WIDGET_ID, appWidgetId);
				    pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				    views.setOnClickPendingIntent(R.id.widget1_prev, pendingIntent);
	
					// All content and click targets are set before this single push. The views are
					// not partially updated later.
					appWidgetManager.updateAppWidget(appWidgetId, views);
					
					/* autoscroll: schedules a "next" click */
					SharedPreferences settings  = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				    boolean autosscrol = settings.getBoolean(context.getString(R.string.autoscroll_messages_key), false);
				    if(autosscrol) {
				    	AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				    	// Uses the same PendingIntent as the next button, so setting it again
				    	// replaces any pending alarm rather than adding one. The alarm fires after
				    	// SHOWTIME_IN_MILLIS; ELAPSED_REALTIME does not wake the device. Because
				    	// every redraw re-arms it, the slides keep advancing while the setting is
				    	// on.
				    	alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + SHOWTIME_IN_MILLIS, piNext);
				    }
			    }
            }
	    }
    }
	
	
	/**
	 * Runs "SELECT type FROM accounts WHERE _id=?" for the account. It returns -1 if the query
	 * throws, and createCursor matches no service for -1.
	 */
	public static long getServiceType(String accountId) {
		
		long serviceType = -1;
		StringBuilder sbQuery = new StringBuilder(100);
		sbQuery.append("SELECT ");
		sbQuery.append("type");
		sbQuery.append(" FROM ");
		sbQuery.append("accounts");
		sbQuery.append(" WHERE ");
		sbQuery.append("_id");
		sbQuery.append("=?");
		
		try {
			serviceType = DbProvider.queryForLong(sbQuery.toString(), new String[]{ accountId });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serviceType;	
	}
	
	
	
	/**
	 * Fills the views with the row at position next. For Twitter it sets avatar, name, message and
	 * tap target, and for Facebook also the text chosen by update type. It also sets the "n/total"
	 * counter. It returns false when there is no cursor, or when the position is past the end;
	 * then it resets the index to 0 and has already redrawn the widget by a recursive
	 * updateAppWidget call.
	 */
	private static boolean initUI(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, 
			final String accountId, int serviceType, RemoteViews views, int next, final float density, boolean background) {
		
		boolean result = true;
		// Fetches only the single row at offset next, in the same order that the next/prev
		// handlers counted.
		Cursor myCursor = createCursor(accountId, serviceType, 1, next);
		
		if (myCursor == null) {
			result = false;
		} else {
			
			int totalCount = 0;
			String tweetsNumber = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.nb_tweets_key), "50");
			int nbTweets = Integer.parseInt(tweetsNumber);
			
		    StringBuilder where = new StringBuilder();
			switch (serviceType) {
			
			case DB.Accounts.TYPE_TWITTER:
				where.append("timelines");
				where.append(".");
				where.append("account_id");
				where.append("=? AND ");
				where.append("owner_id");
				where.append("=?");
				
				// Counts the timeline rows for this account and owner, which is the total shown in
				// the counter after it is capped by the limit below.
				totalCount = DbProvider.getRowsCount("timelines", where.toString(), 
						new String[]{ accountId, String.valueOf(AccountManager.getTwitterID(accountId)) });
				
				if(myCursor.moveToFirst()) {
					
					/* get the correct image resolution based on screen density */
					boolean needBigger = 48*density > 48 ? true : false;
					
					String url = myCursor.getString(myCursor.getColumnIndex("avatar_url"));
					
					if (TextUtils.isEmpty(url)) {
						views.setImageViewResource(R.id.widget1_avatar, R.drawable.john_doe_small);
					} else {
						
						String myUrl = url;
						if (needBigger) {
							myUrl = url.replace("_normal.", "_bigger.");
						}
						
						// Builds the cache file name from the URL's last folder and file name. For
						// "a/b/pic_normal.png": "_small." gives "a/b/pic_small.png", the last '/'
						// becomes '_' ("a/b_pic_small.png"), the last '.' becomes '_'
						// ("a/b_pic_small_png"), and everything up to the remaining last '/' is
						// dropped, leaving "b_pic_small_png".
						StringBuilder sb = new StringBuilder(url.replace("_normal.", "_small."));
						sb.setCharAt(sb.lastIndexOf("/"), (char)95);//95 = '_'
						sb.setCharAt(sb.lastIndexOf("."), (char)95);
						sb.delete(0, sb.lastIndexOf("/")+1);
						final String name =sb.toString();
						final String avatarUrl=myUrl;

						Uri dUri = ImageUtils.getPictureUri("/Android/data/com.veldalin/cache/avatars/", name);
						// A cached avatar is shown directly. Otherwise the placeholder is shown
						// now and replaced when a later redraw finds the file.
						if(dUri != null) {
							views.setImageViewUri(R.id.widget1_avatar, dUri);
						} else {
							views.setImageViewResource(R.id.widget1_avatar, R.drawable.john_doe_small);
							if(background) {
								final Resources res = context.getResources();
								// The download runs on a low-priority thread. On success it calls
								// updateAppWidget again, which now finds the cached file; on
								// failure the placeholder stays.
								Thread t = new Thread() {
									public void run() {

										Drawable d = ImageUtils.downloadPicture(res, 
												avatarUrl,
												new int[]{48}, 
												new int[]{48}, 
												density,
												"/Android/data/com.veldalin/cache/avatars/", 
												new String[]{name}, 
												null,
												true);
										if(d != null) {
											updateAppWidget(context, appWidgetManager, appWidgetId);
										}
									}
								};
								t.setPriority(Thread.MIN_PRIORITY);
								t.start();
							}
						}
					}
					
					views.setViewVisibility(R.id.widget1_prev, View.VISIBLE);
					views.setViewVisibility(R.id.widget1_next, View.VISIBLE);
					views.setImageViewResource(R.id.widget1_service_overlay, R.drawable.widget1_twitter);
					
					SharedPreferences settings  = PreferenceManager.getDefaultSharedPreferences(context);
					// The "full name" setting chooses which cursor column labels the sender.
					String userContent = settings.getBoolean(context.getString(R.string.fullname_key), false) ? "full_name" : "screen_name";
					views.setTextViewText(R.id.widget1_user, myCursor.getString(myCursor.getColumnIndex(userContent)));
					views.setTextViewText(R.id.widget1_message, myCursor.getString(myCursor.getColumnIndex("message")));
					
					/* saves the current tweet id of the widget */
					Widget1Configure.saveTweetIdPref(context, appWidgetId, myCursor.getLong(myCursor.getColumnIndex("my_tweet_id")));
					
					Intent intent = new Intent(context, Tweet.class);
					intent.setAction("widget_"+appWidgetId);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
					intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					intent.putExtra("ui.twitter.tweet.widget_account", accountId);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.widget1_tweet, pendingIntent); 
					
				} else {
					// With no row at index 0 the account simply has nothing stored yet, so the
					// message area opens the account's space. A missing row at a later index means
					// the list shrank, so the else branch restarts at the first slide.
					if (next == 0) {
						
						/* nothing to show: a click opens the account's space */
						Intent intent = new Intent(context, Space.class);
						intent.setAction("widget_"+appWidgetId);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("com.veldalin.ui.space.widget_account", accountId);
						PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.widget1_tweet, pendingIntent);
					} else {
						Widget1Configure.saveCrtPref(context, appWidgetId, 0);
						if(!myCursor.isClosed()) {
							myCursor.close();
						}
						// The recursive redraw pushes its own views. Returning false stops the
						// caller from pushing this incomplete set over them.
						updateAppWidget(context, appWidgetManager, appWidgetId);
						
						result = false;
					}
				}
				break;
				
			case DB.Accounts.TYPE_FACEBOOK:
				
				where.append("facebook_feeds");
				where.append(".");
				where.append("account_id");
				where.append("=? AND ");
				where.append("owner_id");
				where.append("=?");
				// Unlike the Twitter count, a failure here is caught and leaves totalCount at 0,
				// which hides the counter.
				try {
					totalCount = DbProvider.getRowsCount("facebook_feeds", where.toString(), 
							new String[]{ accountId, String.valueOf(AccountManager.getFacebookID(accountId)) });
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(myCursor.moveToFirst()) {
					
					final String url = myCursor.getString(myCursor.getColumnIndex("avatar_url"));
					if (TextUtils.isEmpty(url)) {
						views.setImageViewResource(R.id.widget1_avatar, R.drawable.john_doe_small);
					} else {
						// Same cache name scheme as the Twitter avatar but without the size swap.
						// "a/b/pic.jpg" becomes "b_pic_jpg" and then "b_pic_jpg_small".
						StringBuilder sb = new StringBuilder(url);
						sb.setCharAt(sb.lastIndexOf("/"), (char)95);//95 = '_'
						sb.setCharAt(sb.lastIndexOf("."), (char)95);//95 = '_'
						sb.delete(0, sb.lastIndexOf("/")+1);
						sb.append("_small");
						final String name = sb.toString();

						
						Uri dUri = ImageUtils.getPictureUri("/Android/data/com.veldalin/cache/avatars/", name);
						if(dUri != null) {
							views.setImageViewUri(R.id.widget1_avatar, dUri);
						} else {
							views.setImageViewResource(R.id.widget1_avatar, R.drawable.john_doe_small);
							if(background) {
								final Resources res = context.getResources();
								Thread t = new Thread() {
									public void run() {

										Drawable d = ImageUtils.downloadPicture(res, 
												url,
												new int[]{48}, 
												new int[]{48}, 
												density,
												"/Android/data/com.veldalin/cache/avatars/", 
												new String[]{name},
												null,
												true);
										if(d != null) {
											updateAppWidget(context, appWidgetManager, appWidgetId);
										}
									}
								};
								t.setPriority(Thread.MIN_PRIORITY);
								t.start();
							}
						}
					}
					
					views.setViewVisibility(R.id.widget1_prev, View.VISIBLE);
					views.setViewVisibility(R.id.widget1_next, View.VISIBLE);
					views.setImageViewResource(R.id.widget1_service_overlay, R.drawable.widget1_facebook);
					
					views.setTextViewText(R.id.widget1_user, myCursor.getString(myCursor.getColumnIndex("full_name")));
					int type = myCursor.getInt(myCursor.getColumnIndex("type"));
					String description = myCursor.getString(myCursor.getColumnIndex("link_description"));
					
					// Link, video and photo updates show their link description, falling back to a
					// default text when it is empty or the literal text "null". Every other type
					// shows the message column.
					switch (type) {
					case DB.Facebook.Updates.TYPE_LINK:
						if(TextUtils.isEmpty(description) || description.equalsIgnoreCase("null")) {
							description = context.getString(R.string.update_type_link_default);
							}
						views.setTextViewText(R.id.widget1_message, description);
						break;
					case DB.Facebook.Updates.TYPE_VIDEO:
						if(TextUtils.isEmpty(description) || description.equalsIgnoreCase("null")) {
							description = context.getString(R.string.update_type_video_default);
						}
						views.setTextViewText(R.id.widget1_message, description);
						break;
					case DB.Facebook.Updates.TYPE_PHOTO:
						if(TextUtils.isEmpty(description) || description.equalsIgnoreCase("null")) {
							description = context.getString(R.string.update_type_photo_default);
						}
						views.setTextViewText(R.id.widget1_message, description);
						break;
					default:
						views.setTextViewText(R.id.widget1_message, myCursor.getString(myCursor.getColumnIndex("message")));
						break;
					}
					
					Intent intent = new Intent(context, FacebookUpdate.class);
					intent.setAction("widget_"+appWidgetId);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
					intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					intent.putExtra("ui.base.update.widget_account", accountId);
					// The tap opens this exact update, identified by its my_update_id.
					intent.putExtra("ui.base.update.update_id", myCursor.getString(myCursor.getColumnIndex("my_update_id")));
					PendingIntent pIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.widget1_tweet, pIntent);
					
				} else {
					
					if (next == 0) {
						/* nothing to show: a click opens the account's space */
						Intent intent = new Intent(context, Space.class);
						intent.setAction("widget_"+appWidgetId);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
						intent.putExtra("com.veldalin.ui.space.widget_account", accountId);
						PendingIntent piSpace = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.widget1_tweet, piSpace);
					} else {
						Widget1Configure.saveCrtPref(context, appWidgetId, 0);
						if(!myCursor.isClosed()) {
							myCursor.close();
						}
						updateAppWidget(context, appWidgetManager, appWidgetId);
						
						result = false;
					}
				}
				break;
					
			// An unknown service type leaves the content as the layout defines it. totalCount
			// stays 0, so the counter is hidden and the result stays true.
			default:
				break;
			}
			
			// The reset branches have already closed the cursor, so it is closed here only if
			// still open.
			if(myCursor != null && !myCursor.isClosed()) {
				myCursor.close();
			}
			
			// The counter never shows more than the configured limit. With 120 stored rows, a
			// limit of 50 and next = 4, it reads "5/50".
			if(totalCount > nbTweets) {
				totalCount = nbTweets;
			}
			
			if(totalCount > 0) {
				Utils.printLogInfo("WIDGET_1", "total="+totalCount+", next="+next+",limit="+nbTweets);
				views.setViewVisibility(R.id.widget1_counter, View.VISIBLE);
				views.setTextViewText(R.id.widget1_counter, (next+1)+"/"+totalCount);
			} else {
				views.setViewVisibility(R.id.widget1_counter, View.INVISIBLE);
			}
		}
		
		return result;
	}
	
	
	/**
	 * This method constructs the query for retrieving the appropriate service data.
	 * A negative position returns up to limit rows, otherwise only the row at that position.
	 */
	private static Cursor createCursor(String accountId, long serviceType, int limit, int position) {
		
		// The ORDER BY argument also carries the LIMIT clause, in SQLite's "offset,count" form. A
		// negative position gives "LIMIT 50" for a limit of 50, and position 3 gives "LIMIT 3,1",
		// the fourth newest row. The result is null for an unknown service type or when the query
		// throws.
		Cursor myCursor = null;
		StringBuilder where = new StringBuilder(320);
		
		// The three selection arguments are account id, the service's own user id for that
		// account, and account id again, matching the three placeholders in order. The URI has id
		// 0 appended.
		if(serviceType == DB.Accounts.TYPE_TWITTER) {
						
			where.append("timelines");
			where.append('.');
			where.append("account_id");
			where.append("=? AND ");
			where.append("owner_id");
			where.append("=? AND ");
			where.append("tweets");
			where.append('.');
			where.append("account_id");
			where.append('=');
			where.append('?');
			
			try {
				myCursor =  DbProvider.contentResolver.query(
			    		ContentUris.withAppendedId(DB.Twitter.Timelines.URI, 0),
			    		TWEETS_PROJECTION,
			    		where.toString(),
			    		new String[]{ accountId, AccountManager.getTwitterIdAsString(accountId), accountId}, 
                        "tweet_id DESC LIMIT "+(position < 0 ? limit : position+",1") );
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else if(serviceType == DB.Accounts.TYPE_FACEBOOK) {
			
			where.append("facebook_feeds");
			where.append('.');
			where.append("account_id");
			where.append("=? AND ");
			where.append("owner_id");
			where.append("=? AND ");
			where.append("facebook_updates");
			where.append('.');
			where.append("account_id");
			where.append('=');
			where.append('?');
			
			try {
				// Facebook rows are ordered by creation date, newest first, where Twitter uses
				// tweet id, so the slide order of the two services comes from different keys.
				myCursor =  DbProvider.contentResolver.query(
			    		ContentUris.withAppendedId(DB.Facebook.Feeds.URI, 0),
			    		FACEBOOK_PROJECTION,
			    		where.toString(), 
			    		new String[]{ accountId, AccountManager.getFacebookID(accountId), accountId }, 
                        "created_date DESC LIMIT "+(position < 0 ? limit : position+",1"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return myCursor;
	}
}
