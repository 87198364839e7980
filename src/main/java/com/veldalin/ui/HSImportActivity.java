/*
 * Creates a remote account from the email and password handed over by HSCreateActivity, then
 * uploads each locally stored Facebook, Facebook page and Twitter account into it and reports
 * which ones failed. The credentials sit in two fields, filled from the intent on a fresh start
 * and from saved state after recreation. initUI passes them in a bundle to a loader, so the
 * network work runs off the main thread. The loader returns a LoaderPayload whose status selects
 * between an error dialog and a results view that lists up to four failed accounts. A separate
 * button launches a fixed external package, or opens its store listing when it is not installed.
 */
package com.veldalin.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.MiscServiceManager;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.ui.util.LoaderIds;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.AsyncLoader;
import com.veldalin.util.ui.LoaderPayload;

import java.util.ArrayList;

import org.json.JSONObject;

public class HSImportActivity extends BaseActivity
{
    private static final String TAG = "MIGRATE/IMPORT";
    /**
     * These keys are shared with HSCreateActivity, which puts the values under these names.
     */
    public static final String EXTRA_EMAIL = "com.veldalin.hs_migrate.email";
    public static final String EXTRA_PASS = "com.veldalin.hs_migrate.word";
    
    /**
     * Set in onCreate from saved state or in onCheckFinished from the intent, read by initUI, and
     * written back in onSaveInstanceState.
     */
    String email = null;
    String pass = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On recreation the intent extras have already been blanked by initUI, so saved state is
        // the only source for the credentials.
        if(savedInstanceState !=null)
        {
            email = savedInstanceState.getString("email");
            pass = savedInstanceState.getString("pass");
        }
    }

    @Override
    public void onPrepareCheck(Bundle savedInstanceState)
    {
        setContentView(R.layout.hs_import);
    }

    @Override
    public void onCheckFinished(Bundle savedInstanceState, boolean found)
    {
        if(savedInstanceState==null)
        {
            Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
        }
        
        // The intent is read only on a fresh start; restores rely on the values recovered in
        // onCreate.
        if(savedInstanceState == null)
        {
            email = getIntent().getStringExtra(EXTRA_EMAIL);
            pass = getIntent().getStringExtra(EXTRA_PASS);
        }
        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The credentials are kept so that initUI can rebuild the loader bundle after recreation.
        outState.putString("email", email);
        outState.putString("pass", pass);
    }
    
    private void initUI()
    {
        Bundle b = new Bundle();
        b.putString("email", email);
        b.putString("pass", pass);
        // initLoader reattaches to an existing loader with this id, so a recreated activity gets
        // the same import rather than a second one; the bundle only matters when the loader is
        // first created.
        getSupportLoaderManager().initLoader(LoaderIds.ASYNC_HS_CREATE, b, asyncCallbacks);
        
        // clear the credentials from the intent once they have been handed to the loader
        getIntent().putExtra(EXTRA_EMAIL, "");
        getIntent().putExtra(EXTRA_PASS, "");
        
        View button = findViewById(R.id.btn_get);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If the fixed package is installed, its launch intent is started; if not, its
                // store listing is opened through a market: URI.
                String pName = "com.hootsuite.droid.full";
                PackageManager pm = getPackageManager();
                try
                {
                    PackageInfo pi = pm.getPackageInfo(pName, PackageManager.GET_META_DATA);
                    Utils.printLogInfo("TEST", pi.packageName);
                }
                catch(PackageManager.NameNotFoundException nnfe)
                {
                    Intent iMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pName));
                    startActivity(iMarket);
                    Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "HS.IMPORT_DOWNLOAD");
                    return;
                }
                
                Intent i = pm.getLaunchIntentForPackage(pName);
                startActivity(i);
                Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "HS.IMPORT_OPEN");
            }
        });
    }

    private LoaderManager.LoaderCallbacks<LoaderPayload> asyncCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>()
    {
        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, final Bundle data)
        {
            // Only ASYNC_HS_CREATE is handled; any other id returns null.
            AsyncLoader loader = null;
            switch (id)
            {
                case LoaderIds.ASYNC_HS_CREATE:
                    loader = new AsyncLoader<LoaderPayload>(HSImportActivity.this)
                    {
                        @Override
                        public LoaderPayload loadInBackground()
                        {
                            try
                            {
                                // Account creation must succeed before anything else. On a
                                // ConnectionException the method returns status 1 with an error
                                // message, and no local accounts are read.
                                MiscServiceManager.getInstance().createHSAccount(data.getString("email"), data.getString("pass"));
                            }
                            catch(ConnectionException e)
                            {
                                // Only status code 400 is parsed for a message: the body is read
                                // as JSON and error.message is shown, so {"error":{"message":"X"}}
                                // yields "X". Any other code, or a body that fails to parse, falls
                                // back to the generic connection string.
                                if(e.getStatusCode() != 400) return new LoaderPayload(1, null,
                                                                                      getString(R.string.hs_error_connection));
                                try
                                {
                                    JSONObject jObject = new JSONObject(e.getResponseBody());
                                    JSONObject jError = jObject.getJSONObject("error");
                                    return new LoaderPayload(1, null, jError.getString("message"));
                                }
                                catch(Exception ex)
                                {
                                    return new LoaderPayload(1, null,
                                                             getString(R.string.hs_error_connection));
                                }
                            }
                            
                            ArrayList<Account> accounts = new ArrayList<Account>();
                            // Every stored account row is read into an Account, with each column
                            // index looked up by name.
                            Cursor myCursor = DbProvider.contentResolver.query(DB.Accounts.URI, new String[] { "_id",
                                                                                                               "name",
                                                                                                               "password",
                                                                                                               "type",
                                                                                                               "token",
                                                                                                               "secret",
                                                                                                               "avatar_url" },
                                                                               null, null, null);
                            // An empty table skips the loop and leaves the list empty.
                            if(myCursor.moveToFirst())
                            do
                            {
                                Account account = new Account(myCursor.getString(myCursor.getColumnIndex("name")),
                                                              myCursor.getString(myCursor.getColumnIndex("password")));
                                
                                account.setId(myCursor.getString(myCursor.getColumnIndex("_id")));
                                account.setServiceType(myCursor.getInt(myCursor.getColumnIndex("type")));
                                account.setToken(myCursor.getString(myCursor.getColumnIndex("token")));
                                account.setSecret(myCursor.getString(myCursor.getColumnIndex("secret")));
                                account.setAvatar(myCursor.getString(myCursor.getColumnIndex("avatar_url")));
                                
                                accounts.add(account);
                            }
                            while(myCursor.moveToNext());
                            myCursor.close();
                            
                            // accounts that could not be imported
                            ArrayList<Account> fAccounts = new ArrayList<Account>();
                            // Only service types 4, 5 and 0 are sent, as FACEBOOK, FACEBOOKPAGE
                            // and TWITTER. Other types are skipped and not counted as failures.
                            // Types 4 and 5 send the literal "veldalin" as the token and the stored
                            // token as the secret. Type 0 sends token and secret as stored.
                            for(Account crtAccount : accounts)
                            {
                                String type = null;
                                String sId = null;
                                String tName = null;
                                String crtToken = null;
                                String crtSecret = null;
                                String avatar = null;
                                
                                switch(crtAccount.getServiceType())
                                {
                                    case DB.Accounts.TYPE_FACEBOOK:
                                        type = "FACEBOOK";
                                        // Every supported type derives the remote service id from
                                        // the local account id through AccountManager.
                                        sId = AccountManager.getServiceId(crtAccount.getId());
                                        tName = crtAccount.getName();
                                        crtToken = "veldalin";
                                        crtSecret = crtAccount.getToken();
                                        avatar = crtAccount.getAvatar();
                                        break;
                                    case DB.Accounts.TYPE_FACEBOOK_PAGE:
                                        type = "FACEBOOKPAGE";
                                        sId = AccountManager.getServiceId(crtAccount.getId());
                                        tName = crtAccount.getName();
                                        crtToken = "veldalin";
                                        crtSecret = crtAccount.getToken();
                                        avatar = crtAccount.getAvatar();
                                        break;
                                    case DB.Accounts.TYPE_TWITTER:
                                        type = "TWITTER";
                                        sId = AccountManager.getServiceId(crtAccount.getId());
                                        tName = crtAccount.getName();
                                        crtToken = crtAccount.getToken();
                                        crtSecret = crtAccount.getSecret();
                                        avatar = crtAccount.getAvatar();
                                        break;
                                }

                                if(type != null)
                                {
                                    try
                                    {
                                        // Each account is sent separately with the same email and
                                        // password, so one failure does not stop the rest. A
                                        // ConnectionException only adds that account to the failed
                                        // list; other exception types are not caught here.
                                        MiscServiceManager.getInstance().importHSNetworks(data.getString("email"), data.getString("pass"),
                                                                                          type, sId, tName, crtToken, crtSecret, avatar);
                                    }
                                    catch(ConnectionException e)
                                    {
                                        fAccounts.add(crtAccount);
                                    }
                                }
                            }
                            
                            // Status 0 carries the failed list as data; an empty list means every
                            // supported account was imported.
                            return new LoaderPayload(0, fAccounts);
                        }
                    };
                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, final LoaderPayload payload)
        {
            switch (loader.getId())
            {
                case LoaderIds.ASYNC_HS_CREATE:
                    // A non-zero status can only come from the creation step.
                    if(payload.getStatus() != 0)
                    {
                        // The dialog is posted to the main-thread looper rather than shown
                        // directly, deferring the fragment transaction until after onLoadFinished
                        // returns, since such transactions are refused while it runs.
                        Handler mHandler = new Handler();
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Bundle b = new Bundle();
                                b.putString(InfoDialogFragment.MESSAGE, payload.getErrorMessage());
                                DialogFragment idf = new InfoDialogFragment();
                                idf.setArguments(b);
                                idf.show(getSupportFragmentManager(), "dialog_info");
                            }
                        });
                        
                        // Two events are recorded: a generic error click, and the message itself
                        // when one exists.
                        Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "HS.IMPORT_ERROR");
                        if(payload.getErrorMessage() != null) Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.IMPORT_ERROR, payload.getErrorMessage());
                        
                        // Returning here leaves the progress, text and button views as they were.
                        return;
                    }
                    
                    Utils.printLogInfo(TAG, "done!");

                    // The only path that returns status 0 stores an ArrayList<Account> as the
                    // data.
                    ArrayList<Account> fAccounts = (ArrayList<Account>)payload.getData();
                    // Success means no supported account failed; unsupported types never enter the
                    // list, so they do not affect the result.
                    boolean isSuccess = fAccounts.size() == 0;
                    
                    TextView tvImport = (TextView)findViewById(R.id.txt_import);
                    tvImport.setTextColor(isSuccess ?  0xFF242424 : 0xFFCC0000);
                    tvImport.setText(isSuccess ? R.string.hs_imported : R.string.hs_import_failed);
                    tvImport.setVisibility(View.VISIBLE);
                    
                    findViewById(R.id.progress).setVisibility(View.GONE);
                    findViewById(R.id.btn_get).setVisibility(View.VISIBLE);
                    
                    ViewGroup vFailed = (ViewGroup)findViewById(R.id.failed);
                    vFailed.setVisibility(isSuccess ? View.GONE : View.VISIBLE);

                    if(isSuccess)
                    {
                        Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "HS.IMPORT_SUCCESS");
                        return;
                    }
                    
                    Account account;
                    // At most four failed accounts get a row. Children 0 to 3 of the failed
                    // container are those rows, and child 4 is the overflow counter; for example,
                    // 6 failures show 4 rows and "+2".
                    int maxAccounts = fAccounts.size()<4 ? fAccounts.size() : 4;
                    for(int i = 0; i < maxAccounts; i++)
                    {
                        account = fAccounts.get(i);
                        ViewGroup v = (ViewGroup)vFailed.getChildAt(i);
                        v.setVisibility(View.VISIBLE);
                        
                        int serviceType = account.getServiceType();
                        String avatarUrl = account.getAvatar();
                        if(serviceType == DB.Accounts.TYPE_FACEBOOK
                                || serviceType == DB.Accounts.TYPE_FACEBOOK_PAGE)
                        {
                            // For both Facebook types, the avatar URL is rebuilt from the account
                            // id with its first two characters dropped, replacing the stored
                            // avatar URL.
                            avatarUrl = "https://graph.facebook.com/" +  account.getId().substring(2) + "/picture";
                        }
                        
                        ImageView iView = (ImageView)v.getChildAt(0);
                        // Facebook pages are passed to the downloader as the plain Facebook type.
                        ImageDownloader.getInstance(). getPicture(iView, avatarUrl, 48, 48, getResources().getDisplayMetrics().density,
                                                                  "/Android/data/com.veldalin/cache/avatars/", R.drawable.john_doe_small, 
                                                                  serviceType == DB.Accounts.TYPE_FACEBOOK_PAGE
                                                                          ? DB.Accounts.TYPE_FACEBOOK : serviceType);
                        
                        ImageView vService = (ImageView)v.getChildAt(1);
                        switch(serviceType)
                        {
                            case DB.Accounts.TYPE_FACEBOOK:
                            case DB.Accounts.TYPE_FACEBOOK_PAGE:
                                vService.setImageResource(R.drawable.ic_service_facebook_small);
                                break;
                            case DB.Accounts.TYPE_TWITTER:
                                vService.setImageResource(R.drawable.ic_service_twitter_small);
                                break;
                        }
                        
                        // The counter is filled only on the fourth row, and only when more
                        // accounts failed than there are rows.
                        if(i == 3 && fAccounts.size()>4)
                        {
                            TextView tvMore = (TextView)vFailed.getChildAt(4);
                            tvMore.setText("+" + (fAccounts.size()-4));
                            tvMore.setVisibility(View.VISIBLE);
                        }
                    }

                    // The failure event carries the total failed count, including accounts beyond
                    // the four shown.
                    Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "HS.IMPORT_FAIL", fAccounts.size());
                    break;
            }
        }

        // Nothing from the payload is retained, so there is nothing to release on reset.
        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader)
        {}
    };
    
    /**
     * Shows the error message from the creation step. Retry finishes the hosting activity. Cancel
     * starts Space with FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above Space when it
     * is already in the task.
     */
    public static class InfoDialogFragment extends DialogFragment
    {
        static final String MESSAGE = "message";
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The message comes from the fragment arguments set in onLoadFinished, so it is still
            // available when the dialog is recreated.
            Bundle args = getArguments();
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

            dialog.setMessage(args.getString(MESSAGE));
            dialog.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    getActivity().finish();
                }
            });

            dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent iSpace = new Intent(getActivity(), Space.class);
                    iSpace.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(iSpace);
                }
            });

            return dialog.create();
        }
    }
}
