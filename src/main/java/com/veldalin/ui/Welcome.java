/*
 * Account list screen that either sends the user straight on to the space activity or lists the
 * stored accounts, and lets the user add, open, compose from, make default or delete one. Twitter
 * sign-in runs in two halves: a worker thread fetches a request token and opens the browser, and a
 * later launch carrying the callback URI exchanges the verifier in TwitterRetrieveTask. Facebook
 * sign-in opens a read session, upgrades it to publish permissions, then stores the account on a
 * worker thread. Worker threads report back through Runnables posted to the UI thread, which reach
 * the live screen through the static INSTANCE. The two LoadingTasks are detached and re-attached
 * across configuration changes through Holder.
 */
package com.veldalin.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.veldalin.R;
import com.veldalin.common.LoadingTask;
import com.veldalin.core.AccountManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.core.facebook.FacebookServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.AccountSelector.AccountModel;
import com.veldalin.ui.AccountSelector.GroupModel;
import com.veldalin.ui.facebook.FacebookProfile;
import com.veldalin.ui.twitter.Profile;
import com.veldalin.ui.widget.WidgetService;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.AltCursorAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class Welcome extends ListActivity {

    public static final String TAG = "WELCOME";

    /**
     * Preference keys under which loginTwitter saves the request token and secret.
     * TwitterRetrieveTask reads both back when its consumer holds no token, then removes them.
     */
    public static final String REQ_TOKEN_KEY = "req_token";
    public static final String REQ_TOKEN_SECRET_KEY = "req_token_secret";
    /**
     * Columns read by the list adapter, list clicks and the context menu. The rows always come
     * from the onCreate query, which leaves out Facebook page accounts.
     */
    private static final String[] ACCOUNTS_PROJECTION = new String[] {
        "_id", "name", "password", "main", "fullname", "avatar_url", "type", "token", "secret"
    };
    public static final String TWITTER_HOST = "twitter";
    public static final String VELDALIN_SCHEME = "veldalin";
    /**
     * ACTION_SHOW keeps the list on screen in onNewIntent, ACTION_GOTO_SPACE jumps straight to the
     * space, and ACTION_LOGIN_FACEBOOK starts Facebook sign-in once the list is built.
     */
    public static final String ACTION_SHOW = "com.veldalin.ui.welcome.show";
    public static final String ACTION_GOTO_SPACE = "com.veldalin.ui.welcome.goto_space";
    public static final String ACTION_LOGIN_FACEBOOK = "com.veldalin.ui.welcome.login_fb";

    /**
     * Dialog id of the add-account chooser built in onCreateDialog, and the request code that
     * routes the AccountSelector result in onActivityResult.
     */
    private static final int CHOOSE_ACCOUNT = 1;
    private static final int REQUEST_CODE_ACCOUNT_SELECT = 2015;

    /**
     * Key that showConnectionError looks for inside an exception message to cut out a shorter text
     * for its toast.
     */
    public static final String EXCEPTION_MSG = "exceptionMessage";

    /**
     * Parallel arrays indexed alike, so entry i of each describes the same account. loadAccounts
     * sizes and fills them, and onActivityResult matches returned models against accountIds to
     * update checked, so showAggregate must run before that result arrives.
     */
    private static String[] accountIds;
    private static int[] accountTypes;
    private static CharSequence[] accounts;
    private static boolean[] checked;

    // we hold a reference to the welcome screen so our runnables can finish it if successful
    // note this may cause a leak in this class but no proper solution found yet.
    private static Welcome INSTANCE = null;

    /**
     * Accounts cursor behind the list adapter. Positions from clicks and context menus are moved
     * onto it before any column is read.
     */
    private Cursor myCursor;

    private SharedPreferences prefs;
    /**
     * Progress dialog shared by the Facebook worker, TwitterRetrieveTask and the result Runnables,
     * which dismiss it when they run.
     */
    private ProgressDialog loadingDialog;
    private Intent myIntent;
    private Animation aniRotate;
    private View loadingBar;
    /**
     * Set by the Facebook worker thread just before it posts showConnectionError, which reads it
     * on the UI thread.
     */
    private String errorMsg = "";
    /**
     * Written by the Twitter request-token thread and read by showBrowser after it is posted.
     * showBrowser opens a browser only when it is non-null.
     */
    private String authUrl = null;
    /**
     * Latest task objects, kept so onRetainNonConfigurationInstance can hand them to the next
     * instance. The delete task clears its own reference when it finishes.
     */
    private DeleteAndCleanupTask deleteTask;
    private TwitterRetrieveTask twitterRetrieveTask;
    /**
     * Models sent to AccountSelector by showAggregate, then replaced or updated from its result in
     * onActivityResult.
     */
    private ArrayList<AccountModel> accountList;
    /**
     * The read callback drives the first Facebook step and swaps itself for the publish callback
     * once the session opens.
     */
    private Session.StatusCallback fbReadCallback = new FbReadCallback();
    private Session.StatusCallback fbPublishCallback = new FbPublishCallback();
    /**
     * Used only to pick one of four promo texts in initHSBanner.
     */
    Random random = new Random();

    /**
     * Posted to the UI thread by the loginTwitter worker once a request token exists. Finishing
     * after the browser starts means sign-in continues in a fresh launch that carries the callback
     * URI.
     */
    private final Runnable showBrowser = new Runnable() {

        public void run() {
            // dismiss the loading animation
            hideLoading();

            // only open the authentication in a browser if we've got an auth url
            if (authUrl != null) {
                final Intent iBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
                iBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // set the browser app to be shown
                iBrowser.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

                // launch the browser activity
                startActivity(iBrowser);

                // finish our activity
                finish();
            } else {
                // Without an auth URL the user stays on this screen and only sees a toast.
                Toast.makeText(getApplicationContext(), R.string.error_connection_authentication, Toast.LENGTH_LONG).show();
                Utils.printLogInfo(TAG, "error on auth");
            }
        }
    };

    /**
     * Posted when the Twitter request token cannot be fetched. It goes through INSTANCE and checks
     * for a window, so nothing is shown once the screen is destroyed; its only button just cancels
     * the dialog.
     */
    private final Runnable showError = new Runnable() {
        public void run() {
            if (INSTANCE != null && INSTANCE.getWindow() != null) {
                if (INSTANCE.loadingDialog != null && INSTANCE.loadingDialog.isShowing()) {
                    INSTANCE.loadingDialog.dismiss();
                }

                INSTANCE.hideLoading();

                new AlertDialog.Builder(INSTANCE)
                    .setTitle(R.string.signin_error_title)
                    .setMessage(R.string.signin_error_message)
                    .setNegativeButton(getString(R.string.button_update), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                    .show();
            }
        }
    };

    /**
     * Posted by the Facebook worker on failure. It prefers a short message cut out of errorMsg and
     * falls back to the whole text.
     */
    private final Runnable showConnectionError = new Runnable() {
        public void run() {
            if (INSTANCE != null && INSTANCE.getWindow() != null) {
                if (INSTANCE.loadingDialog != null && INSTANCE.loadingDialog.isShowing()) {
                    INSTANCE.loadingDialog.dismiss();
                }

                if (INSTANCE.errorMsg != null && INSTANCE.errorMsg.contains(EXCEPTION_MSG)) {
                    try {
                        // The +2 skips the two characters that follow the key. For errorMsg
                        // "[exceptionMessage: Token expired]", startIndex lands on T and endIndex
                        // on the closing bracket, so the toast shows "Token expired".
                        int startIndex = INSTANCE.errorMsg.indexOf(EXCEPTION_MSG) + EXCEPTION_MSG.length() + 2;
                        int endIndex = INSTANCE.errorMsg.indexOf("]", startIndex + 1);

                        String exceptionMessage = null;

                        // startIndex is always positive here because the key was found. endIndex
                        // is -1 when no closing bracket follows, which leaves exceptionMessage
                        // null, so the whole text is shown.
                        if (startIndex > 0 && endIndex > 0) {
                            exceptionMessage = INSTANCE.errorMsg.substring(startIndex, endIndex);
                        }

                        if (exceptionMessage != null) {
                            Toast.makeText(getApplicationContext(), exceptionMessage, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), INSTANCE.errorMsg, Toast.LENGTH_LONG).show();                            
                        }
                    } catch (Throwable th) {
                        Utils.printLogInfo(TAG, th.getMessage());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), INSTANCE.errorMsg, Toast.LENGTH_LONG).show();                    
                }

            }
        }
    };

    /**
     * Posted once the Facebook account has been stored. It makes the default account current but
     * does not leave this screen.
     */
    private final Runnable showAccount = new Runnable() {

        public void run() {
            if (INSTANCE != null) {
                if (INSTANCE.loadingDialog != null && INSTANCE.loadingDialog.isShowing()) {
                    INSTANCE.loadingDialog.dismiss();
                }

                // reset the data of the opening intent
                INSTANCE.getIntent().setData(null);

                String defAccountId = AccountManager.getDefaultAccountId();

                // The default id is checked for null, and the current account is switched only
                // when one is returned.
                if (defAccountId != null) {
                    AccountManager.setCurrentAccount(getApplication(), defAccountId);
                }

                Utils.printLogInfo(TAG, "set the default account as current: " + defAccountId);
            }
        }
    };

    /**
     * Decides where the user goes. With no accounts and no sign-in callback the user goes to
     * Splash. ACTION_GOTO_SPACE, or ACTION_MAIN with a main account, goes straight to the space.
     * Anything else builds the account list. Retained tasks are restored first, so a task still
     * running across a rotation reports to this instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enabling dithering of the window
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        Utils.enableDump(getApplicationContext());
        Utils.printLogInfo(TAG, "onCreate()");

        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.settings, false);
        setContentView(R.layout.welcome);

        long startTime = SystemClock.uptimeMillis();
        // Set before any worker can post a Runnable, because showError, showConnectionError and
        // showAccount reach this screen only through INSTANCE.
        INSTANCE = this;

        restoreLastKnownConfiguration();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String firstRunKey = getString(R.string.first_run_key);

        // The preference defaults to true, so the cleanup alarm is scheduled on the first run
        // only, and the flag is then written back as false.
        if (prefs.getBoolean(firstRunKey, true)) {
            // Schedule cleanup alarm on first app run ...
            Utils.scheduleCleanup(this);
            Utils.printLogInfo(TAG, "Scheduled cleanup alarm on first app run");
            // remove the first run trigger
            prefs.edit().putBoolean(firstRunKey, false).commit();
        }

        // myCursor is still null on a fresh instance. The guard only matters for a cursor already
        // held by this object.
        if (myCursor != null) {
            stopManagingCursor(myCursor);
        }

        try {
            // Only Facebook page accounts are excluded, so the list and the emptiness test below
            // cover every other type.
            myCursor = DbProvider.contentResolver.query(DB.Accounts.URI,
                             ACCOUNTS_PROJECTION, "type != ?",
                             new String[]{ String.valueOf(DB.Accounts.TYPE_FACEBOOK_PAGE) }, null);
            // If the query gives no cursor or throws, onCreate stops here with only the layout
            // set.
            if (myCursor == null) {
                Utils.printLogInfo(TAG, "myCursor is null");
                return;
            }
            startManagingCursor(myCursor);
        } catch (Exception e) {
            Utils.printLogInfo(TAG, "SQL error");
            return;
        }

        // if the opening intent have data in it, we will do the login further
        Uri uri = getIntent().getData();

        // An empty accounts table normally sends the user to Splash. A launch carrying the
        // veldalin callback URI must stay here, so that onResume can finish the Twitter sign-in.
        if (!myCursor.moveToFirst() && (uri == null || !uri.getScheme().equalsIgnoreCase(VELDALIN_SCHEME))) {

            // an account doesn't exist. Start the notification service
            startNotifService();
            // Create the account
            Intent intent = new Intent(this, Splash.class);
            // CLEAR_TOP and RESET_TASK_IF_NEEDED bring Splash up on a cleared stack, and this
            // screen then finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            finish();

            Utils.printLogInfo(TAG, "onCreate() time: " + (SystemClock.uptimeMillis() - startTime));
            Utils.printLogInfo(TAG, "done onCreate()");
        } else {
            myIntent = getIntent();
            String action = myIntent.getAction();
            Utils.printLogInfo(TAG, "Action: " + action);

            if (action != null && action.equals(ACTION_GOTO_SPACE)) {
                // going to skip the splash and go to the space straightaway
                goToSpace();
            } else if (action != null && action.equals(Intent.ACTION_MAIN)) {
                // Start the notifications service when the default account is a Twitter account
                Cursor c = DbProvider.contentResolver.query(DB.Accounts.URI, new String[]{"_id", "token", "secret", "type"}, "main = 1", null, null);
                // The space opens only when a row has main = 1, and notifications start only when
                // that main account is Twitter. Each switch branch closes the cursor and the later
                // close runs only if it is still open, so the cursor is never closed twice.
                if (c != null && c.moveToFirst()) {
                    int serviceType = c.getInt(c.getColumnIndex("type"));
                    switch (serviceType) {
                        case DB.Accounts.TYPE_TWITTER:
                            if (!c.isClosed()) {
                                c.close();
                            }
                            // start notifications service ...
                            startNotifService();
                            break;
                        default:
                            if (!c.isClosed()) {
                                c.close();
                            }
                            break;
                    }

                    goToSpace();
                }

                if (c != null && !c.isClosed()) {
                    c.close();
                }

                Utils.printLogInfo(TAG, "onCreate() time: " + (SystemClock.uptimeMillis() - startTime));
                Utils.printLogInfo(TAG, "done onCreate()");
            } else {
                // Any other action, or none, shows the account list. initUI must run here, before
                // showLoading or hideLoading can be used.
                initUI();

                // Maps the five cursor columns onto the five views of account_item by position.
                // BinderAccount decides how each value is shown.
                AltCursorAdapter accountsAdapter = new AltCursorAdapter(this.getApplicationContext(),
                                                                        new int[]{ R.layout.account_item },
                                                                        myCursor,
                                                                        new String[]{ "avatar_url", "name", "fullname",
                                                                        "main", "type" },
                    new int[] { R.id.preview, R.id.account_name, R.id.account_fullname, R.id.default_icon, R.id.account_overlay });
                BinderAccount binder = new BinderAccount(getApplicationContext());
                accountsAdapter.setViewBinder(binder);
                setListAdapter(accountsAdapter);
                ListView listView = getListView();

                // Make sure the list items can take the focus
                listView.setItemsCanFocus(true);
                // Long presses open the context menu handled by onCreateContextMenu and
                // onContextItemSelected.
                listView.setOnCreateContextMenuListener(this);

                // ACTION_LOGIN_FACEBOOK is acted on only on this path, after the list and the
                // title bar are set up.
                if (action != null && action.equals(ACTION_LOGIN_FACEBOOK)) {
                    loginFacebook();
                } else {
                    Utils.printLogInfo(TAG, "onCreate() time: " + (SystemClock.uptimeMillis() - startTime));
                    Utils.printLogInfo(TAG, "done onCreate()");
                }
            }
        }
    }

    /**
     * Handles a new intent sent to the running instance. ACTION_LOGIN_FACEBOOK starts Facebook
     * login, ACTION_SHOW stays put, and any other action or none goes on to the space. myIntent
     * follows the latest intent, while getIntent still returns the intent that created the
     * activity, because setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        myIntent = intent;

        super.onNewIntent(intent);

        String action = myIntent.getAction();
        Utils.printLogInfo(TAG, "onNewIntent() w/ action: " + action);

        if (action != null && action.equals(ACTION_LOGIN_FACEBOOK)) {
            loginFacebook();
        } else {
            Utils.printLogInfo(TAG, "Action: " + action);
            // stay on the welcome screen only for ACTION_SHOW
            if (action == null || !action.equals(ACTION_SHOW)) {
                goToSpace();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utils.printLogInfo(TAG, "onRestart()");
    }

    @Override
    protected void onStart() {
        Utils.printLogInfo(TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        long startTime = SystemClock.uptimeMillis();

        Uri uri = getIntent().getData();

        if (uri != null && uri.getScheme().equalsIgnoreCase(VELDALIN_SCHEME)) {
            String host = uri.getHost();
            getIntent().setData(null);
            if (host.equalsIgnoreCase(TWITTER_HOST)) {
                String verifier = uri.getQueryParameter("oauth_verifier");
                retrieveTwitterAccessToken(verifier);
            }

        }

        Utils.printLogInfo(TAG, "onResume() time: " + (SystemClock.uptimeMillis() - startTime));
    }

    /**
     * Once INSTANCE is cleared, showError, showConnectionError and showAccount skip their UI work
     * if they run after this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        INSTANCE = null;
    }

    /**
     * A result from AccountSelector creates a new aggregate account row. Every other result goes
     * to the active Facebook session, which needs it to complete the login and permission
     * activities it started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ACCOUNT_SELECT && data != null) {
            // check if the result was a list or just one account

            Serializable result = data.getSerializableExtra("accounts");
            ArrayList<String> accountListString = new ArrayList<String>();
            ArrayList<String> accountListNamesString = new ArrayList<String>();
            if (result instanceof ArrayList) {
                // it's a list so we take it
                accountList = (ArrayList) data.getSerializableExtra("accounts");
            } else if (result instanceof AccountModel) {
                // it's an account so we get the filter which we just set
                accountList.get(0).groups = ((AccountModel) result).groups;
            }
            // Matches each returned model to its slot in accountIds, copies its checked state, and
            // collects the ids and display names of checked accounts in list order. Twitter names
            // get an @ prefix: checked Twitter name a and Facebook name b give "@a" and "b".
            for (int i = 0; i < accountList.size(); i++) {
                AccountModel model = accountList.get(i);
                for (int j = 0; j < accountIds.length; j++) {
                    if (accountIds[j].equals(model.id)) {
                        checked[j] = model.isChecked;
                        /*** Get the account ID and add them to String array to put them in our Mixed column if the account was selected  ***/
                        if (checked[j]) {
                            accountListString.add(accountIds[j]);
                            if (model.type == DB.Accounts.TYPE_TWITTER) {
                                accountListNamesString.add("@" + model.name);
                            } else {
                                accountListNamesString.add(model.name);
                            }                                
                        }
                        break;
                    }
                }
            }
            ContentValues[] values = new ContentValues[1];
            ContentValues[] authorValues = new ContentValues[1];
            values[0] =  new ContentValues(5);
            authorValues[0] = new ContentValues(5);
            // Names are joined with " & " and ids with ",", in the same order. The delete task
            // later splits both and pairs them by position. Example: ids 11 and 22 with names @a
            // and b give rest_api "11,22" and name "@a & b".
            String name= Utils.join(accountListNamesString.iterator(), " & ");

            // constructing the _id for our local fake account of type 6 (id is APP_TYPE + # + timestamp)
            values[0].put("_id", DB.Accounts.TYPE_AGGREGATE+"#"+System.currentTimeMillis());
            values[0].put("fullname", name);
            values[0].put("name", name);
            // added_index holds a millisecond timestamp like the id suffix, and the four position
            // columns start at zero.
            values[0].put("added_index", System.currentTimeMillis());
            values[0].put("home_pos", 0);
            values[0].put("home_y", 0);
            values[0].put("mentions_pos", 0);
            values[0].put("mentions_y", 0);
            values[0].put("type", DB.Accounts.TYPE_AGGREGATE);
            values[0].put("rest_api", Utils.join(accountListString.iterator(), ","));

            // notifyChange after the insert tells observers of the accounts URI that the table has
            // changed.
            DbProvider.contentResolver.bulkInsert(DB.Accounts.URI, values);
            DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
            Utils.printLogInfo(TAG, "Accounts selected. Do the space");

        } else {
            // With no active session there is nothing to forward, and the result is dropped.
            if (Session.getActiveSession() != null) {
                Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            }
        }
    }

    // Search is disabled on this screen
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Tapping a row makes it the current account, clears any saved draft, and replaces this screen
     * with the space on a cleared stack. The cursor is moved first because getString reads
     * whichever row it points at.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        myCursor.moveToPosition(position);
        AccountManager.setCurrentAccount(getApplicationContext(), myCursor.getString(myCursor.getColumnIndex("_id")));
        Utils.clearDraft();
        Intent intent = new Intent(this, Space.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
        finish();
    }

    /*** Context Menu ***/

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Moves myCursor to the long-pressed row so the menu reflects that account. Make default
        // is hidden for the current main account, profile is hidden for aggregate accounts, and
        // Twitter headers get an @ prefix.
        myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_account, menu);
        if (myCursor.getInt(myCursor.getColumnIndex("main")) == 1) {
            menu.findItem(R.id.context_make_default).setVisible(false);
        }

        int serviceType = myCursor.getInt(myCursor.getColumnIndex("type"));
        // for Fake accounts we don't have to show the profile
        if (serviceType == DB.Accounts.TYPE_AGGREGATE) {
            menu.findItem(R.id.context_profile).setVisible(false);
        }

        if (serviceType == DB.Accounts.TYPE_TWITTER) {
            menu.setHeaderTitle("@" + myCursor.getString(myCursor.getColumnIndex("name")));
        } else {
            menu.setHeaderTitle(myCursor.getString(myCursor.getColumnIndex("name")));
        }
        super.onCreateContextMenu(menu, v, menuInfo);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Repositions myCursor because it may have moved since the menu was built. Every branch
        // below reads the selected row from it.
        myCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        switch (item.getItemId()) {
        case R.id.context_open:
            // Same path as a list tap: the row becomes current and the space replaces this screen.
            AccountManager.setCurrentAccount(getApplicationContext(), myCursor.getString(myCursor.getColumnIndex("_id")));
            Utils.clearDraft();
            Intent intent = new Intent(this, Space.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            startActivity(intent);
            finish();
            break;

        case R.id.context_compose:

            // Compose opens on top of this screen without finishing it. The composer's account
            // selector arrays are reset before it starts.
            AccountManager.setCurrentAccount(getApplicationContext(), myCursor.getString(myCursor.getColumnIndex("_id")));

            // clear the account selector from composer
            Composer.clearAccountSelectorArrays();

            Intent iComposer = new Intent(this, Composer.class);

            startActivity(iComposer);

            break;

        case R.id.context_profile:
            Intent iProfile = null;

            // The row is made current first, so getCurrentAccountId and getCurrentAccount refer to
            // it. Aggregate and other types leave iProfile null, and nothing opens.
            AccountManager.setCurrentAccount(getApplicationContext(), myCursor.getString(myCursor.getColumnIndex("_id")));
            String accountId = AccountManager.getCurrentAccountId();
            int serviceType = myCursor.getInt(myCursor.getColumnIndex("type"));

            switch (serviceType) {
            case DB.Accounts.TYPE_TWITTER:
                iProfile = new Intent(this, Profile.class);
                iProfile.putExtra("ui.twitter.profile.user_id", AccountManager.getTwitterID(accountId));
                iProfile.putExtra("ui.twitter.profile.user_screen_name", AccountManager.getCurrentAccount().getName());
                break;
            case DB.Accounts.TYPE_FACEBOOK:
                iProfile = new Intent(this, FacebookProfile.class);
                // An error from getFacebookID is only printed, and the profile then opens without
                // the id extra.
                try {
                    iProfile.putExtra("com.veldalin.ui.facebook.profile.id", AccountManager.getFacebookID(accountId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }

            if (iProfile != null) {
                startActivity(iProfile);
            }

            break;

        case R.id.context_make_default:

            // Two updates: every main flag is cleared, then the selected row is set. Afterwards
            // only the selected row has main = 1.
            ContentValues updateValues = new ContentValues(1);
            int count;
            updateValues.put("main", 0);
            count = DbProvider.contentResolver.update(DB.Accounts.URI, updateValues, "main = 1", null);
            DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);

            Utils.printLogInfo(TAG, "update rows = " + count);

            updateValues.clear();
            updateValues.put("main", 1);
            count = DbProvider.contentResolver.update(DB.Accounts.URI, updateValues, "_id=?", new String[]{myCursor.getString(myCursor.getColumnIndex("_id"))});
            DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);

            Utils.printLogInfo(TAG, "update rows = " + count);

            StringBuilder toastMessage = new StringBuilder();
            toastMessage.append(myCursor.getString(myCursor.getColumnIndex("name")));
            toastMessage.append(' ');
            toastMessage.append(getString(R.string.account_toast_make_default));

            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();

            break;
        case R.id.context_delete:
            // The main account can be deleted only when it is the last row in the list; otherwise
            // an info dialog is shown. With three accounts and the main one selected, getCount is
            // 3 and the info dialog appears. With one account, the confirmation appears. Neither
            // dialog appears when no row has main = 1.
            Cursor c = DbProvider.contentResolver.query(DB.Accounts.URI, new String[]{"_id"}, "main = 1", null, null);
            if (c != null && c.moveToFirst()) {
                if (myCursor.getCount() > 1 && c.getString(c.getColumnIndex("_id")).equals(myCursor.getString(myCursor.getColumnIndex("_id")))) {
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.account_remove_account_title)
                    .setMessage(R.string.account_remove_default_account_message)
                    .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    StringBuilder message = new StringBuilder(getString(R.string.account_remove_account_message_first));
                    message.append(" '")
                    .append(myCursor.getString(myCursor.getColumnIndex("name")))
                    .append("' ")
                    .append(getString(R.string.account_remove_account_message_last));

                    builder.setTitle(R.string.account_remove_account_title)
                    .setMessage(message.toString());

                    // Id, name and type are copied now because myCursor can move to another row
                    // before the user confirms.
                    final String delAccountId = myCursor.getString(myCursor.getColumnIndex("_id"));
                    final String delAccountName = myCursor.getString(myCursor.getColumnIndex("name"));
                    final int delAccountType = myCursor.getInt(myCursor.getColumnIndex("type"));
                    builder.setPositiveButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteAndCleanup(delAccountId, delAccountName, delAccountType);
                        }
                    });

                    builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            }

            if (c != null && !c.isClosed()) {
                c.close();
            }
            break;
        }
        // Every handled item still reaches the superclass, whose result is returned.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.options_spaces, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the settings item is acted on, and true is returned for any item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case R.id.opt_settings:
            Intent iSettings = new Intent(this, Settings.class);
            startActivity(iSettings);
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * Builds the add-account chooser. Rows sit at position 0 for Facebook, 1 for Twitter and, when
     * offered, 2 for aggregate, and the click handler relies on that order.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case CHOOSE_ACCOUNT:
            int[] ICONS = {R.drawable.ic_service_facebook, R.drawable.ic_service_twitter, R.drawable.ic_mixed};
            int[] LABELS = {R.string.facebook_service, R.string.twitter_service, R.string.common_columns};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.add_account);
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            // Starts at ICONS.length - 1 = 2, leaving out the mixed entry. With the package
            // present it becomes 3 and all three rows are added.
            int count = ICONS.length-1;
            // the mixed columns entry is only offered when Veldalin Pro is installed
            if (Utils.ifPackageExists("com.veldalin.pro", this)) {
                count ++;
            }

            for (int i = 0; i < count; i++) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("icon", ICONS[i]);
                row.put("label", getString(LABELS[i]));
                rows.add(row);
            }
            SimpleAdapter lAdapter = new SimpleAdapter(this, rows, R.layout.service_item, new String[]{"icon", "label"}, new int[]{R.id.icon, R.id.label});
            builder.setAdapter(lAdapter, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                        // facebook
                        loginFacebook();
                        break;
                    case 1:
                        // twitter
                        loginTwitter();
                        break;
                    case 2:
                        // aggregate
                        if (AccountManager.loadDefaultAccount() != null) {
                            showAggregate();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.active_accounts, Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                    }
                }
            });

            dialog = builder.create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    // -------------------------------
    // ---------- private methods
    // -------------------------------

    private void initUI() {
        // Sets up the title bar spinner used by showLoading and hideLoading, and the add-account
        // button that opens the CHOOSE_ACCOUNT dialog.
        aniRotate = Utils.createAniRotate();
        loadingBar = findViewById(R.id.titlebar_loading);
        findViewById(R.id.titlebar_add_account).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(CHOOSE_ACCOUNT);
            }
        });

        // initialise hootsuite integration
        initHSBanner();
    }
    
    /**
     * Shows the promo banner only when the named package is not installed. getPackageInfo throwing
     * NameNotFoundException is taken as not installed.
     */
    private void initHSBanner() {
        final String pName = "com.hootsuite.droid.full";

        boolean isInstalled;

        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(pName, PackageManager.GET_META_DATA);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e1) {
            isInstalled = false;
        }

        if (!isInstalled) {
            // show the banner
            findViewById(R.id.hs_promo).setVisibility(View.VISIBLE);
            
            // select an ad message
            final int pick = random.nextInt(4);
            // pick is in 0..3. Cases 0 to 2 and the default choose one of four text pairs, and the
            // same value ends the tracked event names: pick 2 logs WELCOME.HS_BANNER_2 here and
            // WELCOME.HS_IMPORT_2 on click.
            Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.SELECT, "WELCOME.HS_BANNER_" + pick);
            
            TextView tvManage = (TextView) findViewById(R.id.hs_txt_more);
            TextView tvNetworks = (TextView) findViewById(R.id.hs_txt_networks);

            switch (pick) {
            case 0:
                tvManage.setText(R.string.hs_manage_1);
                tvNetworks.setText(R.string.hs_networks_1);
                break;
            case 1:
                tvManage.setText(R.string.hs_manage_2);
                tvNetworks.setText(R.string.hs_networks_2);
                break;
            case 2:
                tvManage.setText(R.string.hs_manage_3);
                tvNetworks.setText(R.string.hs_networks_3);
                break;
            default:
                tvManage.setText(R.string.hs_manage_4);
                tvNetworks.setText(R.string.hs_networks_4);
                break;
            }

            // add the listeners
            findViewById(R.id.hs_btn_download).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "WELCOME.HS_IMPORT_" + pick);

                    // show the HS intro activity to promote the import
                    Intent iMigrate = new Intent(Welcome.this, HSIntroActivity.class);
                    iMigrate.setAction("com.veldalin.ui.hs_intro.from_banner");
                    startActivity(iMigrate);
                }
            });
        }
    }

    /**
     * Makes the default account current, then replaces this screen with the space on a cleared
     * stack.
     */
    private void goToSpace() {
        Utils.printLogInfo(TAG, "goToSpace()");

        String defAccountId = AccountManager.getDefaultAccountId();
        // set the default account as current
        AccountManager.setCurrentAccount(getApplication(), defAccountId);

        Utils.printLogInfo(TAG, "goToSpace(): setCurrentAccount() done.");

        Intent iSpace = new Intent(this, Space.class);
        iSpace.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        iSpace.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(iSpace);
        finish();
    }

    /**
     * Only Facebook accounts get groups: one unchecked GroupModel for each friend-list row of the
     * account. Rows of type TYPE_FRIENDLIST are identified by their _id, other rows by their type
     * value. For other account types, model.groups is left as it was.
     */
    private void initGroups(AccountModel model) {
        switch (model.type) {
        case DB.Accounts.TYPE_FACEBOOK:

            // build the list of friend lists of the account, all unchecked
            final Cursor cursor = DbProvider.contentResolver.query(DB.Facebook.FriendLists.URI, new String[]{"_id", "name", "checked", "type"}, "account_id = ?", new String[]{model.id}, null);
            if (cursor.moveToFirst()) {
                ArrayList<GroupModel> groups = new ArrayList<GroupModel>();
                int cCount = cursor.getCount();
                for (int i = 0; i < cCount; i++) {
                    GroupModel group = new GroupModel();
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    if (type != DB.Facebook.FriendLists.TYPE_FRIENDLIST) {
                        group.id = cursor.getString(cursor.getColumnIndex("type"));
                    } else {
                        // normal lists use their own id
                        group.id = cursor.getString(cursor.getColumnIndex("_id"));
                    }
                    group.title = cursor.getString(cursor.getColumnIndex("name"));
                    group.isChecked = false;
                    groups.add(group);
                    cursor.moveToNext();
                }
                model.groups = groups;
            }
            cursor.close();
            break;
        }
    }

    private String buildAccountName(AccountModel model) {
        StringBuilder builder = new StringBuilder();
        switch (model.type) {
        case DB.Accounts.TYPE_FACEBOOK:
        case DB.Accounts.TYPE_FACEBOOK_PAGE:
            builder.append(model.name)
                   .append("\n")
                   .append(getString(R.string.facebook_service));

            break;
        case DB.Accounts.TYPE_TWITTER:
            builder.append("@")
                   .append(model.name);
            break;
        }

        return builder.toString();
    }

    /**
     * Reads the accounts with type 0 or 4 into models and refills the static parallel arrays, one
     * slot per row. The arrays are replaced only when the cursor has rows; with no matching rows
     * they keep their earlier contents while the returned list is empty.
     */
    private ArrayList<AccountModel> loadAccounts() {
        Cursor cursor = DbProvider.contentResolver.query(DB.Accounts.URI, new String[]{"_id", "name", "password", "main", "rest_api", "type", "secret"}, "type=0 OR type=4", null, null);
        int count = cursor.getCount();
        ArrayList<AccountModel> accountList = new ArrayList<AccountModel>(count);
        if (cursor.moveToFirst()) {
            accounts = new CharSequence[count];
            accountIds = new String[count];
            accountTypes = new int[count];
            checked = new boolean[count];
            for (int i = 0; i < count; i++) {
                AccountModel model = new AccountModel();
                model.id = cursor.getString(cursor.getColumnIndex("_id"));
                model.name = cursor.getString(cursor.getColumnIndex("name"));
                model.type = cursor.getInt(cursor.getColumnIndex("type"));
                initGroups(model);
                model.isPrivate = getAccountPrivacy(model);
                switch (model.type) {
                // The Facebook page case copies the secret column into model.data and falls
                // through to the empty default.
                case DB.Accounts.TYPE_FACEBOOK_PAGE:
                    model.data = cursor.getString(cursor.getColumnIndex("secret"));
                default:
                    break;
                }
                accounts[i] = buildAccountName(model);
                accountIds[i] = model.id;
                accountTypes[i] = model.type;
                checked[i] = model.isChecked;
                accountList.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return accountList;
    }


    /**
     * A Twitter account is private when the author row for its Twitter id has protected = 1. Any
     * other account is private when at least one of its groups is checked. Models from initGroups
     * start with every group unchecked, so at load time a Facebook account gives false.
     */
    public static boolean getAccountPrivacy(AccountModel model) {
        boolean isPrivate = false;
        switch (model.type) {
        case DB.Accounts.TYPE_TWITTER:
            Cursor cursor = DbProvider.contentResolver.query(DB.Twitter.Authors.URI, new String[]{"protected"}, "authors._id = ? ", new String[]{ AccountManager.getTwitterID(model.id) + ""}, null);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("protected")) == 1) {
                    isPrivate = true;
                }
            }
            cursor.close();
            break;
        default:
            if (model.hasGroups()) {
                for (int i = 0; i < model.groups.size(); i++) {
                    GroupModel group = model.groups.get(i);
                    if (group.isChecked) {
                        isPrivate = true;
                        break;
                    }
                }
            }
            break;
        }

        return isPrivate;
    }

    /**
     * Opens AccountSelector with freshly loaded models for aggregate creation. loadAccounts must
     * run here because onActivityResult matches the result against the static arrays it fills.
     */
    private void showAggregate() {
        Intent iAccounts = new Intent(this, AccountSelector.class);
        accountList = loadAccounts();
        iAccounts.putExtra("accounts", accountList);
        // Aggregate
        iAccounts.putExtra("aggregate", 0);
        startActivityForResult(iAccounts, REQUEST_CODE_ACCOUNT_SELECT);
    }

    /**
     * Each call starts from a closed session: an open one is closed and its token cleared before a
     * new read-permission session opens with SSO suppressed. fbReadCallback then takes the next
     * step.
     */
    private void loginFacebook() {
        /* read facebook feed */
        Session session = Session.getActiveSession();

        if (session == null || session.isClosed()) {
            Session.openActiveSession(this, true, new Session.OpenRequest(this).setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO).setPermissions(Arrays.asList(Utils.FB_READ_PERMISSIONS)).setCallback(fbReadCallback));
        } else {
            session.closeAndClearTokenInformation();
            Session.openActiveSession(this, true, new Session.OpenRequest(this).setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO).setPermissions(Arrays.asList(Utils.FB_READ_PERMISSIONS)).setCallback(fbReadCallback));
        }
    }

    /**
     * Final Facebook step. On OPENED_TOKEN_UPDATED, which follows the publish permission request,
     * the access token and expiry go to getFacebookAccount, marked as default only when no row has
     * main = 1. The session is then closed and cleared, so each login starts fresh.
     */
    private class FbPublishCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            Utils.printLogInfo(TAG, "publish callback call");
            if (exception != null) {
                Utils.printLogInfo(TAG, exception.toString());
            } else {
                Utils.printLogInfo(TAG, "session state: ", state);
                if (state == SessionState.OPENED_TOKEN_UPDATED) {
                    if (session != null && session.isOpened()) {
                        Utils.printLogInfo(TAG, "LOGGED IN!");
                        // getTime gives the expiry as milliseconds since the epoch, and that
                        // absolute value is what is sent as expiresIn.
                        long expiresIn = session.getExpirationDate().getTime();
                        Cursor c = DbProvider.contentResolver.query(DB.Accounts.URI, new String[] { "_id" }, "main = 1", null, null);
                        startManagingCursor(c);
                        if (c != null && c.moveToFirst()) {                        
                            getFacebookAccount(session.getAccessToken(), String.valueOf(expiresIn), false);
                        } else {
                            getFacebookAccount(session.getAccessToken(), String.valueOf(expiresIn), true);
                        }
                        if (c != null && !c.isClosed()) {
                            stopManagingCursor(c);
                            c.close();
                        }
                        session.closeAndClearTokenInformation();
                    } else {
                        Utils.printLogInfo(TAG, "session null: ", (session == null ? true : false), ", session opened: ", (session == null ? "false" : session.isOpened()));
                    }
                }
            }

        }

    }

    /**
     * First Facebook step. Once the read session is open, it unregisters itself and registers the
     * publish callback before asking for publish permissions, so the publish callback handles the
     * outcome of that request.
     */
    private class FbReadCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            Utils.printLogInfo(TAG, "read callback call");
            if (exception != null) {
                Utils.printLogInfo(TAG, exception.toString());
            } else {
                Utils.printLogInfo(TAG, "session state: ", state);
                if (session != null && session.isOpened()) {

                    Utils.printLogInfo(TAG, "requesting publish permissions...");

                    // remove the callback
                    session.removeCallback(fbReadCallback);

                    // add the new callback
                    session.addCallback(fbPublishCallback);

                    // The permission activity reports through onActivityResult, whose else branch
                    // forwards the result to the active session.
                    session.requestNewPublishPermissions(new Session.NewPermissionsRequest(Welcome.this, Arrays.asList(Utils.FB_PUBLISH_PERMISSIONS))
                            .setRequestCode(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
                            .setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO));

                } else {
                    Utils.printLogInfo(TAG, "session null: ", (session == null ? true : false), ", session opened: ", (session == null ? "false" : session.isOpened()));
                }
            }

        }
    }

    /**
     * First half of Twitter sign-in, run on a plain thread because the token request goes over the
     * network. The request token and secret are saved to preferences before the browser opens,
     * because TwitterRetrieveTask restores them from there when its consumer no longer holds a
     * token.
     */
    private void loginTwitter() {
        showLoading();

        final TwitterServiceManager srvManager = TwitterServiceManager.getInstance();

        new Thread() {
            public void run() {
                try {
                    authUrl = srvManager.getProvider().retrieveRequestToken(srvManager.getConsumer(),  VELDALIN_SCHEME + "://" + TWITTER_HOST);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    prefs.edit()
                    .putString(REQ_TOKEN_KEY, srvManager.getConsumer().getToken())
                    .putString(REQ_TOKEN_SECRET_KEY, srvManager.getConsumer().getTokenSecret())
                    .commit();

                    // UI work is posted back from this worker thread. Any exception inside the try
                    // leads to showError instead.
                    runOnUiThread(showBrowser);
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(showError);
                }
            }
        }.start();
    }

    /**
     * Shows a blocking progress dialog. A worker thread then stores the Facebook login and fetches
     * the account's own pages, posting showAccount on success or showConnectionError with the
     * message on failure. data[0] is taken as the new local account id. When getLoginDetails
     * returns null or an empty array, the page fetch is skipped but showAccount still runs.
     */
    private void getFacebookAccount(final String token, final String expiresIn, final boolean isDefault) {
        loadingDialog = ProgressDialog.show(this, null, getText(R.string.loading), true);
        loadingDialog.show();

        final FacebookServiceManager srvManager = FacebookServiceManager.getInstance();

        new Thread() {
            public void run() {
                try {
                    // get me data
                    Object[] data = srvManager.getLoginDetails(token, expiresIn, isDefault);

                    // get the admin pages for the user
                    if (data != null && data.length > 0) {
                        String accountId = (String) data[0];

                        Utils.printLogInfo(TAG, "getting the admin pages for this account:" + accountId);

                        srvManager.getPeople(accountId, DB.Facebook.People.TYPE_MY_PAGE,
                                AccountManager.getFacebookID(accountId), 100, 0, false);
                    }

                    runOnUiThread(showAccount);
                } catch (Exception e) {
                    errorMsg = e.getMessage();
                    runOnUiThread(showConnectionError);
                }
            }
        }.start();
    }

    /**
     * Notifications are scheduled only when the background notifications preference is on; a
     * preference that was never set counts as off.
     */
    private void startNotifService() {
        boolean notificationsEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.bkg_notifications_key), false);
        if (notificationsEnabled) {
            Utils.scheduleNotifications(this);
        }
    }

    /**
     * Asks WidgetService to refresh every home screen widget, and runs after an account is
     * deleted.
     */
    private void updateWidgets() {
        // Force update of all widgets ...
        Intent iService = new Intent("com.veldalin.ui.widget.FORCE_UPDATE_ALL");
        iService.setClass(this, WidgetService.class);
        startService(iService);
    }

    /**
     * Both helpers need initUI to have run, because loadingBar and aniRotate are set there.
     */
    private void showLoading() {
        // start the loading animation on the title bar
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.startAnimation(aniRotate);
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.INVISIBLE);
        loadingBar.clearAnimation();
    }

    /**
     * Each call makes a new task. The field keeps the latest one so it can be retained across a
     * configuration change.
     */
    private void retrieveTwitterAccessToken(String verifier) {
        twitterRetrieveTask = new TwitterRetrieveTask(this, verifier);
        twitterRetrieveTask.execute();
    }

    private void deleteAndCleanup(String accountId, String accountName, int accountType) {
        deleteTask = new DeleteAndCleanupTask(this, accountId, accountName, accountType);
        deleteTask.execute();
    }

    /**
     * Hands the tasks to the next instance. Each one is detached first so it drops its reference
     * to this instance, and restoreLastKnownConfiguration re-attaches them.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        final Holder saved = new Holder();

        if (deleteTask != null) {
            deleteTask.detach();
        }
        saved.deleteTask = deleteTask;

        if (twitterRetrieveTask != null) {
            twitterRetrieveTask.detach();
        }
        saved.twitterRetrieveTask = twitterRetrieveTask;

        return saved;
    }

    /**
     * Only tasks still RUNNING are re-attached. Finished ones are stored in the fields but keep no
     * context.
     */
    private void restoreLastKnownConfiguration() {
        final Holder saved = (Holder) getLastNonConfigurationInstance();
        if (saved != null) {
            deleteTask = saved.deleteTask;
            if (deleteTask != null && deleteTask.getStatus() == LoadingTask.Status.RUNNING) {
                deleteTask.attach(this);
            }
            twitterRetrieveTask = saved.twitterRetrieveTask;
            if (twitterRetrieveTask != null && twitterRetrieveTask.getStatus() == LoadingTask.Status.RUNNING) {
                twitterRetrieveTask.attach(this);
            }
        }
    }

    /**
     * Carries the two tasks across a configuration change.
     */
    private static class Holder {
        private DeleteAndCleanupTask deleteTask;
        private TwitterRetrieveTask twitterRetrieveTask;
    }

    /**
     * Deletes an account off the UI thread once the aggregate rules allow it. It shrinks or
     * removes the aggregate accounts that contained the account, runs the shared cleanup, reports
     * the result and refreshes the list. context is swapped through attach and detach while the
     * task runs.
     */
    private static class DeleteAndCleanupTask extends LoadingTask<Void, Void, Boolean> {
        Welcome context;
        String accountId;
        String accountName;
        int accountType;

        DeleteAndCleanupTask(Welcome context, String accountId, String accountName, int accountType) {
            this.context = context;
            this.accountId = accountId;
            this.accountName = accountName;
            this.accountType = accountType;
        }

        public void attach(Welcome context) {
            this.context = context;
        }

        public void detach() {
            context = null;
        }

        @Override
        protected void onPreExecute() {
            // Starts the title bar spinner of the attached instance; onPostExecute hides it.
            context.showLoading();
        }

        /**
         * Refuses deletion when the account is listed in the default aggregate account and that
         * aggregate holds at most two ids. A default aggregate "11,22" blocks deleting 11, while
         * "11,22,33" or a non-default "11,22" does not. The scan stops at the first blocking row,
         * and with no aggregate rows the result is true.
         */
        protected boolean okToDelete() {
            boolean ok = true;
            // check in the fake accounts to see if we can delete this account
            Cursor cursor = DbProvider.contentResolver.query(DB.Accounts.URI, new String[]{"_id", "rest_api", "main"}, "type=?", new String[]{String.valueOf(DB.Accounts.TYPE_AGGREGATE)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // rest_api holds the member ids separated by commas, so "11,22" splits into
                    // two entries.
                    String[] idsArray = cursor.getString(cursor.getColumnIndex("rest_api")).split(",");
                    boolean isDefault;
                    if (cursor.getInt(cursor.getColumnIndex("main")) == 1) {
                        isDefault = true;
                    } else {
                        isDefault = false;
                    }
                    int length = idsArray.length;
                    for (int i = 0; i < length; i++) {
                        if (accountId.equals(idsArray[i]) && length <= 2 && isDefault) {
                            ok = false;
                            break;
                        }
                    }
                }
                while (cursor.moveToNext() && ok);
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return ok;
            }
            if (cursor != null) {
                cursor.close();
            }
            return ok;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ok = false;
            if (okToDelete()) {
                DbProvider.contentResolver.delete(DB.Accounts.URI, "_id=?", new String[]{accountId});
                DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
                // Search all the fake Accounts which have the current id and delete it if it is the only one
                Cursor cursor = DbProvider.contentResolver.query(DB.Accounts.URI, new String[]{"_id", "rest_api", "fullname", "main"}, "type=?", new String[]{String.valueOf(DB.Accounts.TYPE_AGGREGATE)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        String restApiIds = cursor.getString(cursor.getColumnIndex("rest_api"));
                        String[] idsName = cursor.getString(cursor.getColumnIndex("fullname")).split(" & ");
                        String[] idsArray = restApiIds.split(",");
                        ArrayList<String> newIds = new ArrayList<String>();
                        ArrayList<String> newNames = new ArrayList<String>();
                        int length = idsArray.length;
                        for (int i = 0; i < length; i++) {
                            if (accountId.equals(idsArray[i])) {
                                // An aggregate of at most two ids is deleted outright instead of
                                // shrunk, unless it is the main account, and the loop stops at the
                                // match.
                                if (length <= 2) {
                                    // We delete the fake account only if it isn't the default account
                                    Cursor c = DbProvider.contentResolver.query(DB.Accounts.URI, new String[]{"_id"}, "main = 1", null, null);
                                    if (c != null && c.moveToFirst()) {
                                        if (!c.getString(c.getColumnIndex("_id")).equals(id)) {
                                            DbProvider.contentResolver.delete(DB.Accounts.URI, "_id=?", new String[]{id});
                                            DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
                                        }
                                    }
                                    if (c != null && !c.isClosed()) {
                                        c.close();
                                    }
                                    break;
                                }
                            } else {
                                // We don't add the extracted id (to delete it)
                                newIds.add(idsArray[i]);
                                newNames.add(idsName[i]);
                            }
                        }
                        // Rewrites the row when at least one id was dropped and the aggregate held
                        // more than one id.
                        if (newIds.size() < length && length != 1) {
                            ContentValues data = new ContentValues(3);
                            String name = Utils.join(newNames.iterator(), " & ");
                            data.put("rest_api", Utils.join(newIds.iterator(), ","));
                            data.put("name", name);
                            data.put("fullname", name);

                            DbProvider.contentResolver.update(DB.Accounts.URI, data, "_id=?", new String[]{id});
                            DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
                        }
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    } while (true);
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                // Removes the data tied to the deleted account. It runs only when okToDelete
                // allowed the deletion.
                DbProvider.cleanupOnAccountRemoval(accountId, accountType);
                ok = true;
            } else {
                ok = false;
            }
            return ok;
        }

        /**
         * Back on the UI thread: stops the spinner, shows a toast for success or refusal,
         * refreshes widgets, requeries the list, and goes to Splash when no rows remain. Clearing
         * deleteTask last leaves nothing for onRetainNonConfigurationInstance to hand over.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            context.hideLoading();

            Cursor c = context.myCursor;

            StringBuilder toastMessage = new StringBuilder(context.getString(R.string.account_toast_begin));
            toastMessage.append(" '").append(accountName).append("' ");

            if (result) {
                toastMessage.append(context.getString(R.string.account_toast_remove_end));
            } else {
                toastMessage.append(context.getString(R.string.account_toast_cant_remove_end));
            }
            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();

            // Update home screen widgets
            context.updateWidgets();

            // requery reloads myCursor with the onCreate selection, so the count leaves out
            // Facebook pages.
            if (c.requery()) {

                int rowCount = c.getCount();

                if (rowCount == 0) {
                    Intent intent = new Intent(context, Splash.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(intent);
                    context.finish();
                }
            }

            context.deleteTask = null;
        }
    }

    /**
     * Second half of Twitter sign-in: exchanges the verifier for an access token, stores the
     * account and verifies its credentials, returning the account id, or null when an OAuth or
     * connection error is caught. appContext is taken at construction because context may be
     * detached while doInBackground runs.
     */
    private static class TwitterRetrieveTask extends LoadingTask<Void, Void, String> {

        Welcome context;
        TwitterServiceManager srvManager;
        String verifier;
        final Context appContext;

        public TwitterRetrieveTask(Welcome context, String verifier) {
            this.context = context;
            this.appContext = context.getApplicationContext();
            this.verifier = verifier;
            srvManager = TwitterServiceManager.getInstance();
        }

        public void attach(Welcome context) {
            this.context = context;
        }

        public void detach() {
            context = null;
        }

        @Override
        protected void onPreExecute() {
            // Shows the blocking dialog on the instance attached at start; onPostExecute dismisses
            // it.
            context.loadingDialog = ProgressDialog.show(context, null, context.getText(R.string.loading), true);
            context.loadingDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String accountId = null;

            try {
                CommonsHttpOAuthConsumer consumer = srvManager.getConsumer();

                // If the consumer holds no request token, the pair saved by loginTwitter is loaded
                // and then removed, so it is used at most once.
                if (consumer.getToken() == null || consumer.getTokenSecret() == null) {
                    Utils.printLogInfo(TAG, "Consumer without token and token secret, trying to set them!");

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

                    consumer.setTokenWithSecret(prefs.getString(REQ_TOKEN_KEY, null), prefs.getString(REQ_TOKEN_SECRET_KEY, null));

                    prefs.edit()
                    .remove(REQ_TOKEN_KEY)
                    .remove(REQ_TOKEN_SECRET_KEY)
                    .commit();
                }

                srvManager.getProvider().retrieveAccessToken(consumer, verifier);
                // The new local row stores the access token pair and the API base URL.
                // verifyCredentials then marks it as default only when no row has main = 1, and
                // its return value becomes the task result.
                String localAccountId = AccountManager.addLocalAccount(srvManager.getConsumer().getToken(), srvManager.getConsumer().getTokenSecret(), DB.Accounts.TYPE_TWITTER, "https://api.twitter.com/1.1");
                Cursor c = DbProvider.contentResolver.query(DB.Accounts.URI, new String[] { "_id" }, "main = 1", null, null);
                // context is read once, so a detach partway through cannot change which instance
                // manages the cursor between the two calls.
                final Welcome owner = context;
                if (owner != null) {
                    owner.startManagingCursor(c);
                }
                if (c != null && c.moveToFirst()) {                
                    accountId = srvManager.verifyCredentials(localAccountId, false);
                } else {
                    accountId = srvManager.verifyCredentials(localAccountId, true);
                }
                if (c != null && !c.isClosed()) {
                    if (owner != null) {
                        owner.stopManagingCursor(c);
                    }
                    c.close();
                }

            } catch (OAuthMessageSignerException e) {
                // Each caught OAuth or connection failure is printed and gives null, which
                // onPostExecute turns into an error toast.
                e.printStackTrace();
                accountId = null;
            } catch (OAuthNotAuthorizedException e) {
                e.printStackTrace();
                accountId = null;
            } catch (OAuthExpectationFailedException e) {
                e.printStackTrace();
                accountId = null;
            } catch (OAuthCommunicationException e) {
                e.printStackTrace();
                accountId = null;
            } catch (ConnectionException e) {
                e.printStackTrace();
                accountId = null;
            }

            return accountId;
        }

        /**
         * Dismissing can throw when the dialog's window is no longer attached, and that is only
         * logged. On success, the preference keyed by the account id is set to true, which the log
         * describes as migrated to OAuth.
         */
        @Override
        protected void onPostExecute(String accountId) {

            try {
                if (context.loadingDialog != null && context.loadingDialog.isShowing()) {
                    context.loadingDialog.dismiss();
                }
            } catch (Exception e) {
                Utils.printLogInfo(TAG, "View not attached to window manager");
            }

            if (accountId != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                prefs.edit()
                .putBoolean(accountId, true)
                .commit();
                Utils.printLogInfo(TAG, "the account:" + accountId + " was migrated to OAuth :)");
            } else {
                Toast.makeText(context, R.string.error_connection_authentication, Toast.LENGTH_LONG).show();
                Utils.printLogInfo(TAG, "the account:" + accountId + " was NOT migrated to OAuth :(");
            }
        }
    }
}
