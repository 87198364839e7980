/*
 * Shows one user's profile for an account. The my_profile layout is used when that user is the
 * account itself, and the profile layout otherwise. onCreate resolves the account and a user id or
 * screen name from the intent, reads the cached row from the local users table into myCursor,
 * draws it with initUI, then starts background work. GetProfileTask and GetUserStateTask ask
 * TwitterServiceManager for fresh details and friendship state, then re-read the row and redraw;
 * the block, follow, spam, list and avatar-upload tasks work the same way. The isLoading and
 * isLoaded flags and the task fields are shared with those tasks, and Holder carries running tasks
 * across configuration changes.
 */
package com.veldalin.ui.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.R;
import com.veldalin.common.LoadingTask;
import com.veldalin.core.AccountManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.PictureView;
import com.veldalin.ui.Space;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.AltCursorAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * An Activity that can run standalone with its own title bar, or inside a parent activity, where
 * it borrows the parent's loading and refresh views. Each background task is a LoadingTask that
 * reaches the activity through a reference it can drop and regain, so a result lands on whichever
 * instance is current, or on none.
 */
public class Profile extends Activity {

    /**
     * Both tags name this screen for Metrics. MY_TAG is reported when the profile belongs to the
     * account and TAG otherwise. TAG also labels this class's log lines.
     */
    private static final String TAG = "TWITTER/PROFILE";
    private static final String MY_TAG = "TWITTER/MY_PROFILE";

    /**
     * Written into the saved state in place of a null intent action. When onCreate later finds
     * this action, it redraws from the cache and does not start a fetch.
     */
    public static final String ACTION_SAVED_INSTANCE = "ui.twitter.timeline.saved_instance";

    public static final String ACTION_GET_UPDATES = "ui.twitter.profile.get_updates";

    // Profile types
    private static final int MY_PROFILE = 0;
    private static final int USER_PROFILE = 1;

    // Used for saved instance
    private static final String BUNDLE_KEY_IS_LOADING = "ui.twitter.profile.isLoading";
    /**
     * Keys for the two loading flags and the intent action. onSaveInstanceState writes them and
     * the top of onCreate reads them back.
     */
    private static final String BUNDLE_KEY_IS_LOADED = "ui.twitter.profile.isLoaded";
    private static final String BUNDLE_KEY_ACTION = "ui.twitter.profile.action";

    // Intent Extras
    public static final String EXTRAS_ACCOUNT_ID = "ui.twitter.profile.account.id";
    /**
     * A launch must carry a positive user id, a non-empty screen name, or both; otherwise onCreate
     * finishes at once. The account extra is optional and falls back to the current account.
     */
    public static final String EXTRAS_USER_ID = "ui.twitter.profile.user_id";
    public static final String EXTRAS_USER_SCREEN_NAME = "ui.twitter.profile.user_screen_name";

    // Dialogs
    private static final int DIALOG_CONNECTION_ERROR = 0;
    /**
     * Dialog ids used with showDialog and showError. They must stay zero or above, because
     * showError treats a negative id (callers pass -1) as a request for a toast instead of a
     * dialog.
     */
    private static final int DIALOG_USER_NOT_FOUND = 1;
    private static final int DIALOG_SQLITE_ERROR = 2;
    private static final int DIALOG_FORBIDDEN = 3;
    private static final int DIALOG_UPDATE_PROGRESS = 4;
    private static final int DIALOG_LISTS = 5;
    private static final int DIALOG_NO_LISTS = 6;

    // Activity Results
    private static final int REQUEST_CODE_GALLERY = 0;
    /**
     * Request codes checked in onActivityResult. A gallery pick and a crop both leave the image in
     * the temp file and are handled alike. A camera shot first goes through a crop step.
     */
    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_CROP_FROM_CAMERA = 2;

    // Cropping image parameters
    private static final boolean SCALE = true;
    /**
     * Extras sent to the crop activity by buildCropImageIntent: a square 1:1 crop scaled to 500 by
     * 500 pixels. FACE_DETECTION is sent negated as noFaceDetection, so true here sends false.
     */
    private static final boolean FACE_DETECTION = true;
    private static final int ASPECT_X = 1;
    private static final int ASPECT_Y = 1;
    private static final int OUTPUT_X = 500;
    private static final int OUTPUT_Y = 500;
    /**
     * The enum name of the JPEG format. It is used as the crop outputFormat extra, as the type
     * passed to updateProfileImage, and as the extension of TEMP_PHOTO_FILE.
     */
    private static final String OUTPUT_FORMAT = Bitmap.CompressFormat.JPEG.toString();
    private static final String TEMP_PHOTO_FILE = "avatar." + OUTPUT_FORMAT;
    private static final String WORDPRESS = "wordpress.com";

    /**
     * Account id passed to every service call and used as the account_id filter on each users and
     * lists query in this class.
     */
    private String accountId;
    /**
     * Message for the DIALOG_CONNECTION_ERROR dialog. showError sets it just before the dialog is
     * rebuilt, and onCreateDialog and onPause clear it afterwards.
     */
    private String errorMsg = "";

    /**
     * Chosen in onCreate, then overwritten in restoreLastKnownConfig by the value a previous
     * instance retained. It decides which layout's views initUI and the options menu touch.
     */
    private int profileType = USER_PROFILE;

    /**
     * Profile user's id, or -1 when the intent gave only a screen name. Once a row is found it is
     * filled from the row's my_user_id column, and from then on fetches and lookups go by id.
     */
    private long myId;
    /**
     * Current users-table row for this profile. Code that reads it first moves it to the first
     * row, and the tasks replace or requery it after each successful service call.
     */
    private Cursor myCursor;
    private String myScreenName;
    /**
     * isLoading is set while a fetch or action task runs, and blockUser, followUser and both
     * addToList methods refuse to start while it is set. isLoaded marks that the row's data is
     * current: details for the own profile, friendship state for other users. For other users the
     * action buttons and most menu items stay disabled until then.
     */
    private boolean isLoading = false;
    private boolean isLoaded = false;
    /**
     * Set between onPause and onResume. While paused, initUI and the action tasks leave the
     * spinner alone, and onResume sets it from isLoading instead.
     */
    private boolean isPaused = false;
    private Animation aniRotate;

    /**
     * Spinner and refresh icon, taken from this layout or from the parent's when embedded. Either
     * may be null, and both are cleared in onDestroy, so showLoading and hideLoading check for
     * null.
     */
    private View loadingBar;
    private View icRefresh;

    /**
     * Task fields are set while their task runs and cleared by the task when it finishes. Most
     * starter methods refuse a second run while the field is set, and all of them travel to the
     * next instance through Holder.
     */
    private GetProfileTask taskGetProfile;
    private GetUserStateTask taskGetUserState;
    private UploadImageTask taskUploadImage;
    private LoadingTask<Long, Void, Void> taskReportSpam;

    private FollowTask taskFollow;
    private BlockTask taskBlock;
    private AddToListTask taskAddToList;
    private AddToListIdTask taskAddToListId;

