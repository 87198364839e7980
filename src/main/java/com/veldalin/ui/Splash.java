/*
 * Activity where the user adds a Facebook or Twitter account and is then sent on to the Welcome
 * screen. A Twitter choice runs a background thread that fetches a request token, saves it in the
 * default preferences, then opens the browser at the returned authorization URL and closes. A
 * Facebook choice opens a session with read permissions; when that opens, the read callback hands
 * over to the publish callback and asks for publish permissions. Once the token is updated,
 * getFacebookAccount loads the account on a worker thread and posts showAccount or
 * showConnectionError back to the UI thread. The static INSTANCE, set in onCreate and cleared in
 * onDestroy, lets those posted runnables skip their work once the activity is gone.
 */
package com.veldalin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.core.facebook.FacebookServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.ApiLevel9;
import com.veldalin.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Worker threads write authUrl and errorMsg, and the runnables posted with runOnUiThread read them
 * afterwards, so each value is set before its runnable is posted.
 */
public class Splash extends Activity {

    // the constant
    private static final String TAG = "SPLASH";
    /**
     * Dialog id passed to showDialog by the add button and matched in onCreateDialog.
     */
    private static final int CHOOSE_ACCOUNT = 1; 

    /**
     * Points at the live activity from onCreate until onDestroy; showError, showAccount and
     * showConnectionError check it for null so a result that arrives after destruction does
     * nothing.
     */
    private static Splash INSTANCE = null;
    
    /**
     * Key searched for in errorMsg by showConnectionError to cut a shorter message out of a
     * structured error text.
     */
    public static final String EXCEPTION_MSG = "exceptionMessage";

    // the progress dialog
    private ProgressDialog loadingDialog;
    
    /**
     * Built once in initUI and started on loadingBar by showLoading.
     */
    private Animation aniRotate;
    
    // the loading bar
    private View loadingBar;
    
    // the temporary data to be used on different threads
    private String authUrl = null;
    /**
     * Filled from the exception message by the Facebook worker thread just before it posts
     * showConnectionError.
     */
    private String errorMsg = "";
    
    // FB sesssion related..
    private Session.StatusCallback fbReadCallback = new FbReadCallback();
    /**
     * Not registered at first; FbReadCallback adds it to the session in place of itself once read
     * access is granted.
     */
    private Session.StatusCallback fbPublishCallback = new FbPublishCallback(); 

