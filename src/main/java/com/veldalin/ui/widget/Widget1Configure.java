/*
 * Configuration screen shown when a Widget1 instance is added: it queries the accounts, binds the
 * widget to one of them and stores per-widget settings in one private preferences file. With more
 * than one account it shows a chooser dialog, with exactly one it binds at once, and with none it
 * shows a notice and finishes. Binding saves the account id, label and configured flag, asks
 * Widget1 to redraw, returns RESULT_OK with the widget id, queues that id with WidgetService and
 * starts the service. The static save and load helpers key every value by a prefix plus the widget
 * id, so each widget instance has its own entries.
 */
package com.veldalin.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.BinderAccount;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.AltCursorAdapter;

import java.util.ArrayList;

public class Widget1Configure extends Activity {

    /**
     * Used only as the screen name passed to metrics tracking.
     */
    private static final String TAG = "WIDGET/CONFIGURE";
    
    /**
     * Read from the launching intent only when an account is about to be bound; if the intent
     * lacks the extra it stays INVALID_APPWIDGET_ID and the activity finishes without saving
     * anything.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    /**
     * Name of the preferences file shared by every helper below; each key in it is one of the
     * following prefixes with the widget id appended.
     */
    private static final String PREFS_NAME = "com.veldalin.ui.widget.Widget1";
    /**
     * For widget 42 this gives widget1_account_42, while the next prefix gives
     * widget1_account_id_42; because the appended id is all digits, the two keys never collide
     * even though one prefix begins the other.
     */
    private static final String PREF_ACCOUNT_KEY = "widget1_account_";
    private static final String PREF_ACCOUNT_ID_KEY = "widget1_account_id_";
    private static final String PREF_CONFIGURED_KEY = "widget1_configured_";
    private static final String PREF_UPDATED_KEY = "widget1_updated_";
    private static final String PREF_CRT_KEY = "widget1_current_";
    private static final String PREF_TWEET_ID_KEY = "widget1_tweet_id_";

    /**
     * Chooser-only arrays with one slot per cursor row, filled in row order so that the position
     * handed to the dialog's click listener indexes the matching label and id.
     */
    private CharSequence[] accounts;
    private String[] accountIds;
    private String[] url;
    private int[] serviceType;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // icicle is null only on a fresh start, so recreating the activity, for example after
        // rotation, is not counted as a second view.
        if (icicle == null) {
            Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
        }