    /**
     * Upload progress dialog. onCreateDialog creates it, and it is dismissed when the upload ends
     * or when the activity is about to be recreated.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        // Requests a 32-bit window format with dithering before any content is drawn.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        Utils.enableDump(getApplicationContext());
        Intent intent = getIntent();
        boolean wasLoading = false;
        String myAction = intent.getAction();

        // On recreation isLoaded comes back as saved. The saved isLoading is used only by the
        // wasLoading check further down.
        if (instanceState != null) { // Set the stored activity variable
            if (instanceState.containsKey(BUNDLE_KEY_IS_LOADING)) {
                wasLoading = instanceState.getBoolean(BUNDLE_KEY_IS_LOADING);
            }
            if (instanceState.containsKey(BUNDLE_KEY_IS_LOADED)) {
                isLoaded = instanceState.getBoolean(BUNDLE_KEY_IS_LOADED);
            }
            if (instanceState.containsKey(BUNDLE_KEY_ACTION)) {
                // The saved action is written back into the intent, so the next
                // onSaveInstanceState and the next recreation read it. myAction was read above,
                // before this line.
                intent.setAction(instanceState.getString(BUNDLE_KEY_ACTION));
            }
        }

        // The current account is loaded on demand, since the fallbacks and the own-profile check
        // below read it.
        if (AccountManager.getCurrentAccount() == null) {
            AccountManager.loadCurrentAccount(getApplicationContext());
        }

        if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
            accountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
        } else {
            accountId = AccountManager.getCurrentAccountId();
        }

        // -1 marks a missing id; the checks below treat any value of zero or below as missing.
        if (intent.hasExtra(EXTRAS_USER_ID)) {
            myId = intent.getLongExtra(EXTRAS_USER_ID, -1);
        } else {
            myId = -1;
        }

        if (intent.hasExtra(EXTRAS_USER_SCREEN_NAME)) {
            myScreenName = intent.getStringExtra(EXTRAS_USER_SCREEN_NAME);
        } else {
            myScreenName = null;
        }

        // With neither a usable id nor a name there is nothing to look up, so the activity closes
        // before a layout is set.
        if (myId <= 0 && TextUtils.isEmpty(myScreenName)) {
            finish();
            return;
        }

        // && binds tighter than ||. The profile is the account's own when the id equals the
        // account's user id, or when a non-empty name matches the account name ignoring case. For
        // example, the name "AbC" with account name "abc" gives MY_PROFILE even without an id.
        if (AccountManager.getTwitterID(accountId) == myId || !TextUtils.isEmpty(myScreenName)
        		&& AccountManager.getAccount(accountId).getName().equalsIgnoreCase(myScreenName)) {
            profileType = MY_PROFILE;
            setContentView(R.layout.my_profile);
        } else {
            profileType = USER_PROFILE;
            setContentView(R.layout.profile);
        }

        // Runs after setContentView because it looks up title bar views in the chosen layout.
        initActionBar();

        if (myCursor != null) {
            stopManagingCursor(myCursor);
        }

        try {
            // Without an id the row is looked up by screen name, compared exactly but ignoring
            // ASCII case.
            if (myId <= 0) {
                myCursor = DbProvider.contentResolver.query(DB.Twitter.Users.URI,
                        null, "screen_name = ? COLLATE NOCASE AND account_id = ?",
                        new String[] { myScreenName, accountId }, null);
            } else {
                myCursor = DbProvider.contentResolver.query(ContentUris
                        .withAppendedId(DB.Twitter.Users.URI, myId), null,
                        "account_id = ?", new String[] { accountId }, null);
            }

            // A managed cursor is deactivated when the activity stops, requeried when it restarts
            // and closed with the activity, so it is not closed here.
            startManagingCursor(myCursor);
        } catch (SQLiteException sqlEx) {
            // The dialog's OK button finishes the activity, and onCreate returns without drawing
            // anything.
            showError(DIALOG_SQLITE_ERROR, null);
            return;
        }

        // Counted only on the first creation, so rotation and other recreations do not log the
        // view again.
        if (instanceState == null) {
            Metrics.getInstance(getApplicationContext()).trackActivityView(profileType == MY_PROFILE ? MY_TAG : TAG);
        }

        // A cached row exists, so whichever of id and name is missing is taken from it. When no id
        // was given, the name from the intent is kept as typed.
        if (myCursor.moveToFirst()) {
            if (myId <= 0) {
                myId = myCursor.getLong(myCursor.getColumnIndex("my_user_id"));
            } else if (myScreenName == null) {
                myScreenName = myCursor.getString(myCursor.getColumnIndex("screen_name"));
            }

            // A saved-instance action marks a recreation, so nothing is fetched again. isLoading
            // is still false at this point, so a load that was in progress when the state was
            // saved counts as loaded. Retained tasks are reattached afterwards by
            // restoreLastKnownConfig, which marks a retained profile fetch as not loaded again.
            if (myAction != null && myAction.equals(ACTION_SAVED_INSTANCE)) {
                if (wasLoading && !isLoading) {
                    isLoaded = true;
                }
                initUI(true);
            } else {
                // A fresh launch draws the cached row at once and then refreshes it. The own
                // profile refetches its details, while another user's profile only refetches the
                // friendship state, which getUserState skips once isLoaded is set.
                initUI(true);
                if (profileType == MY_PROFILE) {
                    getProfile();
                } else {
                    getUserState();
                }
            }
        } else {
            // No cached row. For the own profile, a launch that carried only an id still gets a
            // name to show, taken from the account.
            if (myScreenName == null && myId == AccountManager.getTwitterID(accountId)) {
                myScreenName = AccountManager.getAccount(accountId).getName();
            }

            if (myAction != null && myAction.equals(ACTION_SAVED_INSTANCE)) {
                if (wasLoading && !isLoading) {
                    isLoaded = true;
                }
                initUI(false);
            } else {
                // Placeholders are shown and the full details are fetched. For another user,
                // GetProfileTask then chains on to the friendship fetch.
                initUI(false);
                getProfile();
            }
        }

        // Runs last, so a task retained from the previous instance sets the spinner and isLoaded
        // after the steps above.
        restoreLastKnownConfig();
    }

    /**
     * Wires the title bar handlers only when standalone. Inside a parent, the own title bar is
     * hidden and only the parent's spinner and refresh views are kept; no listeners are set on
     * them here.
     */
    private void initActionBar() {
        aniRotate = Utils.createAniRotate();
        if (getParent() == null) {
            findViewById(R.id.titlebar_logo).setOnClickListener(
                    new View.OnClickListener() {

                        public void onClick(View v) {
                            Intent iHome = new Intent(Profile.this, Space.class);
                            // CLEAR_TOP brings back an existing Space in this task and closes the
                            // activities above it, instead of stacking a new one.
                            iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(iHome);
                        }
                    });
            loadingBar = findViewById(R.id.titlebar_loading);
            icRefresh = findViewById(R.id.titlebar_refresh);
            icRefresh.setOnClickListener(new View.OnClickListener() {

                // The view is refilled from the cached row, if there is one, then a fresh fetch
                // starts. getProfile ignores the click while a fetch is already running.
                public void onClick(View v) {
                	if (myCursor.moveToFirst()) {
                		initUI(true);
                	}
                    getProfile();
                }
            });
            findViewById(R.id.titlebar_compose).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Composer.clearAccountSelectorArrays();
                    Intent iComposer = new Intent(Profile.this.getApplication(),
                            Composer.class);
                    iComposer.putExtra("com.veldalin.ui.account_id", accountId);
                    startActivity(iComposer);
                }
            });
            findViewById(R.id.titlebar_search).setOnClickListener(
                    new View.OnClickListener() {

                        public void onClick(View v) {
                            Intent iSearch = new Intent(Profile.this
                                    .getApplication(), SearchSpace.class);
                            iSearch.putExtra("ui.twitter.searchspace.type", SearchSpace.TAB_USERS);
                            iSearch.putExtra("ui.twitter.searchspace.account.id",
                                    accountId);
                            startActivity(iSearch);
                        }
                    });
            TextView titleText = (TextView) findViewById(R.id.titlebar_spring);
            titleText.setText(R.string.profile_title);
        } else {
        	findViewById(R.id.profile_titlebar).setVisibility(View.GONE);
            loadingBar = getParent().findViewById(
                    R.id.titlebar_loading);
            icRefresh = getParent().findViewById(R.id.titlebar_refresh);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The managed cursor may have been requeried while the activity was stopped, so it is
        // moved back to its first row before anything reads it. The description font size is then
        // applied again from settings.
        if (myCursor != null && !myCursor.isClosed()) {
            myCursor.moveToFirst();
        }
        setDescriptionFontSize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initUI and the tasks skip spinner updates while paused, so the spinner is brought in
        // line with isLoading here.
        if (isLoading) {
            showLoading();
        } else {
            hideLoading();
        }
        isPaused = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the two flags and the action are saved. The row is read again from the database,
        // and running tasks travel separately through onRetainNonConfigurationInstance.
        outState.putBoolean(BUNDLE_KEY_IS_LOADING, isLoading);
        outState.putBoolean(BUNDLE_KEY_IS_LOADED, isLoaded);
        String myAction = getIntent().getAction();

        // A null action becomes ACTION_SAVED_INSTANCE so the recreated activity skips the fetch.
        // An action the launch carried is saved unchanged.
        if (myAction == null) {
            outState.putString(BUNDLE_KEY_ACTION, ACTION_SAVED_INSTANCE);
        } else {
            outState.putString(BUNDLE_KEY_ACTION, myAction);
        }

        Utils.printLogInfo(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        isPaused = true;
        // A pending error message is dropped when the activity leaves the foreground, so a later
        // dialog does not show an old one.
        errorMsg = "";
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Views are released and every task is detached, so a task that finishes later finds no
        // activity and does nothing. After a configuration change the new instance reattaches
        // them.
        icRefresh = null;
        loadingBar = null;
        if (taskGetProfile != null) {
            taskGetProfile.detachContext();
        }
        if (taskGetUserState != null) {
            taskGetUserState.detachContext();
        }
        if (taskUploadImage != null) {
            taskUploadImage.detachContext();
        }
        if (taskReportSpam != null) {
        	taskReportSpam.detachContext();
        }
        if (taskFollow != null) {
            taskFollow.detachContext();
        }
        if (taskBlock != null) {
            taskBlock.detachContext();
        }
        if (taskAddToList != null) {
        	taskAddToList.detachContext();
        }
        if (taskAddToListId != null) {
        	taskAddToListId.detachContext();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The progress dialog belongs to this window and is closed before the window goes.
        // restoreLastKnownConfig shows it again in the new instance if the upload is still
        // retained.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // Hands every task field, running or null, and the profile type to the next instance.
        Holder saved = new Holder();
        saved.taskGetProfile = taskGetProfile;
        saved.taskGetUserState = taskGetUserState;
        saved.taskUploadImage = taskUploadImage;
        saved.taskBlock = taskBlock;
        saved.taskFollow = taskFollow;
        saved.taskAddToList = taskAddToList;
        saved.taskAddToListId = taskAddToListId;
        saved.taskReportSpam = taskReportSpam;
        saved.profileType = profileType;
        return saved;
    }

    @Override
    public boolean onSearchRequested() {
        // && binds tighter than ||. Search opens when nothing is loading, or, during a load, when
        // a cached row is available. Returning false otherwise leaves the search request
        // unhandled.
        if (!isLoading || myCursor != null && !myCursor.isClosed() && myCursor.moveToFirst()) {
            Intent iSearch = new Intent(getApplication(), SearchSpace.class);
            iSearch.putExtra("ui.twitter.searchspace.type", SearchSpace.TAB_USERS);
            iSearch.putExtra("ui.twitter.searchspace.account.id", accountId);
            startActivity(iSearch);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_profile, menu);

        // On the own profile, reply, DM, block, follow and add-to-list are hidden, not just
        // disabled. onPrepareOptionsMenu touches them only for other users.
        if (profileType == MY_PROFILE) {
            menu.findItem(R.id.opt_reply).setVisible(false);
            menu.findItem(R.id.opt_dm).setVisible(false);
            menu.findItem(R.id.opt_block).setVisible(false);
            menu.findItem(R.id.opt_follow).setVisible(false);
            menu.findItem(R.id.opt_add_to_list).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens. Until the relationship is loaded and a row is readable,
        // the link and map items are disabled, and for other users the relationship items are too.
        // The moveToFirst call also positions the cursor for the reads below.
        if (!isLoaded || myCursor == null || myCursor.isClosed() || !myCursor.moveToFirst()) {
            menu.findItem(R.id.opt_url).setEnabled(false);
            menu.findItem(R.id.opt_map).setEnabled(false);

            if (profileType != MY_PROFILE) {
                menu.findItem(R.id.opt_reply).setEnabled(false);
                menu.findItem(R.id.opt_dm).setEnabled(false);
                menu.findItem(R.id.opt_block).setEnabled(false);
                menu.findItem(R.id.opt_follow).setEnabled(false);
                menu.findItem(R.id.opt_add_to_list).setEnabled(false);
            }
        } else {
            String url = myCursor.getString(myCursor.getColumnIndex("profile_url"));
            String location = myCursor.getString(myCursor.getColumnIndex("profile_location"));

            // A value made only of spaces counts as empty. For example, "  " disables the item,
            // while " x " enables it.
            menu.findItem(R.id.opt_url).setEnabled(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(url.trim()));
            menu.findItem(R.id.opt_map).setEnabled(!TextUtils.isEmpty(location) && !TextUtils.isEmpty(location.trim()));

            if (profileType == USER_PROFILE) {
                // Flags are stored as integers, and any positive value counts as set.
                boolean isBlocked = myCursor.getInt(myCursor.getColumnIndex("is_blocked")) > 0 ? true
                        : false;
                boolean isFollower = myCursor.getInt(myCursor.getColumnIndex("is_follower")) > 0 ? true
	                        : false;
                boolean isFriend = myCursor.getInt(myCursor.getColumnIndex("is_friend")) > 0 ? true
                        : false;

                // Reply is disabled while the user is blocked, and DM needs the user to follow the
                // account. The block and follow titles switch to unblock and unfollow when those
                // states are already set.
                menu.findItem(R.id.opt_reply).setEnabled(!isBlocked);
                menu.findItem(R.id.opt_dm).setEnabled(isFollower);
                menu.findItem(R.id.opt_block).setEnabled(true);
                menu.findItem(R.id.opt_block).setTitle(
                        getString(isBlocked ? R.string.profile_unblock
                        		: R.string.profile_block));
                menu.findItem(R.id.opt_follow).setEnabled(true);
                menu.findItem(R.id.opt_follow).setTitle(
                		getString(isFriend ? R.string.profile_unfollow
                        		: R.string.profile_follow));
                menu.findItem(R.id.opt_add_to_list).setEnabled(true);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.opt_map:
                // The location text goes after geo:0,0?q= as it stands, so Paris gives
                // geo:0,0?q=Paris for a map app to search. onPrepareOptionsMenu enables this item
                // only for a non-blank location once the profile is loaded.
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
                        .parse("geo:0,0?q="
                                + myCursor.getString(myCursor
                                .getColumnIndex("profile_location")))));
                break;

            case R.id.opt_url:
                // Opens the profile link in a browser. The application id extra lets the browser
                // reuse one window for this app's links.
                Uri uri = Uri.parse(myCursor.getString(myCursor
                        .getColumnIndex("profile_url")));
                Intent iBrowser = new Intent(android.content.Intent.ACTION_VIEW, uri);
                iBrowser.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                startActivity(iBrowser);
                break;

            case R.id.opt_reply:
                Composer.clearAccountSelectorArrays();
                Intent intent = new Intent(Profile.this, Composer.class);
                intent.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_REPLY);
                // The composer gets the recipient as @ followed by the screen name from the row,
                // e.g. @abc, along with the account to send from.
                intent.putExtra("com.veldalin.ui.composer.to", "@"
                        + myCursor.getString(myCursor.getColumnIndex("screen_name")));
                intent.putExtra("com.veldalin.ui.account_id", accountId);
                startActivity(intent);
                break;

            case R.id.opt_dm:
                Composer.clearAccountSelectorArrays();
                Intent iDirect = new Intent(Profile.this, Composer.class);
                iDirect.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
                iDirect.putExtra("com.veldalin.ui.composer.to", "@"
                        + myCursor.getString(myCursor.getColumnIndex("screen_name")));
                iDirect.putExtra("com.veldalin.ui.account_id", accountId);
                startActivity(iDirect);
                break;

            case R.id.opt_block:
                blockClick();
                break;

            case R.id.opt_follow:
                followUser();
                break;

            case R.id.opt_add_to_list:
                addToList();
                break;
        }

        // Every selection is reported as handled, including ids not listed above.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;

        // The activity caches dialogs built here by id, so showError removes a cached one first to
        // get the new message in. The progress dialog can be cancelled by the user; that only
        // closes it, and the upload keeps running.
        if (id == DIALOG_UPDATE_PROGRESS) {
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.upload_profile_picture_progress));
            progress.setCancelable(true);
            d = progress;
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            switch (id) {
                case DIALOG_CONNECTION_ERROR:
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setTitle(R.string.error_title);
                    dialog.setMessage(errorMsg);
                    dialog.setPositiveButton(R.string.button_ok,
                            new DialogInterface
                            .OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // On OK the screen is left only when there is no row to show:
                                    // inside Space the first tab is selected, otherwise the
                                    // activity finishes. With a cached row the user stays on the
                                    // profile drawn from it.
                                    if (myCursor == null || myCursor.isClosed() 
                                    		|| !myCursor.moveToFirst()) {
                                    	if (getParent() instanceof Space) {
                                            ((Space) getParent()).getTabHost().setCurrentTab(0);
                                    	} else {
                                    		finish();
                                    	}
                                    }
                                }
                            });
                    // The message is already copied into the builder, so the field can be cleared.
                    errorMsg = "";
                    d = dialog.create();
                    break;

                case DIALOG_USER_NOT_FOUND:
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setTitle(R.string.profile_not_found_title);
                    dialog.setMessage(R.string.profile_not_found_message);
                    dialog.setPositiveButton(R.string.button_ok,
                            new DialogInterface
                            .OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    finish();
                                }
                            });
                    d = dialog.create();
                    break;

                case DIALOG_SQLITE_ERROR:
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setTitle(R.string.error_title);
                    dialog.setMessage(R.string.error_sqlite);
                    dialog.setPositiveButton(R.string.button_ok,
                            new DialogInterface
                            .OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    finish();
                                }
                            });
                    errorMsg = "";
                    d = dialog.create();
                    break;

                case DIALOG_FORBIDDEN:
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setTitle(R.string.profile_follow_na_title);
                    dialog.setMessage(R.string.profile_follow_na_message);
                    // A null listener just closes the dialog.
                    dialog.setPositiveButton(R.string.button_ok, null);
                    d = dialog.create();
                    break;

                case DIALOG_LISTS:
                    String[] proj = new String[] { "_id", "list_id",
                    		"list_full_name", "list_description",
                            "list_mode", "is_followed", "list_type",
                            "creator_id", "avatar_url" };
                    // Reads the account's own lists in _id order from the local table that
                    // AddToListTask has just refreshed.
                    Cursor c = DbProvider.contentResolver.query(DB.Twitter.Lists.URI, proj,
                            "account_id = ? AND owner_id = ?",
                            new String[] { accountId, String.valueOf(AccountManager
                            .getTwitterID(accountId)) }, "lists._id ASC");
                    if (c != null && c.moveToFirst()) {
                        startManagingCursor(c);

                        // Copies each row's list_id into an array indexed like the rows, so the
                        // index the dialog reports on a click maps to a list. For example, a click
                        // on the second entry adds the user to listId[1].
                        int cCount = c.getCount();
                        final long[] listId = new long[cCount];
                        for (int i = 0; i < cCount; i++) {
                            listId[i] = c.getLong(c.getColumnIndex("list_id"));
                            c.moveToNext();
                        }

                        AltCursorAdapter adapter = new AltCursorAdapter(this,
                                new int[] { R.layout.simple_list_item_themed }, c,
                                new String[] { "list_full_name" },
                                new int[] { R.id.text1 });
                        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                addToList(listId[which]);
                            }
                        };
                        dialog.setInverseBackgroundForced(true);
                        dialog.setAdapter(adapter, click);
                        dialog.setTitle(R.string.profile_lists);
                        d = dialog.create();
                    } else {
                        d = null;
                    }
                    break;

                case DIALOG_NO_LISTS:
                    dialog.setTitle(R.string.profile_lists);
                    dialog.setMessage(R.string.no_lists);
                    d = dialog.create();
                    break;

                default:
                    d = null;
            }
        }

        return d;
    }

    /**
     * With isStored false it draws placeholders: loading text and hidden sections until data
     * arrives. With isStored true it draws every field from myCursor, which the caller must have
     * positioned on the row, and wires the buttons to that user's timelines, lists and actions.
     * Both paths end by hiding the spinner unless paused.
     */
    private void initUI(boolean isStored) {
        if (!isStored) {
            TextView nameText = (TextView) findViewById(R.id.profile_name);
            nameText.setText(R.string.loading);
            findViewById(R.id.profile_description).setVisibility(View.INVISIBLE);
            findViewById(R.id.tweet_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.fav_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.following_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.followers_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.lists_layout).setVisibility(View.INVISIBLE);

            if (profileType == USER_PROFILE) {
                findViewById(R.id.profile_follow_info).setVisibility(View.GONE);
                findViewById(R.id.replies_layout).setVisibility(View.INVISIBLE);
                Button dmButton = (Button) findViewById(R.id.dm_button);
                Button replyButton = (Button) findViewById(R.id.reply_button);
                Button blockButton = (Button) findViewById(R.id.block_button);
                Button followButton = (Button) findViewById(R.id.follow_button);
                Button spamButton = (Button) findViewById(R.id.spam_button);
                dmButton.setVisibility(View.INVISIBLE);
                replyButton.setVisibility(View.INVISIBLE);
                blockButton.setVisibility(View.INVISIBLE);
                followButton.setVisibility(View.INVISIBLE);
                spamButton.setVisibility(View.INVISIBLE);
            } else {
            	findViewById(R.id.rt_layout).setVisibility(View.INVISIBLE);
            }
            
            // While paused, the spinner is left for onResume to set from isLoading.
            if (isPaused) {
                return;
            }

            hideLoading();
        } else {
            String pName = myCursor.getString(myCursor.getColumnIndex("full_name"));
            String pUrl = myCursor.getString(myCursor.getColumnIndex("profile_url"));
            String pLocation = myCursor.getString(myCursor.getColumnIndex("profile_location"));
            String pDescription = myCursor.getString(myCursor.getColumnIndex("profile_description"));
            int isProtected = myCursor.getInt(myCursor.getColumnIndex("protected"));
            int tweetsCount = myCursor.getInt(myCursor.getColumnIndex("tweets_count"));
            int favoritesCount = myCursor.getInt(myCursor.getColumnIndex("favorites_count"));
            int friendsCount = myCursor.getInt(myCursor.getColumnIndex("friends_count"));
            int followersCount = myCursor.getInt(myCursor.getColumnIndex("followers_count"));
            boolean isBlocked = myCursor.getInt(myCursor.getColumnIndex("is_blocked")) > 0 ? true
                    : false;
            boolean isFollower = myCursor.getInt(myCursor.getColumnIndex("is_follower")) > 0 ? true
                    : false;
            boolean isFriend = myCursor.getInt(myCursor.getColumnIndex("is_friend")) > 0 ? true
                    : false;

            final String avatarUrl = myCursor.getString(myCursor.getColumnIndex("avatar_url"));
            boolean verified = myCursor.getInt(myCursor.getColumnIndex("verified")) == 1 ? true
                    : false;

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Avatars are shown unless turned off in settings. The banner view is touched only on
            // the own profile.
            if (sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true)) {
            	findViewById(R.id.profile_preview).setVisibility(View.VISIBLE);

            	if (profileType == MY_PROFILE) {
            		findViewById(R.id.profile_banner).setVisibility(View.VISIBLE);
            	}

            	ImageView imgPreview = (ImageView) findViewById(R.id.profile_preview);

            	// Loads the avatar at 72 by 72 scaled by screen density, passing a cache directory
            	// and a default image to show in its place.
            	ImageDownloader.getInstance().getPicture(imgPreview, avatarUrl, 72, 72,
            			getResources().getDisplayMetrics().density, "/Android/data/com.veldalin/cache/avatars/",
            			R.drawable.john_doe_large, 0);

                // URLs containing /images/default_profile_ count as having no picture, which
                // removes the preview option.
                final boolean hasPicture = !avatarUrl.contains("/images/default_profile_");

                // On the own profile a tap offers a new avatar from the gallery or the camera,
                // plus a preview when a real picture exists. On another profile a tap opens the
                // preview only when a real picture exists.
                imgPreview.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        if (profileType == MY_PROFILE) {
	                        CharSequence[] items;
	
	                        if (hasPicture) {
	                            // The item order must match the switch cases below: 0 gallery, 1
	                            // camera, 2 preview. Item 2 is offered only when hasPicture is
	                            // true.
	                            items = new CharSequence[] {
	                        		getString(R.string.list_media_source_gallery),
	                        		getString(R.string.list_media_source_take),
	                        		getString(R.string.list_profile_picture_preview)
	                        	};
	                        } else {
	                        	items = new CharSequence[] {
		                        	getString(R.string.list_media_source_gallery),
		                        	getString(R.string.list_media_source_take)
		                        };
	                        }
	
	                        AlertDialog.Builder dialog = new AlertDialog.Builder(Profile.this)
	                        		.setTitle(getString(R.string.list_profile_picture_title));
	
	                        dialog.setItems(items, new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                                switch (which) {
	                                    // Gallery
	                                    case 0:
	                                    	Intent iGallery = new Intent(Intent.ACTION_PICK);
	
	                                        iGallery.setType("image/*");
	                                        // The gallery is asked to crop the pick and write it
	                                        // to the temp file, which onActivityResult then
	                                        // uploads.
	                                        buildCropImageIntent(iGallery);
	                                        startActivityForResult(iGallery, REQUEST_CODE_GALLERY);
	                                        break;
	
	                                    // Camera
	                                    case 1:
	                                        Intent iCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	
	                                        // The camera writes its shot to the temp file, and
	                                        // onActivityResult sends it through a crop step before
	                                        // the upload. When storage is unavailable the output
	                                        // extra is null.
	                                        iCamera.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
	                                        startActivityForResult(iCamera, REQUEST_CODE_CAMERA);
	                                        break;
	
	                                    // Picture Preview
	                                    case 2:
	                                    	Intent pictureViewIntent = new Intent(Profile.this, PictureView.class);
	
	                                        // Drops the _bigger. part of the avatar URL, so
	                                        // .../a_bigger.png becomes .../a.png, and passes the
	                                        // screen name along with it.
	                                        pictureViewIntent.putExtra("ui.pictureview.img_url",
	                                        		avatarUrl.replace("_bigger.", "."));
	                                        pictureViewIntent.putExtra("ui.pictureview.screenname", myScreenName);
	                                        startActivity(pictureViewIntent);
	                                        break;
	                                }
	                            }
	                        });
	                        dialog.show();
                        } else {
                        	if (hasPicture) {
                        		Intent pictureViewIntent = new Intent(Profile.this, PictureView.class);
	
                                pictureViewIntent.putExtra("ui.pictureview.img_url",
                                		avatarUrl.replace("_bigger.", "."));
                                pictureViewIntent.putExtra("ui.pictureview.screenname", myScreenName);
                                startActivity(pictureViewIntent);
                        	}
                        }
                    }
                });
            } else {
                findViewById(R.id.profile_preview).setVisibility(View.GONE);

                if (profileType == MY_PROFILE) {
                    findViewById(R.id.profile_banner).setVisibility(View.GONE);
                }
            }

            findViewById(R.id.tweet_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.fav_layout).setVisibility(View.VISIBLE);
            if (profileType == MY_PROFILE) {
	            findViewById(R.id.rt_layout).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.following_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.followers_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.lists_layout).setVisibility(View.VISIBLE);

            TextView nameText = (TextView) findViewById(R.id.profile_name);
            nameText.setText(pName);

            if (verified) {
                Drawable dr = getResources().getDrawable(R.drawable.ic_verified);
                dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
                nameText.setCompoundDrawables(null, null, dr, null);
            }

            View lockIcon = findViewById(R.id.profile_protected);
            // Only the value 1 shows the lock, and nothing in this method hides it again.
            if (isProtected == 1) {
                lockIcon.setVisibility(View.VISIBLE);
            }

            TextView urlText = (TextView) findViewById(R.id.profile_url);
            if (!TextUtils.isEmpty(pUrl)) {
                urlText.setText(pUrl);
            }

            TextView locText = (TextView) findViewById(R.id.profile_location);
            if (!TextUtils.isEmpty(pLocation)) {
                locText.setText(pLocation);
            }

            TextView descText = (TextView) findViewById(R.id.profile_description);
            // A non-empty description is shown. An empty one is collapsed to zero height, with
            // zero side margins, a 1 pixel bottom margin and no background, so it takes almost no
            // room in the layout.
            if (!TextUtils.isEmpty(pDescription)) {
            	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) descText.getLayoutParams();
            	lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
            	descText.setLayoutParams(lp);
            	descText.setVisibility(View.VISIBLE);
                descText.setText(pDescription);
            } else {
            	descText.setVisibility(View.INVISIBLE);
            	descText.setBackgroundDrawable(null);
            	descText.setHeight(0);
            	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) descText.getLayoutParams();
            	lp.setMargins(0, lp.topMargin, 0, 1);
            	descText.setLayoutParams(lp);
            }

            // Tweets open the user timeline for myId. The favorites, retweets, following,
            // followers and lists buttons below work the same way, each passing myId and accountId
            // to its screen.
            Button tweetsButton = (Button) findViewById(R.id.tweets_button);
            tweetsButton.setText(R.string.profile_tweets);
            ((TextView) findViewById(R.id.profile_tweets_no)).setText(String.valueOf(tweetsCount));
            tweetsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Profile.this, Timeline.class);
                    intent.putExtra("ui.twitter.timeline.type",
                            DB.Twitter.Timelines.TYPE_USER_TIMELINE);
                    intent.putExtra("ui.twitter.timeline.user_id", myId);
                    intent.putExtra("ui.twitter.timeline.account_id", accountId);
                    startActivity(intent);
                }
            });

            // Only other users get a replies button. It runs a full-screen search for @ followed
            // by the screen name, e.g. @abc.
            if (profileType != MY_PROFILE) {
                findViewById(R.id.replies_layout).setVisibility(View.VISIBLE);
                Button repliesButton = (Button) findViewById(R.id.replies_button);
                repliesButton.setText(R.string.profile_replies);
                repliesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(Profile.this, Search.class);
                        intent.putExtra("ui.twitter.search.type", Search.TYPE_FULL_SCREEN);
                        intent.putExtra("ui.twitter.search.query", "@" + myScreenName);
                        intent.putExtra("ui.twitter.search.account.id", accountId);
                        intent.setAction("ui.twitter.search.get_updates");
                        startActivity(intent);
                    }
                });
            }

            Button favButton = (Button) findViewById(R.id.favourites_button);
            favButton.setText(R.string.profile_favorites);
            ((TextView) findViewById(R.id.profile_fav_no)).setText(String.valueOf(favoritesCount));
            favButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Profile.this, Timeline.class);
                    intent.putExtra("ui.twitter.timeline.type",
                            DB.Twitter.Timelines.TYPE_FAVORITES);
                    intent.putExtra("ui.twitter.timeline.user_id", myId);
                    intent.putExtra("ui.twitter.timeline.account_id", accountId);
                    startActivity(intent);
                }
            });

            // Only the own profile has the retweets button, which opens a retweets timeline owned
            // by myId.
            if (profileType == MY_PROFILE) {
            	Button retweetsButton = (Button) findViewById(R.id.retweets_button);
            	retweetsButton.setText(R.string.profile_retweets);
            	retweetsButton.setOnClickListener(new View.OnClickListener() {
            		public void onClick(View v) {
	            		Intent intent = new Intent(Profile.this, RetweetsTimeline.class);
	            		intent.putExtra("ui.twitter.retweetstimeline.owner_id", myId);
	            		intent.putExtra("ui.twitter.retweetstimeline.account_id", accountId);
	            		startActivity(intent);
	            	}
	            });
            }

            Button friendsButton = (Button) findViewById(R.id.following_button);
            friendsButton.setText(R.string.profile_following);
            ((TextView) findViewById(R.id.profile_following_no)).setText(String.valueOf(friendsCount));
            friendsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Profile.this, Friends.class);
                    intent.putExtra("ui.twitter.friends.type", DB.Twitter.UserLists.TYPE_FRIENDS);
                    intent.putExtra("ui.twitter.friends.user_id", myId);
                    intent.putExtra("ui.twitter.friends.account_id", accountId);
                    startActivity(intent);
                }
            });

            Button followersButton = (Button) findViewById(R.id.followers_button);
            followersButton.setText(R.string.profile_followers);
            ((TextView) findViewById(R.id.profile_followers_no)).setText(String.valueOf(followersCount));
            followersButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Profile.this, Friends.class);
                    intent.putExtra("ui.twitter.friends.type", DB.Twitter.UserLists.TYPE_FOLLOWERS);
                    intent.putExtra("ui.twitter.friends.user_id", myId);
                    intent.putExtra("ui.twitter.friends.account_id", accountId);
                    startActivity(intent);
                }
            });

            Button listsButton = (Button) findViewById(R.id.lists_button);
            listsButton.setText(R.string.profile_lists);
            listsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Profile.this, ListsSpace.class);
                    intent.putExtra("ui.twitter.listsspace.owner_id", myId);
                    intent.putExtra("ui.twitter.listsspace.account_id", accountId);
                    startActivity(intent);
                }
            });

            // Action buttons exist only for other users. On this path they are made visible, but
            // they are enabled only once the relationship flags are loaded and the row is
            // readable.
            if (profileType == USER_PROFILE) {
                final Button dmButton = (Button) findViewById(R.id.dm_button);
                final Button replyButton = (Button) findViewById(R.id.reply_button);
                Button blockButton = (Button) findViewById(R.id.block_button);
                Button followButton = (Button) findViewById(R.id.follow_button);
                Button spamButton = (Button) findViewById(R.id.spam_button);
                dmButton.setVisibility(View.VISIBLE);
                replyButton.setVisibility(View.VISIBLE);
                blockButton.setVisibility(View.VISIBLE);
                spamButton.setVisibility(View.VISIBLE);
                followButton.setVisibility(View.VISIBLE);
                TextView followText = (TextView) findViewById(R.id.profile_follow_info);

                // Relationship not loaded yet: keep the actions disabled
                if (!isLoaded || myCursor == null || !myCursor.moveToFirst()) {
                    dmButton.setEnabled(false);
                    replyButton.setEnabled(false);
                    blockButton.setEnabled(false);
                    spamButton.setEnabled(false);
                    followButton.setEnabled(false);
                    followText.setVisibility(View.VISIBLE);
                    followText.setText(R.string.loading);

                    if (isPaused) {
                        return;
                    }

                    hideLoading();
                    return;
                }

                // DM stays enabled even for a user who does not follow the account; its click then
                // shows an alert instead of opening the composer. Reply is disabled while the user
                // is blocked.
                dmButton.setEnabled(true);
                replyButton.setEnabled(!isBlocked);
                blockButton.setEnabled(true);
                spamButton.setEnabled(true);
                followButton.setEnabled(true);
                followText.setVisibility(View.VISIBLE);
                followText.setText(isFollower ? R.string.profile_follow_status
                        : R.string.profile_nofollow_status);

                // The follower flag is copied into a final local, so the click handler sees the
                // value from this draw.
                final boolean followsMe = isFollower;

                dmButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if (followsMe) {
                            Composer.clearAccountSelectorArrays();
                            Intent intent = new Intent(Profile.this, Composer.class);
                            intent.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
                            intent.putExtra("com.veldalin.ui.composer.to", "@" + myScreenName);
                            intent.putExtra("com.veldalin.ui.account_id", accountId);
                            startActivity(intent);
                        } else {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(Profile.this);
                            dialog.setIcon(android.R.drawable.ic_dialog_alert);
                            dialog.setTitle(R.string.profile_dm_alert_title);
                            dialog.setMessage(R.string.profile_dm_alert_message);
                            dialog.setPositiveButton(R.string.button_ok, null);
                            dialog.show();
                        }
                    }
                });

                replyButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Composer.clearAccountSelectorArrays();
                        Intent intent = new Intent(Profile.this, Composer.class);
                        intent.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_REPLY);
                        intent.putExtra("com.veldalin.ui.composer.to", "@" + myScreenName);
                        intent.putExtra("com.veldalin.ui.account_id", accountId);
                        startActivity(intent);
                    }
                });

                // Button titles show the current state, and the handlers toggle it: blockClick
                // offers to unblock a blocked user, and followUser unfollows a friend.
                blockButton.setText(isBlocked ? R.string.profile_unblock
                        : R.string.profile_block);

                blockButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	blockClick();
                    }
                });

                spamButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	spamClick();
                    }
                });

                followButton.setText(isFriend ? R.string.profile_unfollow
                        : R.string.profile_follow);

                followButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        followUser();
                    }
                });
            }

            if (isPaused) {
                return;
            }

            hideLoading();
        }
    }

    /**
     * Acts only after a configuration change, when the previous instance retained a Holder. Each
     * retained task is pointed at this activity; the upload reopens its progress dialog and the
     * others show the spinner.
     */
    private void restoreLastKnownConfig() {
        Holder saved = (Holder) getLastNonConfigurationInstance();
        if (saved != null) {
            Utils.printLogInfo(TAG, "Restoring last known configuration...");

            // The retained type replaces the one onCreate computed.
            profileType = saved.profileType;

            taskGetProfile = saved.taskGetProfile;
            if (taskGetProfile != null) {
                taskGetProfile.attachContext(this);
                // As in its onPreExecute, so that the friendship fetch follows it.
                isLoaded = false;
                showLoading();
            }

            taskGetUserState = saved.taskGetUserState;
            if (taskGetUserState != null) {
                taskGetUserState.attachContext(this);
                showLoading();
            }

            taskUploadImage = saved.taskUploadImage;
            if (taskUploadImage != null) {
                taskUploadImage.attachContext(this);
                showDialog(DIALOG_UPDATE_PROGRESS);
            }

            taskBlock = saved.taskBlock;
            if (taskBlock != null) {
                taskBlock.attachContext(this);
                showLoading();
            }

            taskFollow = saved.taskFollow;
            if (taskFollow != null) {
                taskFollow.attachContext(this);
                showLoading();
            }

            taskAddToList = saved.taskAddToList;
            if (taskAddToList != null) {
            	taskAddToList.attachContext(this);
            	showLoading();
            }

            taskAddToListId = saved.taskAddToListId;
            if (taskAddToListId != null) {
            	taskAddToListId.attachContext(this);
            	showLoading();
            }

            taskReportSpam = saved.taskReportSpam;
            if (taskReportSpam != null) {
            	taskReportSpam.attachContext(this);
            	showLoading();
            }

            Utils.printLogInfo(TAG, "Finished restoring last known configuration.");
        }
    }

    /**
     * Carries the running tasks and the profile type from one instance to the next. Fields for
     * tasks that were idle are null.
     */
    private static class Holder {
        GetProfileTask taskGetProfile;
        GetUserStateTask taskGetUserState;
        UploadImageTask taskUploadImage;
        LoadingTask<Long, Void, Void> taskReportSpam;
        BlockTask taskBlock;
        FollowTask taskFollow;
        AddToListTask taskAddToList;
        AddToListIdTask taskAddToListId;
        int profileType;
    }

    private void setDescriptionFontSize() {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // The size setting is stored as a string and parsed, defaulting to 14. For example, "18"
        // sets 18 scaled pixels.
        int fontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), "14"));

        TextView descText = (TextView) findViewById(R.id.profile_description);

        // Only a description with text is resized and made visible; an empty, collapsed one is
        // left as it is.
        if (descText != null && !TextUtils.isEmpty(descText.getText())) {
        	descText.setVisibility(View.VISIBLE);
        	descText.setTextSize(fontSize);
        }
    }

    /**
     * Starts the details fetch unless one is already running. The service gets the screen name
     * when no id is known, and the id as text otherwise, e.g. 12345 becomes "12345".
     */
    public void getProfile() {
        if (taskGetProfile == null) {
            taskGetProfile = new GetProfileTask(this);
            taskGetProfile.execute(accountId, myId <= 0 ? myScreenName
                    : String.valueOf(myId));
        }
    }

    /**
     * Fetches the user's details through the service, then reads the row again from the database.
     * The activity is held weakly and can be detached, so a finished fetch does nothing if the
     * activity was destroyed or collected.
     */
    private static class GetProfileTask extends LoadingTask<String, Void, Object> {

        private WeakReference<Profile> mActivityRef;

        public GetProfileTask(Profile activity) {
            mActivityRef = new WeakReference<Profile>(activity);
        }

        public void attachContext(Profile activity) {
            mActivityRef = new WeakReference<Profile>(activity);
        }

        @Override
        public void detachContext() {
            mActivityRef = null;
        }

        @Override
        protected void onPreExecute() {
            if (mActivityRef != null) {
                Profile activity = mActivityRef.get();
                if (activity != null) {
                    // isLoaded is cleared so that the friendship fetch chained after this one is
                    // not skipped.
                    activity.isLoading = true;
                    activity.isLoaded = false;
                    activity.showLoading();
                }
            }
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                // Errors come back as the return value instead of being thrown, so onPostExecute
                // can report them on the UI thread.
                TwitterServiceManager.getInstance().getUserDetails(params[0], params[1]);

                return null;
            } catch (ConnectionException connectionExc) {
                return connectionExc;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled() && mActivityRef != null) {
                Profile activity = mActivityRef.get();
                if (activity != null) {
                    if (result == null) {
                        try {
                            // When no id was passed, the row is looked up by name. Accounts whose
                            // REST API URL contains wordpress.com are matched on full_name; all
                            // others are matched on screen_name, exactly but ignoring ASCII case.
                            if (activity.myId <= 0) {
                                if (AccountManager.getAccount(activity.getAccountId())
                                		.getRestApi().indexOf(WORDPRESS) != -1) {
                                    activity.myCursor = DbProvider.contentResolver.query(DB.Twitter.Users.URI,
                                            null, "full_name = ? COLLATE NOCASE AND account_id = ?",
                                            new String[] {activity.myScreenName, activity.getAccountId()}, null);
                                } else {
                                    activity.myCursor = DbProvider.contentResolver.query(DB.Twitter.Users.URI,
                                            null, "screen_name = ? COLLATE NOCASE AND account_id = ?",
                                            new String[] {activity.myScreenName, activity.getAccountId()}, null);
                                }
                            } else {
                                activity.myCursor = DbProvider.contentResolver.query(ContentUris.withAppendedId(DB.Twitter.Users.URI, activity.myId), null,
                                        "account_id = ?", new String[] {activity.getAccountId()}, null);
                            }

                            // The new cursor replaces myCursor and is managed like the first one.
                            activity.startManagingCursor(activity.myCursor);
                        } catch (SQLiteException sqlEx) {
                            activity.showError(DIALOG_SQLITE_ERROR, null);
                            activity.isLoading = false;
                            activity.taskGetProfile = null;
                            return;
                        }

                        // Each early return clears isLoading and the task field, so the activity
                        // can start a new fetch later.
                        if (activity.myCursor == null) {
                            activity.isLoading = false;
                            activity.taskGetProfile = null;
                            return;
                        }

                        // The service call succeeded but no matching row is stored, so the
                        // not-found dialog is shown; its OK button closes the activity.
                        if (!activity.myCursor.moveToFirst()) {
                            activity.showDialog(DIALOG_USER_NOT_FOUND);
                            activity.isLoading = false;
                            activity.taskGetProfile = null;
                            return;
                        }

                        // Fills in the identifier the launch did not supply, so later calls can
                        // use the id.
                        if (activity.myId <= 0) {
                            activity.myId = activity.myCursor.getLong(activity.myCursor.getColumnIndex("my_user_id"));
                        } else {
                            activity.myScreenName = activity.myCursor.getString(activity.myCursor.getColumnIndex("screen_name"));
                        }

                        activity.isLoading = false;
                        // For the own profile the drawing marks it loaded. For other users the
                        // friendship fetch follows, and that fetch sets isLoaded and redraws.
                        if (activity.profileType == MY_PROFILE) {
                            activity.isLoaded = true;
                            activity.initUI(true);
                        } else {
                            activity.getUserState();
                        }
                    } else if (result instanceof ConnectionException) {
                        ConnectionException connectionExc = (ConnectionException) result;
                        // 404 means the user does not exist. Other failures on the own profile
                        // give a toast and, if the name still reads loading, show @ followed by
                        // the screen name; on another profile they open the connection error
                        // dialog.
                        switch (connectionExc.getStatusCode()) {
                            case 404:
                                activity.showDialog(DIALOG_USER_NOT_FOUND);
                                break;

                            default:
                                if (activity.profileType == MY_PROFILE) {
                                    activity.showError(-1,
                                                       activity.getString(connectionExc.getTextId()));
                                    TextView nameText = (TextView) activity.findViewById(R.id.profile_name);
                                    if (nameText.getText().toString().equals(activity.getString(R.string.loading))) {
                                        nameText.setText("@" + activity.myScreenName);
                                    }
                                } else {
                                    activity.showError(DIALOG_CONNECTION_ERROR,
                                                       activity.getString(connectionExc.getTextId()));
                                }
                                break;
                        }
                    }
                    activity.isLoading = false;
                    activity.taskGetProfile = null;
                }
            }
        }
    }

    /**
     * Skips when the relationship is already loaded or a fetch is running. The service gets the
     * screen name when no id is known, and the id otherwise.
     */
    private void getUserState() {
        if (!isLoaded && taskGetUserState == null) {
            taskGetUserState = new GetUserStateTask(this);
            taskGetUserState.execute(accountId, myId <= 0 ? myScreenName
                    : String.valueOf(myId));
        }
    }

    /**
     * Fetches the friendship state between the account and the user, then requeries the row, whose
     * flags drive the buttons and the menu.
     */
    private static class GetUserStateTask extends LoadingTask<String, Void, Object> {

        private WeakReference<Profile> mActivityRef;

        public GetUserStateTask(Profile activity) {
            mActivityRef = new WeakReference<Profile>(activity);
        }

        public void attachContext(Profile activity) {
            mActivityRef = new WeakReference<Profile>(activity);
        }

        @Override
        public void detachContext() {
            mActivityRef = null;
        }

        @Override
        protected void onPreExecute() {
            if (mActivityRef != null) {
                Profile activity = mActivityRef.get();
                if (activity != null) {
                    activity.isLoading = true;
                    activity.showLoading();
                }
            }
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                TwitterServiceManager.getInstance().getFriendship(params[0], params[1]);

                return null;
            } catch (ConnectionException connectionExc) {
                return connectionExc;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled() && mActivityRef != null) {
                Profile activity = mActivityRef.get();
                if (activity != null) {
                    if (result == null) {
                        // isLoaded is set before the redraw, so initUI enables the action buttons.
                        activity.isLoaded = true;
                        activity.isLoading = false;

                        // If the row cannot be read again, the view is left as it is.
                        if (!activity.myCursor.requery() || !activity.myCursor.moveToFirst()) {
                            activity.taskGetUserState = null;
                            return;
                        }

                        activity.initUI(true);
                    } else if (result instanceof ConnectionException) {
                        ConnectionException connectionExc = (ConnectionException) result;
                        // A failure only shows a toast. isLoaded stays false, so a later
                        // getUserState call can try again.
                        activity.showError(-1,
                                           activity.getString(connectionExc.getTextId()));
                    }
                    activity.isLoading = false;
                    activity.taskGetUserState = null;
                }
            }
        }
    }

    /**
     * Adds the crop request extras. The crop output goes to the temp file, whose URI is null when
     * storage is unavailable.
     */
    private void buildCropImageIntent(Intent intent) {
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", ASPECT_X);
        intent.putExtra("aspectY", ASPECT_Y);
        intent.putExtra("outputX", OUTPUT_X);
        intent.putExtra("outputY", OUTPUT_Y);
        intent.putExtra("scale", SCALE);
        intent.putExtra("noFaceDetection", !FACE_DETECTION);
        intent.putExtra("outputFormat", OUTPUT_FORMAT);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
    }

    /**
     * Returns null when getTempFile cannot provide the file.
     */
    private Uri getTempUri() {
        File file = getTempFile();
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * The file exists only while external storage is mounted. Its path is
     * <storage>/Android/data/com.veldalin/cache/avatar.JPEG. The method returns null when storage
     * is unavailable or the file can't be created. An existing file is reused, since createNewFile
     * only reports false in that case.
     */
    private File getTempFile() {
        String state = Environment.getExternalStorageState();
        File file = null;

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File storage = Environment.getExternalStorageDirectory();
            StringBuilder sb = new StringBuilder(storage.getAbsolutePath());

            sb.append("/Android/");
            sb.append("data/com.veldalin/cache/");
            sb.append(TEMP_PHOTO_FILE);
            file = new File(sb.toString());

            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                Utils.printLogInfo(TAG, e.getMessage());
                file = null;
            }
        }

        return file;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed picks, shots and crops are logged and ignored.
        if (resultCode != RESULT_OK) {
            Utils.printLogInfo(TAG, "Something wrong has happened! Result code is " + resultCode);
            return;
        }

        switch (requestCode) {
            // Gallery picks and crops both wrote to the temp file, which getTempFile returns again
            // here.
            case REQUEST_CODE_GALLERY:
            case REQUEST_CODE_CROP_FROM_CAMERA:
                File tempFile = getTempFile();
                processProfileImage(tempFile);
                break;

            case REQUEST_CODE_CAMERA:
                Intent intent = new Intent("com.android.camera.action.CROP");
                Uri uri;

                // The camera may return a data URI. Otherwise the shot is in the temp file given
                // as EXTRA_OUTPUT, and that file is cropped.
                if (data != null && (uri = data.getData()) != null) {
                    Utils.printLogInfo(TAG, "Uri is " + uri.toString());
                } else {
                    uri = getTempUri();
                }

                intent.setDataAndType(uri, "image/*");
                buildCropImageIntent(intent);
                // The crop result comes back as REQUEST_CODE_CROP_FROM_CAMERA and is uploaded from
                // the temp file.
                startActivityForResult(intent, REQUEST_CODE_CROP_FROM_CAMERA);
                break;
        }
    }

    /**
     * Uploads the file at its path, typed with the crop's output format.
     */
    private void processProfileImage(File tempFile) {
        String picturePath = tempFile.getPath();

        Utils.printLogInfo(TAG, "Picture path: " + picturePath
                + " picture format: " + OUTPUT_FORMAT);

        uploadPicture(picturePath, OUTPUT_FORMAT);
    }

    /**
     * Starts an upload of the picture for this account. The progress dialog shows while it runs.
     */
    private void uploadPicture(String picturePath, String pictureType) {
        taskUploadImage = new UploadImageTask(this);
        taskUploadImage.execute(new String[] {
            accountId, picturePath, pictureType
        });
    }

    /**
     * Sends the picture to the service, then reports the outcome in a toast and deletes the temp
     * file. It is an inner class, so it reaches the outer activity for the toasts, while the weak
     * reference supplies the activity whose state it changes.
     */
    private class UploadImageTask extends LoadingTask<String, Void, Exception> {

        private WeakReference<Profile> mActivityRef;

        private UploadImageTask(Profile activity) {
            mActivityRef = new WeakReference<Profile>(activity);
        }

        public void attachContext(Profile activity) {
            mActivityRef = new WeakReference<Profile>(activity);
        }

        @Override
        public void detachContext() {
            mActivityRef = null;
        }

        @Override
        protected void onPreExecute() {
            if (mActivityRef != null) {
                Profile activity = mActivityRef.get();
                if (activity != null) {
                    activity.showDialog(DIALOG_UPDATE_PROGRESS);
                }
            }
        }

        @Override
        protected Exception doInBackground(String... params) {
            ConnectionException connectionExc = null;

            // With fewer than three params no upload is attempted, and null is returned.
            if (params != null && params.length >= 3) {
                String accountId = params[0];
                String picturePath = params[1];
                String pictureType = params[2];

                try {
                    TwitterServiceManager.getInstance().updateProfileImage(
                                                    accountId, picturePath, pictureType);
                } catch (ConnectionException connectionException) {
                    Utils.printLogInfo(TAG, "ConnectionException!");
                    connectionExc = connectionException;
                }
            }

            return connectionExc;
        }

        @Override
        protected void onPostExecute(Exception connectionExc) {
            if (mActivityRef != null) {
                Profile activity = mActivityRef.get();
                if (activity != null) {
                    if (activity.progress != null && activity.progress.isShowing()) {
                        activity.progress.dismiss();
                    }

                    if (connectionExc != null) {
                        Toast.makeText(Profile.this.getApplicationContext(),
                            Profile.this.getString(R.string.upload_profile_picture_error),
                            Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(Profile.this.getApplicationContext(),
                            Profile.this.getString(R.string.upload_profile_picture_success),
                            Toast.LENGTH_LONG).show();
                    }

                    // getTempFile creates the file if it is missing, so the file is deleted here
                    // after success and failure alike whenever storage is available.
                    File file = activity.getTempFile();
                    if (file != null) {
                        file.delete();
                    }
                    activity.taskUploadImage = null;
                }
            }
        }
    }

    /**
     * Asks for confirmation before reporting; only OK starts reportSpam.
     */
    private void spamClick() {
    	AlertDialog.Builder spamAlert = new AlertDialog.Builder(this);
        spamAlert.setTitle(R.string.profile_spam);
        spamAlert.setMessage(R.string.profile_spam_alert_message);
        spamAlert.setIcon(android.R.drawable.ic_dialog_alert);
        spamAlert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                reportSpam();
            }
        });
        spamAlert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        spamAlert.show();
    }

    private void blockClick() {
    	AlertDialog.Builder blockAlert = new AlertDialog.Builder(this);
        blockAlert.setTitle(myCursor.getInt(myCursor.getColumnIndex("is_blocked")) > 0 ?
        		R.string.profile_unblock_alert_title : R.string.profile_block_alert_title);
        blockAlert.setMessage((myCursor.getInt(myCursor.getColumnIndex("is_blocked")) > 0 ?
        		getString(R.string.profile_unblock_alert_message) :
        			getString(R.string.profile_block_alert_message)) + " @" + myScreenName);
        blockAlert.setIcon(android.R.drawable.ic_dialog_alert);
        blockAlert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                blockUser();
            }
        });
        blockAlert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        blockAlert.show();
    }

    private void reportSpam() {
		// Reports the user as spam in the background. The anonymous task reaches the activity
		// through LoadingTask's context, which onDestroy detaches. doInBackground sets userId and
		// exc, and onPostExecute reads them.
		taskReportSpam = (LoadingTask<Long, Void, Void>) new LoadingTask<Long, Void, Void>(this) {
    		private long userId;
    		private ConnectionException exc;

    		@Override
    		protected void onPreExecute() {
    			Profile ctx = null;
    			if ((ctx = (Profile) getContext()) != null) {
    				ctx.showLoading();
    			}
    		}

			@Override
			protected void onPostExecute(Void result) {
				Profile ctx = null;
    			if ((ctx = (Profile) getContext()) != null) {
    				ctx.taskReportSpam = null;
    				ctx.hideLoading();

    				if (exc != null) {
    					switch (exc.getStatusCode()) {
    						// 403 shows the same not-available alert as a refused follow. Other
    						// failures show the error text in a toast.
    						case 403:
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
    					}
    				} else {
    					// After a report, the block flag is read back from the database to choose
    					// the toast and the block button's label.
    					boolean blocked = ctx.isUserBlocked(Profile.this.accountId, userId);
    					Toast.makeText(ctx.getApplicationContext(), blocked ?
    							R.string.user_blocked_spam : R.string.user_not_blocked_spam,
    									Toast.LENGTH_LONG).show();
    					((Button) ctx.findViewById(R.id.block_button)).setText(blocked ?
    							R.string.profile_unblock : R.string.profile_block);
    				}
    			}
			}

			@Override
			protected Void doInBackground(Long... params) {
				try {
					userId = params[0];
					TwitterServiceManager.getInstance().reportSpam(Profile.this.accountId, params[0],
							AccountManager.getTwitterID(Profile.this.accountId));
				} catch (ConnectionException ce) {
        			exc = ce;
        		}

				return null;
			}
		}.execute(myId);
    }

    /**
     * Reads one user's stored block flag for an account from a short-lived cursor, which is closed
     * here. A missing row counts as not blocked.
     */
    private boolean isUserBlocked(String accountId, long userId) {
		Cursor cursor = DbProvider.contentResolver.query(ContentUris.withAppendedId(DB.Twitter.Users.URI, userId),
				null, "account_id = ?", new String[] { accountId }, null);
	
		boolean isBlocked = false;
	
		if (cursor != null && cursor.moveToFirst()) {
			isBlocked = cursor.getInt(cursor.getColumnIndex("is_blocked")) > 0 ? true : false;
		}
	
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	
		return isBlocked;
    }

    private void blockUser() {
		// Ignored while anything is loading or a block task runs. The current flag is passed so
		// the task toggles it: a positive is_blocked leads to an unblock, zero to a block.
		if (!isLoading && taskBlock == null) {
			taskBlock = new BlockTask(this);
			taskBlock.execute(accountId, myId, myCursor.getInt(myCursor.getColumnIndex("is_blocked")));
		}
	}

	/**
	 * Blocks or unblocks the user through the service, then requeries the row, redraws, and toasts
	 * the new state read from the row.
	 */
	private static class BlockTask extends LoadingTask<Object, Void, Object> {
		
		private WeakReference<Profile> mActivityRef;
	
	    public BlockTask(Profile activity) {
	    	mActivityRef = new WeakReference<Profile>(activity);
		}
	
	    public void attachContext(Profile activity) {
	    	mActivityRef = new WeakReference<Profile>(activity);
		}
	
	    @Override
	    public void detachContext() {
	    	mActivityRef = null;
	    }

	    @Override
	    protected void onPreExecute() {
	    	if (mActivityRef != null) {
				Profile activity = mActivityRef.get();
				
				if (activity != null) {
					activity.isLoading = true;
					activity.showLoading();
				}
	        }
	    }
	
	    @Override
	    protected Object doInBackground(Object... params) {
	        try {
	        	String accountId = (String) params[0];
	        	// Params arrive boxed and in this order: a String account id, a Long user id and
	        	// an Integer flag.
	        	long myId = (Long) params[1];
	        	int isBlocked = (Integer) params[2];

	            if (isBlocked > 0) {
	                TwitterServiceManager.getInstance().unblockUser(accountId, myId,
	                		AccountManager.getTwitterID(accountId));
	            } else {
	                TwitterServiceManager.getInstance().blockUser(accountId, myId,
	                		AccountManager.getTwitterID(accountId));
	            }

	            return null;
	        } catch (ConnectionException connectionExc) {
	            return connectionExc;
	        }
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	    	if (!this.isCancelled() && mActivityRef != null) {
				Profile activity = mActivityRef.get();
				if (activity != null) {
					if (result == null) {
						activity.isLoading = false;
						if (!activity.isPaused) {
		                    activity.hideLoading();
		                }

	                    // The toast reports the flag stored after the requery, not the request
	                    // that was sent.
	                    if (!activity.myCursor.requery() || !activity.myCursor.moveToFirst()) {
	                        activity.taskBlock = null;
	                        return;
	                    }

	                    activity.initUI(true);
	                    boolean isBlocked = activity.myCursor.getInt(activity.myCursor.getColumnIndex("is_blocked")) > 0;

	                    Toast.makeText(activity.getApplicationContext(), isBlocked ? R.string.user_blocked
	                            : R.string.user_unblocked, Toast.LENGTH_LONG).show();
	                } else if (result instanceof ConnectionException) {
	                    ConnectionException connectionExc = (ConnectionException) result;
	                    activity.showError(-1,
	                    	activity.getString(connectionExc.getTextId()));
	                }

	                activity.isLoading = false;
	                activity.taskBlock = null;
	        	}
	        }
	    }
	}

    /**
     * Same toggle as blockUser, but on is_friend: a positive flag unfollows, zero follows.
     */
    private void followUser() {
        if (!isLoading && taskFollow == null) {
            taskFollow = new FollowTask(this);
            taskFollow.execute(accountId, myId, myCursor.getInt(myCursor.getColumnIndex("is_friend")));
        }
    }

    /**
     * Follows or unfollows through the service, requeries, redraws and toasts the new friend
     * state. A 403 refusal shows the not-available dialog.
     */
    private static class FollowTask extends LoadingTask<Object, Void, Object> {

        private WeakReference<Profile> mActivityRef;

        public FollowTask(Profile activity) {
            mActivityRef = new WeakReference<Profile>(activity);
        }

        public void attachContext(Profile activity) {
            mActivityRef = new WeakReference<Profile>(activity);
        }

        @Override
        public void detachContext() {
            mActivityRef = null;
        }

        @Override
        protected void onPreExecute() {
            if (mActivityRef != null) {
                Profile activity = mActivityRef.get();
                if (activity != null) {
                    activity.isLoading = true;
                    activity.showLoading();
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
            	String accountId = (String) params[0];
            	long myId = (Long) params[1];
            	int isFriend = (Integer) params[2];

                if (isFriend > 0) {
                    TwitterServiceManager.getInstance().unfollowUser(accountId,
                    		myId, AccountManager.getTwitterID(accountId));
                } else {
                    TwitterServiceManager.getInstance().followUser(accountId,
                    		myId, AccountManager.getTwitterID(accountId));
                }

                return null;
            } catch (ConnectionException connectionExc) {
                return connectionExc;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled() && mActivityRef != null) {
                Profile activity = mActivityRef.get();
                if (activity != null) {
                    if (result == null) {
                        activity.isLoading = false;
                        if (!activity.isPaused) {
                            activity.hideLoading();
                        }

                        if (!activity.myCursor.requery() || !activity.myCursor.moveToFirst()) {
                            activity.taskFollow = null;
                            return;
                        }

                        activity.initUI(true);
                        boolean isFriend = activity.myCursor.getInt(activity.myCursor.getColumnIndex("is_friend")) > 0;

                        Toast.makeText(activity.getApplicationContext(), isFriend ? R.string.user_followed
                                : R.string.user_unfollowed, Toast.LENGTH_LONG).show();
                    } else if (result instanceof ConnectionException) {
                        ConnectionException connectionExc = (ConnectionException) result;
                        switch (connectionExc.getStatusCode()) {
                            case 403:
                                activity.showError(DIALOG_FORBIDDEN, null);
                                break;

                            default:
                                activity.showError(-1, activity.getString(
                                                                connectionExc.getTextId()));
                        }
                    }

                    activity.isLoading = false;
                    activity.taskFollow = null;
                }
            }
        }
    }

    /**
     * Starts the fetch of the account's own lists, which are offered as targets.
     */
    private void addToList() {
    	if (!isLoading && taskAddToList == null) {
            taskAddToList = new AddToListTask(this);
            taskAddToList.execute(accountId);
        }
    }

    /**
     * Refreshes the account's lists through the service, counts the matching local rows, and
     * returns the count as an Integer, or the ConnectionException on failure. onPostExecute shows
     * the list picker when the count is positive and the no-lists message when it is zero.
     */
    private static class AddToListTask extends LoadingTask<Object, Void, Object> {

        private WeakReference<Profile> mActivityRef;

        public AddToListTask(Profile activity) {
            mActivityRef = new WeakReference<Profile>(activity);
        }

        public void attachContext(Profile activity) {
            mActivityRef = new WeakReference<Profile>(activity);
        }

        @Override
        public void detachContext() {
            mActivityRef = null;
        }

        @Override
        protected void onPreExecute() {
            if (mActivityRef != null) {
                Profile activity = mActivityRef.get();
                if (activity != null) {
                    activity.isLoading = true;
                    activity.showLoading();
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
            	String accountId = (String) params[0];

            	TwitterServiceManager.getInstance().getLists(accountId, AccountManager.getTwitterID(accountId));
            	Cursor c;
            	int cCount = 0;

            	String[] proj = new String[] { "_id", "list_id",
                		"list_full_name", "list_description",
                        "list_mode", "is_followed", "list_type",
                        "creator_id", "avatar_url" };
                c = DbProvider.contentResolver.query(DB.Twitter.Lists.URI, proj,
                        "account_id = ? AND owner_id = ?",
                        new String[] { accountId, String.valueOf(AccountManager
                        .getTwitterID(accountId)) }, "lists._id ASC");
                if (c != null) {
                	cCount = c.getCount();
                }
                // The cursor is used only for counting and is closed before returning.
                if (c != null && !c.isClosed()) {
                	c.close();
                }

                return cCount;
            } catch (ConnectionException connectionExc) {
                return connectionExc;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled() && mActivityRef != null) {
                Profile activity = mActivityRef.get();
                if (activity != null) {
                    if (result instanceof Integer) {
                        activity.isLoading = false;
                        if (!activity.isPaused) {
                            activity.hideLoading();
                        }

                        // If the profile row can no longer be read, no dialog is shown.
                        if (!activity.myCursor.requery() || !activity.myCursor.moveToFirst()) {
                            activity.taskAddToList = null;
                            return;
                        }

                        int cCount = (Integer) result;

                        if (cCount > 0) {
                        	activity.showDialog(DIALOG_LISTS);
                        } else {
                        	activity.showDialog(DIALOG_NO_LISTS);
                        }
                    } else if (result instanceof ConnectionException) {
                        ConnectionException connectionExc = (ConnectionException) result;
                        switch (connectionExc.getStatusCode()) {
                            default:
                                activity.showError(-1, activity.getString(
                                                                connectionExc.getTextId()));
                        }
                    }

                    activity.isLoading = false;
                    activity.taskAddToList = null;
                }
            }
        }
    }

    /**
     * Called from the lists dialog with the chosen list id. It adds this profile's user to that
     * list.
     */
    private void addToList(long listId) {
    	if (!isLoading && taskAddToListId == null) {
            taskAddToListId = new AddToListIdTask(this);
            taskAddToListId.execute(accountId, listId, myId);
        }
    }

    /**
     * Adds myId to the list through the service and toasts on success. A failure shows the error
     * text in a toast.
     */
    private static class AddToListIdTask extends LoadingTask<Object, Void, Object> {

        private WeakReference<Profile> mActivityRef;

        public AddToListIdTask(Profile activity) {
            mActivityRef = new WeakReference<Profile>(activity);
        }

        public void attachContext(Profile activity) {
            mActivityRef = new WeakReference<Profile>(activity);
        }

        @Override
        public void detachContext() {
            mActivityRef = null;
        }

        @Override
        protected void onPreExecute() {
            if (mActivityRef != null) {
                Profile activity = mActivityRef.get();
                if (activity != null) {
                    activity.isLoading = true;
                    activity.showLoading();
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
            	String accountId = (String) params[0];
            	long listId = (Long) params[1];
            	long userId = (Long) params[2];

            	TwitterServiceManager.getInstance().addToList(accountId, listId, userId);

                return null;
            } catch (ConnectionException connectionExc) {
                return connectionExc;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled() && mActivityRef != null) {
                Profile activity = mActivityRef.get();
                if (activity != null) {
                    if (result == null) {
                        activity.isLoading = false;
                        if (!activity.isPaused) {
                            activity.hideLoading();
                        }

                        if (!activity.myCursor.requery() || !activity.myCursor.moveToFirst()) {
                            activity.taskAddToListId = null;
                            return;
                        }

                        Toast.makeText(activity.getApplicationContext(),
                                R.string.added_to_list, Toast.LENGTH_LONG).show();
                    } else if (result instanceof ConnectionException) {
                        ConnectionException connectionExc = (ConnectionException) result;
                        switch (connectionExc.getStatusCode()) {
                            default:
                                activity.showError(-1, activity.getString(
                                                                connectionExc.getTextId()));
                        }
                    }

                    activity.isLoading = false;
                    activity.taskAddToListId = null;
                }
            }
        }
    }

    /**
     * Clears isLoading, then shows a dialog for a non-negative id, or a toast for -1 when the
     * message is non-empty. The spinner is hidden unless this is a paused standalone activity,
     * where onResume handles it. An embedded profile's spinner belongs to the parent and is hidden
     * even while paused.
     */
    private void showError(int dialogId, String errorMsg) {
        isLoading = false;

        if (!isPaused || getParent() != null) {
            hideLoading();
        }

        if (dialogId >= 0) {
            this.errorMsg = errorMsg;
            // Removing first discards any cached dialog, so onCreateDialog runs again with the new
            // errorMsg.
            removeDialog(dialogId);
            showDialog(dialogId);
        } else if (!TextUtils.isEmpty(errorMsg)) {
            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Swaps the refresh icon for the rotating spinner; hideLoading reverses the swap.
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

    private void hideLoading() {
        if (icRefresh != null) {
            icRefresh.setVisibility(View.VISIBLE);
        }
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
            loadingBar.clearAnimation();
        }
    }

    /**
     * Lets the static task classes read the account id.
     */
    public String getAccountId() {
        return accountId;
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
