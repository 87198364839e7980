/*
 * Base for activities that need a current account before they finish setting up. onCreate sets up
 * the window, calls the subclass's onPrepareCheck, then looks for a current account. If
 * AccountManager already has one, onCheckFinished runs at once inside onCreate. Otherwise a loader
 * loads the account in the background and reports the outcome through onCheckFinished later.
 * Account-dependent work therefore belongs in onCheckFinished, which may run either synchronously
 * or from the loader callback.
 */
package com.veldalin.ui;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.WindowManager;

import com.veldalin.core.AccountManager;
import com.veldalin.ui.util.LoaderIds;
import com.veldalin.util.ApiLevel9;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.AsyncLoader;
import com.veldalin.util.ui.LoaderPayload;

/**
 * Baseactivity provides common routines for all activities:
 * window setup, metrics and a check for a current account.
 * Subclasses implement onPrepareCheck(Bundle) and
 * onCheckFinished(Bundle, boolean).
 *
 */

public abstract class BaseActivity extends FragmentActivity {

    public Metrics metrics;
    
    public SharedPreferences sharedPrefs;
    
    /**
     * Created with the activity, so it posts to the main thread; used to defer the success
     * callback until the loader manager has finished delivering.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Loaded before super.onCreate, so the field is already set for anything that
        // super.onCreate triggers.
        if (sharedPrefs == null) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        ApiLevel9.setStrictMode(true);
        Utils.enableDump(getApplicationContext());

        initActionBar();

        // Runs before metrics is assigned, so subclasses must not use metrics in onPrepareCheck.
        onPrepareCheck(savedInstanceState);
        metrics = Metrics.getInstance(this);

        //Check if we have accounts configured (loader 7: account check)
        if (AccountManager.getCurrentAccount() == null) {
            final LoaderManager lm = getSupportLoaderManager();
            final Loader loader = lm.getLoader(LoaderIds.ASYNC_CURRENT_ACCOUNT);
            // If a loader with this id already exists, for example one kept across recreation, it
            // is restarted so it runs again with the current savedInstanceState instead of handing
            // back an older result.
            if (loader == null) {
                lm.initLoader(LoaderIds.ASYNC_CURRENT_ACCOUNT, savedInstanceState, loaderCallback);
            } else {
                lm.restartLoader(LoaderIds.ASYNC_CURRENT_ACCOUNT, savedInstanceState, loaderCallback);
            }
        } else {
            onCheckFinished(savedInstanceState, true);
        }
    }

    private void initActionBar() {
    }

    public abstract void onPrepareCheck(final Bundle savedInstanceState);

    public abstract void onCheckFinished(final Bundle savedInstanceState, boolean hasAccounts);

    /**
     * A field initializer, so it is ready before onCreate passes it to the loader manager.
     */
    private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallback = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
            AsyncLoader<LoaderPayload> loader;

            switch (id) {
                case LoaderIds.ASYNC_CURRENT_ACCOUNT:
                    // Runs off the main thread. Status 0 means an account is present after loading
                    // and 1 means none. The original args bundle rides along as the payload data,
                    // so onCheckFinished receives the same savedInstanceState.
                    loader = new AsyncLoader<LoaderPayload>(BaseActivity.this) {
                        @Override
                        public LoaderPayload loadInBackground() {
                            //Load the current account if none is set
                            if (AccountManager.getCurrentAccount() == null) {
                                AccountManager.loadCurrentAccount(getApplicationContext());
                            }

                            if (AccountManager.getCurrentAccount() != null) {
                                return new LoaderPayload(0, args);
                            } else {
                                return new LoaderPayload(1, args);
                            }
                        }
                    };
                    break;
                default:
                    // Any other id gets no loader.
                    loader = null;
                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, final LoaderPayload payload) {

            final int id = loader.getId();

            switch (id) {
                case LoaderIds.ASYNC_CURRENT_ACCOUNT:
                    // Only a successful result is posted; the null-payload and no-account outcomes
                    // call onCheckFinished directly with hasAccounts false, and a null payload
                    // passes a null bundle.
                    if (payload == null) {
                        //Something went wrong, no accounts
                        onCheckFinished(null, false);
                    } else if (payload.getStatus() == 0) {
                        //post so the loader manager can finish before the callback runs
                        mHandler.post(new Runnable() {
                            public void run() {
                                onCheckFinished((Bundle) payload.getData(), true);
                            }
                        });
                    } else {
                        //No current account
                        onCheckFinished((Bundle) payload.getData(), false);
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderPayload> arg0) {
        }
    };
}