        // Set before any other work so that every early exit (back, the no-account notice, a
        // missing widget id) reports cancellation, which the widget host treats as the widget not
        // being added.
        setResult(RESULT_CANCELED);
        // service types 5 and 6 are not offered for widgets
        final Cursor myCursor = DbProvider.contentResolver.query(DB.Accounts.URI, 
                new String[] { "_id", "name", "fullname", "rest_api", "avatar_url", "type", "token"},
                "type NOT IN (?, ?)",
                new String[] { String.valueOf(DB.Accounts.TYPE_FACEBOOK_PAGE),
                        String.valueOf(DB.Accounts.TYPE_AGGREGATE) },
                null);
        // The activity now manages the cursor's lifecycle; in the chooser branch it must stay open
        // because the adapter reads from it while the dialog is up.
        startManagingCursor(myCursor);
        // Exactly one account falls through to the else branch and is bound without asking; zero
        // accounts also lands there and gets the notice dialog.
        if (myCursor.getCount() > 1 && myCursor.moveToFirst()) {
            int accountsCount = myCursor.getCount();
            accounts = new CharSequence[accountsCount];
            accountIds = new String[accountsCount];
            url = new String[accountsCount];
            serviceType = new int[accountsCount];
            
            // Each pass reads the current row and advances at the end, so after the loop the
            // cursor sits past the last row.
            for (int i = 0; i < accountsCount; i++) {
                accountIds [i] = myCursor.getString(myCursor.getColumnIndex("_id"));
                url [i] = myCursor.getString(myCursor.getColumnIndex("avatar_url"));
                serviceType[i] = myCursor.getInt(myCursor.getColumnIndex("type"));
                // Label rules: every type but 0 shows the bare name. Type 0 shows "@name", plus the
                // host on a second line unless it is api.twitter.com, e.g. "@bob \nexample.org".
                switch (serviceType[i]) {
                    default: {
                        accounts[i] = myCursor.getString(myCursor.getColumnIndex("name"));
                    } break;
                        
                    case DB.Accounts.TYPE_TWITTER: {
                        String restApi = myCursor.getString(myCursor.getColumnIndex("rest_api"));
                        // For this type the label depends on the host part of the account's REST
                        // API address.
                        Uri uri = Uri.parse(restApi);
                        String host = uri.getHost();                        
                        if (host.equals("api.twitter.com")) {
                            accounts[i] = "@" + myCursor.getString(myCursor.getColumnIndex("name"));
                        } else {
                            accounts[i] = "@" + myCursor.getString(myCursor.getColumnIndex("name")) + " \n" + host;
                        }
                    } break;
                }                
                myCursor.moveToNext();
            }
            
            // The adapter maps avatar_url, name, fullname and type onto the four views of
            // widget1_account_item in that order, with BinderAccount set as the view binder for
            // them.
            AltCursorAdapter accountsAdapter = new AltCursorAdapter(getApplicationContext(), 
                    new int[] { R.layout.widget1_account_item },
                    myCursor, 
                    new String[] { "avatar_url", "name", "fullname", "type" }, 
                    new int[] { R.id.preview, R.id.account_name, R.id.account_fullname, R.id.account_overlay });
            BinderAccount binder = new BinderAccount(this);
            accountsAdapter.setViewBinder(binder);
            AlertDialog.Builder accountSelector = new AlertDialog.Builder(this);
            accountSelector.setTitle(R.string.widget_choose_account);
            accountSelector.setInverseBackgroundForced(true);
            accountSelector.setAdapter(accountsAdapter, new DialogInterface.OnClickListener() {
                // which is the clicked row's position, used to index accountIds and accounts built
                // in the loop above.
                public void onClick(DialogInterface dialog, int which) {
                    // Save widget configuration
                    final Context context = Widget1Configure.this;
                    
                    // The widget id is read at click time rather than in onCreate; an intent
                    // without extras leaves the field at its INVALID default.
                    Intent intent = getIntent();
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        mAppWidgetId = extras.getInt(
                                AppWidgetManager.EXTRA_APPWIDGET_ID, 
                                AppWidgetManager.INVALID_APPWIDGET_ID);
                    }
                    
                    // Finishing here keeps the cancelled result set at the start of onCreate.
                    if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                        finish();
                    } else {
                        // All three prefs are committed before Widget1 is asked to redraw, so they
                        // are already written when that call runs.
                        saveAccountIdPref(context, mAppWidgetId, accountIds[which]);
                        saveAccountPref(context, mAppWidgetId, accounts[which].toString());
                        saveConfiguredPref(context, mAppWidgetId, true);
                        
                        // It is the responsibility of the configuration activity to update the app widget
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        Widget1.updateAppWidget(context, appWidgetManager, mAppWidgetId);
                        
                        // Make sure we pass back the original appWidgetId
                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                        // The result intent carries only the widget id, which the host needs in
                        // order to accept the configuration.
                        setResult(RESULT_OK, resultValue);
                        
                        // Start the service to fetch messages for the new widget
                        WidgetService.requestUpdate(mAppWidgetId);
                        // The id is queued with requestUpdate before the service is started, and
                        // the start intent itself carries no extras.
                        context.startService(new Intent(Widget1Configure.this, WidgetService.class));
                        
                        // The dialog's handlers are the only places this branch finishes, so the
                        // activity stays alive while the chooser is showing.
                        finish();
                    }
                }
            });
            // Dismissing the chooser without a pick sets the cancelled result again and closes the
            // activity.
            accountSelector.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            accountSelector.show();

        } else { // no need to ask which account to bind to
            
            // Both stay null unless the query returned a row; the no-row case returns before they
            // are used.
            String account = null;
            String accountId = null;
            // False only when the query returned no rows; a single row is labelled with the same
            // rules as the chooser.
            if (myCursor.moveToFirst()) {
                accountId = myCursor.getString(myCursor.getColumnIndex("_id"));
                // As in the chooser, every type other than 0 falls back to the bare name.
                switch (myCursor.getInt(myCursor.getColumnIndex("type"))) {
                    
                    case DB.Accounts.TYPE_TWITTER: { 
                        String restApi = myCursor.getString(myCursor.getColumnIndex("rest_api"));
                        Uri uri = Uri.parse(restApi);
                        String host = uri.getHost();                        
                        if (host.equals("api.twitter.com")) {
                            account = "@" + myCursor.getString(myCursor.getColumnIndex("name"));
                        } else {
                            account = "@" + myCursor.getString(myCursor.getColumnIndex("name")) + " \n" + host;
                        }
                    } break;

                    default:
                        account = myCursor.getString(myCursor.getColumnIndex("name"));
                    break;
                }
            } else {
                // The cursor is closed before the notice is shown so it is not held while the
                // dialog waits; the cancelled result from the start of onCreate stays in place.
                if ( !myCursor.isClosed()) {
                    myCursor.close();
                }
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.widget_no_account_title);
                alertBuilder.setMessage(R.string.widget_no_account_message);
                alertBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertBuilder.show();
                // Returning skips the save and service start below; the activity finishes only
                // when OK is pressed.
                return;
            }
            
            // The label and id are already copied into locals, so the cursor is not needed for the
            // rest of this path.
            if ( !myCursor.isClosed()) {
                myCursor.close();
            }
            
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, 
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            
            // Same rule as the click path: without a valid widget id nothing is saved and the
            // result stays cancelled.
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            } else {
                final Context context = Widget1Configure.this;
                saveAccountIdPref(context, mAppWidgetId, accountId);
                saveAccountPref(context, mAppWidgetId, account);
                saveConfiguredPref(context, mAppWidgetId, true);
                
                // It is the responsibility of the configuration activity to update the app widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                Widget1.updateAppWidget(context, appWidgetManager, mAppWidgetId);
                
                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                
                // Start the service to fetch messages for the new widget
                WidgetService.requestUpdate(mAppWidgetId);
                // Unlike the chooser path, this one binds and finishes inside onCreate, so no
                // dialog is shown.
                startService(new Intent(Widget1Configure.this, WidgetService.class));
                finish();
            }
        }
    }
    
    // Write the account id to the SharedPreferences object for this widget
    protected static void saveAccountIdPref(Context context, int appWidgetId, String accountId) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously and its boolean result is ignored
        // here and in every save helper below.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_ACCOUNT_ID_KEY + appWidgetId, accountId);
        prefs.commit();
    }
    
    /**
     * Returns null both when nothing is stored for this widget and when the stored value has
     * another type.
     */
    protected static String loadAccountIdPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String accountId = null;
        try {
            accountId = prefs.getString(PREF_ACCOUNT_ID_KEY + appWidgetId, null);
        } catch (ClassCastException cce) {
            accountId = null; // stored value is not a string
        }
        return accountId;
    }
    
    // Write the account name to the SharedPreferences object for this widget
    protected static void saveAccountPref(Context context, int appWidgetId, String account) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_ACCOUNT_KEY + appWidgetId, account);
        prefs.commit();
    }
    
    /**
     * Returns an empty string, not null, for a widget with no stored label.
     */
    protected static String loadAccountPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getString(PREF_ACCOUNT_KEY + appWidgetId, "");
    }
    
    protected static void saveConfiguredPref(Context context, int appWidgetId, boolean configured) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putBoolean(PREF_CONFIGURED_KEY + appWidgetId, configured);
        prefs.commit();
    }

    /**
     * Defaults to false for any widget id that has not been through the account binding above.
     */
    protected static boolean loadConfiguredPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getBoolean(PREF_CONFIGURED_KEY + appWidgetId, false);
    }
    
    /**
     * Stores a long under the updated prefix; loadUpdatedPref returns -1 when nothing is stored.
     */
    protected static void saveUpdatedPref(Context context, int appWidgetId, long updated) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putLong(PREF_UPDATED_KEY + appWidgetId, updated);
        prefs.commit();
    }

    protected static long loadUpdatedPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getLong(PREF_UPDATED_KEY + appWidgetId, -1);
    }
    
    /**
     * Stores an int under the current prefix; loadCrtPref returns -1 when nothing is stored.
     */
    protected static void saveCrtPref(Context context, int appWidgetId, int crt) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putInt(PREF_CRT_KEY + appWidgetId, crt);
        prefs.commit();
    }

    protected static int loadCrtPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getInt(PREF_CRT_KEY + appWidgetId, -1);
    }
    
    /**
     * Stores a long under the tweet id prefix; loadTweetIdPref, the only public loader here,
     * returns -1 when nothing is stored.
     */
    protected static void saveTweetIdPref(Context context, int appWidgetId, long tweetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putLong(PREF_TWEET_ID_KEY + appWidgetId, tweetId);
        prefs.commit();
    }

    public static long loadTweetIdPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getLong(PREF_TWEET_ID_KEY + appWidgetId, -1);
    }
    
    protected static void loadAllIdPrefs(Context context, ArrayList<Integer> appWidgetIds, ArrayList<String> texts) {

    }

    /**
     * Removes all six per-widget keys in a single commit; entries for other widget ids are
     * untouched, and removing a key that was never written has no effect.
     */
    protected static void deleteAllPrefs(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PREF_ACCOUNT_KEY + appWidgetId);
        prefs.remove(PREF_ACCOUNT_ID_KEY + appWidgetId);
        prefs.remove(PREF_CONFIGURED_KEY + appWidgetId);
        prefs.remove(PREF_UPDATED_KEY + appWidgetId);
        prefs.remove(PREF_CRT_KEY + appWidgetId);
        prefs.remove(PREF_TWEET_ID_KEY + appWidgetId);
        prefs.commit();
    }

}