    // the end threads
    private Runnable showBrowser = new Runnable() {
        @Override
        public void run() {
            // The spinner is stopped first so it ends on both the success and the failure branch.
            hideLoading();
            
            // A null authUrl means retrieveRequestToken returned no URL, so the user gets the same
            // error toast as when the call throws.
            if (authUrl != null) {
                Intent iBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
                iBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Browser.EXTRA_APPLICATION_ID tags the page with this package so the browser can
                // reuse one window for this app.
                iBrowser.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

                startActivity(iBrowser);
                
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_connection_authentication, Toast.LENGTH_LONG).show();
                Utils.printLogInfo(TAG, "error on auth");
            }
            
        }
    };

    private Runnable showError = new Runnable() {        
        @Override
        public void run() {
            
            // Also requires a window, so no toast or view change is attempted on an activity that
            // has been torn down.
            if(INSTANCE != null && INSTANCE.getWindow() != null) {
                INSTANCE.hideLoading();
                
                Toast.makeText(getApplicationContext(), R.string.error_connection_authentication, Toast.LENGTH_LONG).show();
                Utils.printLogInfo(TAG, "error on auth");
            }
        }
    };
        
    private final Runnable showAccount = new Runnable() {

        @Override
        public void run() {
            Utils.printLogInfo(TAG, "showAccount()");
            if (INSTANCE != null) {
                if (INSTANCE.loadingDialog != null && INSTANCE.loadingDialog.isShowing()) {
                    // Dismisses the blocking dialog that getFacebookAccount opened.
                    INSTANCE.loadingDialog.dismiss();
                }
                // Clears the data URI of the intent that launched Splash before moving on.
                INSTANCE.getIntent().setData(null);
                
                // set the current account to be the default main account
                String defAccountId = AccountManager.getDefaultAccountId();
                // With no default account the current account is left as it was, and only the log
                // line records the null.
                if (defAccountId != null) {
                    AccountManager.setCurrentAccount(getApplication(), defAccountId);
                }
                Utils.printLogInfo(TAG, "set the default account as current: " + defAccountId);
                
                Intent topIntent = new Intent(Splash.this, Welcome.class);
                topIntent.setData(Uri.parse("veldalin://facebook"));
                topIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                topIntent.addFlags (Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                topIntent.setAction ("com.veldalin.ui.welcome.show");

                startActivity(topIntent);

                INSTANCE.finish();
            }
        }
    };
        
    private final Runnable showConnectionError = new Runnable() {

        @Override
        public void run() {
            if (INSTANCE != null) {
                if (INSTANCE.loadingDialog != null && INSTANCE.loadingDialog.isShowing()) {
                    INSTANCE.loadingDialog.dismiss();
                }
                // Without the key the whole message is shown; with it, only the text after the key
                // up to the next closing bracket is shown.
                if(INSTANCE.errorMsg != null && INSTANCE.errorMsg.contains(EXCEPTION_MSG)) {
                    try {
                        String jsonError = INSTANCE.errorMsg;
                        String error = null;
                        // extract the text following the exception message key up to the closing bracket
                        int indexBegin = jsonError.indexOf(
                                Splash.EXCEPTION_MSG) +
                                Splash.EXCEPTION_MSG.length() + 2;
                        
                        // The search starts one past indexBegin; in the example the ']' is found
                        // at 21, so substring(18, 21) yields "abc". With no bracket indexEnd is -1
                        // and the full text is shown.
                        int indexEnd = jsonError.indexOf("]", indexBegin + 1);
        
                        if (indexBegin > 0 && indexEnd > 0) {
                            error = jsonError.substring(indexBegin, indexEnd);
                        }
                        if(error == null) {
                            Toast.makeText(getApplicationContext(), INSTANCE.errorMsg, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                        }
                    } catch (Throwable t) {
                        Utils.printLogInfo(TAG, t.getMessage());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), INSTANCE.errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
        
    };
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A 32-bit window format with dithering reduces banding in drawn gradients.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        
        // enable the dump
        Utils.enableDump(getApplicationContext());
        
        // Set before initUI and before any background work starts, so the posted runnables find
        // the activity.
        INSTANCE = this;
        setContentView(R.layout.splash);
        
        initUI();
        
        // savedInstanceState is null only on a fresh start, so a recreation such as a rotation
        // does not show the proxy notice again.
        if (savedInstanceState == null) {
            // check if there's some proxy accounts to be deleted from our accounts list
            String proxyAccounts = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString("removed_proxy_accounts", null);
        
            if (proxyAccounts != null) {
                // present an alert box with an info message
                showProxyDialog(proxyAccounts);
            }
        }
        
        // The same first-start check keeps the intro screen from being relaunched when the
        // activity is recreated.
        if (savedInstanceState == null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
            // The flag is committed before HSIntroActivity starts, so the intro appears once per
            // install even if the user leaves it early.
            if (!sharedPrefs.getBoolean("retired_shown", false)) {
            
                SharedPreferences.Editor edit = sharedPrefs.edit();
                edit.putBoolean("retired_shown", true);
                
                ApiLevel9.commitEdits(edit);
                
                Intent iMigrate = new Intent(this, HSIntroActivity.class);
            
                startActivity(iMigrate);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        INSTANCE = null;
    }
    
    @Override
    public boolean onSearchRequested() {
      // Returning false disables the search key on this screen.
      return false;
    } 
    
    private void initUI() {
        // create the rotate icon
        aniRotate = Utils.createAniRotate();
        
        loadingBar = findViewById(R.id.titlebar_loading);
        
        Button add = (Button)findViewById(R.id.add_twitter_button);
        
        add.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The framework calls onCreateDialog with this id on first use and reuses the same
                // dialog afterwards.
                Splash.this.showDialog(CHOOSE_ACCOUNT);

            }
        });
        
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        
      switch(id) {
        case CHOOSE_ACCOUNT:
            // ICONS and LABELS are parallel arrays, so index i pairs an icon with its label; their
            // order fixes the click positions 0 for Facebook and 1 for Twitter.
            final int[] ICONS = new int[]{R.drawable.ic_service_facebook, R.drawable.ic_service_twitter};
            final int[] LABELS = new int[]{R.string.facebook_service, R.string.twitter_service};
    
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.add_account));
            
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

            for (int i=0; i < ICONS.length; i++) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("icon", ICONS[i]);
                item.put("label", getString(LABELS[i]));
                data.add(item);
            }
            
            // Binds each map's "icon" value to R.id.icon and its "label" value to R.id.label in
            // the service_item layout.
            SimpleAdapter lAdapter = new SimpleAdapter(this, data,
                    R.layout.service_item, new String[] {
                          "icon", "label"}, new int[] { 
                            R.id.icon, R.id.label});
            
            builder.setAdapter(lAdapter,
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int item) {
                      // item is the row position, so these cases must follow the order of ICONS
                      // and LABELS.
                      switch (item) {
                      case 0:
                         loginFacebook();
                          break;
                      case 1:
                          loginTwitter();
                          break;
                      default:
                          break;
                      }
                    
                  }
              });
            dialog = builder.create();
          break;
        default:
          // Any other id yields no dialog.
          dialog = null;
      }
      return dialog;
    }

    private void showProxyDialog(String accounts) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // Not cancelable, so the only way out is OK, which clears the stored list.
        builder.setCancelable(false);
        
        // The stored account list is appended below the explanatory text.
        builder.setMessage(getText(R.string.removed_proxy_accounts) + "\n\n" + accounts);
        
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Putting null removes the key, so the next fresh start reads null and skips this
                // dialog.
                editor.putString("removed_proxy_accounts", null);
                
                editor.commit();
            }
        });
        
        builder.show();
    }
    
    private void loginTwitter() {
        
        // The spinner runs until showBrowser or showError hides it.
        showLoading();
        
        final TwitterServiceManager srvManager = TwitterServiceManager.getInstance();
        
        new Thread() {

            @Override
            public void run() {
                try {
                    authUrl = srvManager.getProvider().
                        retrieveRequestToken(srvManager.getConsumer(), "veldalin://twitter");
                    
                    Utils.printLogInfo(TAG, "token:" 
                            + srvManager.getConsumer().getToken());
                    
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext());
                    
                    // The request token and its secret are saved under req_token and
                    // req_token_secret because Splash finishes as soon as the browser opens.
                    prefs.edit().putString("req_token", srvManager.getConsumer().getToken()).
                        putString("req_token_secret", srvManager.getConsumer().getTokenSecret()).
                        commit();
                    
                    runOnUiThread(showBrowser);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure during the token step ends in the error toast instead of the
                    // browser.
                    runOnUiThread(showError);
                }
                
            }
          
        }.start();
    }

    private void loginFacebook() {
        Utils.printLogInfo(TAG, "FB login started");

        Session session = Session.getActiveSession();
        // A session that is still open is closed and its token cleared, so each login starts
        // without a cached token.
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }

        // Request code 64206 must match the check in onActivityResult so that the login result is
        // handed back to the session.
        Session.openActiveSession
        (this,
                true,
                new Session.OpenRequest(this).
                        setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK).
                        setPermissions(Arrays.asList(Utils.FB_READ_PERMISSIONS)).
                        setCallback(fbReadCallback).
                        setRequestCode(64206));
       
    }
    
    private void getFacebookAccount(final String token, final String expiresIn, final boolean defaultAccount) {
        
        // The blocking dialog stays up until showAccount or showConnectionError dismisses it.
        loadingDialog = ProgressDialog.show(this, null, getText(R.string.loading), true);
        loadingDialog.show(); 
                
        final FacebookServiceManager srvManager = FacebookServiceManager.getInstance();
        
        new Thread() {

            @Override
            public void run() {
                try {
                    
                    Utils.printLogInfo(TAG, "getting the login details");
                    // data[0] is read as the new account's id when the call returns a non-empty
                    // array.
                    Object[] data = srvManager.getLoginDetails(token, expiresIn, defaultAccount);
    
                    
                    if (data != null && data.length > 0) {
                        
                        String accountId = (String) data[0];
                            
                        Utils.printLogInfo(TAG, "getting the admin pages for this account:" + accountId);
                        
                        // get the admin pages, for the user
                        srvManager.getPeople(accountId, 
                                DB.Facebook.People.TYPE_MY_PAGE, 
                                    AccountManager.getFacebookID(accountId), 
                                        100, 0, false);
                        
    
                    }
                    
                    // showAccount is posted even when no login details came back; only an
                    // exception leads to the error path.
                    runOnUiThread(showAccount);
                } catch (Exception e) {
                    // Stored for showConnectionError to read after the UI thread runs it.
                    errorMsg = e.getMessage();
                    
                    runOnUiThread(showConnectionError);
                }
                
            }
          
        }.start();
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      Utils.printLogInfo(TAG, "onactivity result:" + requestCode);
      // A successful result for request code 10 leads to Welcome like showAccount does, but
      // without the data URI and without a dialog to dismiss.
      if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
          String defAccountId = AccountManager.getDefaultAccountId();
          if (defAccountId != null) {
              AccountManager.setCurrentAccount(getApplication(), defAccountId);
          }

          Utils.printLogInfo(TAG, "set the default account as current: " + defAccountId);
          
          Intent topIntent = new Intent(this, Welcome.class);
          topIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          topIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
          topIntent.setAction("com.veldalin.ui.welcome.show");

          startActivity(topIntent);

          finish();
      } else if (requestCode == 64206 && Session.getActiveSession() != null){
          Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
      }
    }
    
    private void showLoading() {
        // Shown by loginTwitter and hidden again by showBrowser or showError.
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.startAnimation(aniRotate);
    }
    
    private void hideLoading() {
        loadingBar.setVisibility(View.INVISIBLE);
        loadingBar.clearAnimation();
    }
    
    // inner classes
    private class FbReadCallback implements Session.StatusCallback {

        @Override
        public void call(Session sess, SessionState state,
                Exception exception) {
            Utils.printLogInfo(TAG, "read callback call");
            
            if (exception != null) {
              Utils.printLogInfo(TAG, exception.toString());
            } else {
                Utils.printLogInfo(TAG, "session state: ", state);
                // Once the session opens with read access, the read callback removes itself so a
                // later state change does not request publish permissions a second time.
                if (sess != null && sess.isOpened()) {
                    Utils.printLogInfo(TAG, "requesting publish permissions...");
                    sess.removeCallback(fbReadCallback);
                    sess.addCallback(fbPublishCallback);
                    
                    Utils.printLogInfo(TAG, "token received: ", sess.getAccessToken() != null);
                    
                    // Uses the same request code and login behavior as the read request, so the
                    // result comes back through the same onActivityResult branch.
                    sess.requestNewPublishPermissions(new Session.NewPermissionsRequest(Splash.this,
                                                        Arrays.asList(Utils.FB_PUBLISH_PERMISSIONS)).
                                                            setRequestCode(64206).
                                                            setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK));
                } else {
                    Utils.printLogInfo(TAG, "session null: ", sess == null,
                            ", session opened: ", sess == null ? "false" : sess.isOpened());
                }
            }
            
        }
        
    }
    
    private class FbPublishCallback implements Session.StatusCallback {

        @Override
        public void call(Session sess, SessionState state,
                Exception exception) {
            
            Utils.printLogInfo(TAG, "publish callback call");
            
            if (exception != null) {
              Utils.printLogInfo(TAG, exception.toString());
            } else {
                Utils.printLogInfo(TAG, "session state: ", state);
                // Only OPENED_TOKEN_UPDATED is acted on, the state after the extra permissions are
                // granted; other states are only logged.
                if (state == SessionState.OPENED_TOKEN_UPDATED) {
                    
                    if (sess != null && sess.isOpened()) {
                        Utils.printLogInfo(TAG, "LOGGED IN!");
                        
                        Utils.printLogInfo(TAG, "token received: ", sess.getAccessToken() != null);
                        // The value passed as expiresIn is the absolute expiry time in
                        // milliseconds since the epoch, sent as a string.
                        long expiresIn = sess.getExpirationDate().getTime(); // the time in milisec when the session finishes
                        
                        // get the user details from fb and show the screen
                        Cursor c = DbProvider.contentResolver.query(DB.Accounts.URI, 
                                new String[] {"_id"} , "main = 1", null, null);
                        
                        startManagingCursor(c);
                        
                        if(c != null && c.moveToFirst()) {
                        
                            getFacebookAccount(sess.getAccessToken(), String.valueOf(expiresIn), false);
                        } else {
                            // this is the main account 
                            getFacebookAccount(sess.getAccessToken(), String.valueOf(expiresIn), true);
                        }
                        
                        // The cursor is only needed for the existence check, so it is released
                        // right after.
                        if (c != null && !c.isClosed()) {
                            stopManagingCursor(c);
                            c.close();
                        }
                        
                        // The token string has already been passed to getFacebookAccount, so
                        // clearing the session here does not affect the worker thread, and the
                        // next login starts clean.
                        sess.closeAndClearTokenInformation();
                        
                    } else {
                        Utils.printLogInfo(TAG, "session null: ", sess == null,
                                ", session opened: ", sess == null ? "false" : sess.isOpened());
                    }
                }
            }
            
        }
        
    }
}
