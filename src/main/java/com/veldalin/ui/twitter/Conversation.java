/*
 * Shows the direct messages between one account and one other user as a list, read from a content
 * provider query filtered by account id and user id and ordered newest first. onCreate resolves
 * the account and user from the intent, runs the query, builds a PagedCursorAdapter over the
 * result and, when the intent action asks for it, calls getNew to fetch fresh messages on a
 * background thread. Background threads report back through the showNew, showError and toastDelete
 * runnables on the UI thread, which act on the static INSTANCE rather than on the object that
 * started the work. The first visible row and its offset are saved in onSaveInstanceState and
 * reapplied in onResume. A saved action stored in the bundle keeps a recreated activity from
 * fetching again.
 */
package com.veldalin.ui.twitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.Space;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.ui.PagedCursorAdapter;

public class Conversation extends ListActivity {
    public static final String EXTRAS_ACCOUNT_ID = "ui.twitter.conversation.account_id";
    public static final String EXTRAS_USER_ID = "ui.twitter.conversation.user_id";
    public static final String ACTION_GET_UPDATES = "ui.twitter.conversation.get_updates";
    /**
     * Put into the intent when an instance is recreated from a bundle; onCreate then clears the
     * action without calling getNew, so recreation does not start another fetch.
     */
    public static final String ACTION_SAVED_INSTANCE = "ui.twitter.conversation.saved_instance";
    private static final String BUNDLE_KEY_CURRENT_PAGE = "ui.twitter.conversation.crtPage";
    private static final String BUNDLE_KEY_ACTION = "ui.twitter.conversation.action";
    private static final String BUNDLE_KEY_LOADING_NEW = "ui.twitter.conversation.isLoadingNew";
    private static final String FONT_SIZE_DEFAULT = "14";

    /**
     * Used both by the query in onCreate and by the adapter, so the two cursors have the same
     * columns in the same order.
     */
    private static final String[] DM_PROJECTION = new String[] {
            "_id",
            "my_dm_id",
            "sender_id",
            "recipient_id",
            "message",
            "dm_sent",
            "dm_type",
            "screen_name",
            "full_name",
            "avatar_url",
            "protected"
    };

    private static final int DIALOG_SQLITE_ERROR = 0;
    /**
     * -1 means no dialog is pending; showError opens a dialog only when this is 0 or more.
     */
    private int dialogId = -1;
    /**
     * Set in onCreate and onResume and cleared in onDestroy, so the posted runnables work on
     * whichever instance is live rather than on a destroyed one.
     */
    private static Conversation INSTANCE = null;
    private String errorMsg = "";


    private SharedPreferences sharedPrefs;
    private Animation aniRotate;
    private View listLoading;
    private View loadingBar;
    private View icRefresh;
    private Cursor myCursor;
    private String accountId;
    /**
     * -1 when the intent has no user id extra.
     */
    private long userId;
    private int crtPage = 1;
    private boolean isLoadingNew = false;
    private boolean useFullName = false;
    private int fontSize = Integer.parseInt(FONT_SIZE_DEFAULT);
    private boolean showAvatars = true;
    private boolean showAbsoluteTime = false;

    /**
     * -1 means there is no scroll position to restore; both are filled in onSaveInstanceState and
     * used once in onResume.
     */
    private int savedPos = -1;
    private int savedY = -1;

    private TwitterServiceManager srvManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        Utils.enableDump(getApplicationContext());
        INSTANCE = this;

        // load data if needed
        if (AccountManager.getCurrentAccount() == null) {
            // Loads the current account only if none is loaded yet, because the account id and
            // Twitter id lookups below depend on it.
            AccountManager.loadCurrentAccount(getApplicationContext());
        }
        final Intent intent = getIntent();

        if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
            accountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
        } else {
            accountId = AccountManager.getCurrentAccountId();
        }

        // restore saved value
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_KEY_CURRENT_PAGE)) {
                crtPage = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_PAGE);
            }
            // A saved action replaces the intent's action, so the action check at the end of
            // onCreate sees ACTION_SAVED_INSTANCE instead of the fetch action.
            if (savedInstanceState.containsKey(BUNDLE_KEY_ACTION)) {
                intent.setAction(savedInstanceState.getString(BUNDLE_KEY_ACTION));
            }
        }

        if (intent.hasExtra(EXTRAS_USER_ID)) {
            userId = intent.getLongExtra(EXTRAS_USER_ID, -1);
        } else {
            userId = -1;
        }
        
        // With no data URI, the direct messages table is used, and with no action a fetch is
        // started, so a plain launch loads new messages.
        if (intent.getData() == null) {
            intent.setData(DB.Twitter.DirectMessages.URI);
        }
        if (intent.getAction() == null) {
            intent.setAction(ACTION_GET_UPDATES);
        }

        srvManager = TwitterServiceManager.getInstance();

        setContentView(R.layout.conversation);

        // Must follow setContentView because it looks up title bar views, and must precede getNew
        // because showLoading uses icRefresh and loadingBar.
        initUI();

        ListView listView = getListView();
        listView.setItemsCanFocus(true);
        listView.setOnCreateContextMenuListener(this);
        
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        useFullName = sharedPrefs.getBoolean(getString(R.string.fullname_key), false);
        fontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
        showAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
        showAbsoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);

        if (myCursor != null) {
            stopManagingCursor(myCursor);
        }
        // When userId equals the account's own Twitter id the selection becomes "sender_id = ? AND
        // recipient_id = ?", matching only messages to itself; otherwise OR matches both
        // directions, e.g. userId 42 gives sender_id = 42 OR recipient_id = 42 within the account.
        try {
            myCursor = DbProvider.contentResolver.query(getIntent().getData(),
                    DM_PROJECTION,

                    "account_id = ? AND (" +
                        "sender_id = ?" + (AccountManager.getTwitterID(accountId) == userId ? " AND " : " OR ") +
                        "recipient_id = ?)",

                    new String[] {
                            String.valueOf(accountId),
                            String.valueOf(userId),
                            String.valueOf(userId)
                    },
                    "my_dm_id DESC");
            startManagingCursor(myCursor);
        } catch (SQLiteException e) {
            // The query failed, so the adapter is never created; showError opens the SQLite
            // dialog, whose OK button finishes the activity.
            errorMsg = e.getMessage();
            dialogId = DIALOG_SQLITE_ERROR;
            runOnUiThread(showError);
            return;
        }

        createAdapter();
        // An empty result inflates the loading stub so the list area shows progress until showNew
        // hides it.
        if (myCursor.moveToFirst()) {
            listLoading = null;
        } else {
            final ViewStub stub = (ViewStub) findViewById(R.id.stub_loading);
            listLoading = stub.inflate();
        }

        final String myAction = intent.getAction();
        if (myAction != null) {
            // Clearing the action means onSaveInstanceState stores ACTION_SAVED_INSTANCE, so a
            // later recreation does not fetch again.
            if (myAction.equals(ACTION_GET_UPDATES)) {
                intent.setAction(null);
                getNew();
            } else  if (myAction.equals(ACTION_SAVED_INSTANCE)) {
                intent.setAction(null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        INSTANCE = this;
        // Restores the saved scroll position and moves the cursor to one row before the first
        // visible item, then resets both values so the restore runs only once.
        if (savedPos >= 0) {
            getListView().setSelectionFromTop(savedPos, savedY);
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.moveToPosition(savedPos - 1);
            }
            savedPos = -1;
            savedY = -1;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        final ListView list = getListView();
        // Records the first visible position and the pixel offset of its top; an empty list has no
        // child, so the offset falls back to 0.
        savedPos = list.getFirstVisiblePosition();
        final View v = list.getChildAt(0);
        savedY = v != null ? v.getTop() : 0;

        outState.putInt(BUNDLE_KEY_CURRENT_PAGE, crtPage);
        outState.putBoolean(BUNDLE_KEY_LOADING_NEW, isLoadingNew);

        // A null action means any requested fetch was already started, so the bundle gets
        // ACTION_SAVED_INSTANCE to stop onCreate from fetching again.
        final String myAction = getIntent().getAction();
        if (myAction == null) {
            outState.putString(BUNDLE_KEY_ACTION, Conversation.ACTION_SAVED_INSTANCE);
        } else {
            outState.putString(BUNDLE_KEY_ACTION, myAction);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Clears any pending error, so a showError that runs after the pause shows neither a
        // dialog nor a toast.
        dialogId = -1;
        errorMsg = "";
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears INSTANCE only when it still points here, because a newer instance may already
        // have replaced it.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchSpace.class));
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter item is a cursor moved to the clicked row, so its my_dm_id identifies the
        // message to open.
        final Cursor c = (Cursor) l.getItemAtPosition(position);
        final Intent iMessage = new Intent(this, Message.class);
        iMessage.putExtra("ui.twitter.message.message_id",
                c.getLong(c.getColumnIndex("my_dm_id")));
        iMessage.putExtra("ui.twitter.message.account_id", accountId);
        startActivity(iMessage);
    }

    /**
     * Keeps scrolling up while the first visible position is above 2; once it reaches 2 or less,
     * the posting stops.
     */
    private void callMe() {
        final int pos = getListView().getFirstVisiblePosition();
        if (pos > 2) {
            getListView().getHandler().post(scrollUp);
        }
    }

    // scrolls towards the top in steps, repeating until near the first item
    private final Runnable scrollUp = new Runnable() {
        @Override
        public void run() {
            final int pos = getListView().getFirstVisiblePosition();
            // Steps by a quarter of the position, e.g. 40 goes to 30 and then to 23; below 4 the
            // quarter is 0, so it jumps to position 1, which ends the loop.
            final int count = pos >> 2;
            getListView().setSelection(count >= 1 ? pos - count : 1);
            callMe();
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.context_title_dm);
        getMenuInflater().inflate(R.menu.context_dm, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads the long-pressed row's id before the switch so the delete dialog's callback can
        // use it after the menu closes.
        final Cursor c = (Cursor) getListAdapter().getItem(
                ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        final long dmId = c.getLong(c.getColumnIndex("my_dm_id"));
        switch (item.getItemId()) {
            case R.id.context_delete:
                final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.context_delete)
                        .setMessage(R.string.remove_dm_ask);
                deleteDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the message of the row that was long-pressed.
                        removeDM(dmId);
                    }
                });
                deleteDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                deleteDialog.show();
                break;
            case R.id.context_view_dm:
                final Intent iMessage = new Intent(this, Message.class);
                iMessage.putExtra("ui.twitter.message.message_id", dmId);
                iMessage.putExtra("ui.twitter.message.account_id", accountId);
                startActivity(iMessage);
                break;
        }
        // Returns the superclass result for every item, including the two handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        AlertDialog dialog2 = null;
        switch (id) {
            // The message is read from errorMsg now, and both fields are reset afterwards so a
            // later showError does not show this dialog again.
            case DIALOG_SQLITE_ERROR:
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(R.string.error_title);
                dialog.setMessage(errorMsg);
                dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Conversation.this.finish();
                    }
                });

                errorMsg = "";
                dialogId = -1;
                dialog2 = dialog.create();
                break;
        }
        // Null for any id other than DIALOG_SQLITE_ERROR.
        return dialog2;
    }

    private void createAdapter() {
        // Gets the same URI, projection, selection, arguments and order as the query in onCreate.
        // The name column is full_name or screen_name depending on the preference. The four
        // columns map in order to the four view ids.
        final PagedCursorAdapter dmAdapter = new PagedCursorAdapter(
                this,                           // Activity
                new int[] {R.layout.timeline_item}, // View to inflate
                myCursor,                       // initial cursor
                new String[] {                  // fields pulled from Cursor
                    "avatar_url",
                    useFullName ? "full_name" :
                            "screen_name", // DB fields
                    "message",
                    "dm_sent"
                },
                new int[] {                     // View IDs that will be set for above fields
                    R.id.preview,
                    R.id.name,
                    R.id.message,
                    R.id.updated
                },

                getIntent().getData(),
                DM_PROJECTION,
                "account_id = ? AND (" +
                        "sender_id = ?" + (AccountManager.getTwitterID(accountId) == userId ? " AND " : " OR ") +
                        "recipient_id = ?)",

                new String[] {
                        String.valueOf(accountId),
                        String.valueOf(userId),
                        String.valueOf(userId)
                },
                "my_dm_id DESC",
                null
        );

        // set the ViewBinder to handle the content
        final BinderDM dmBinder = new BinderDM(this, fontSize, showAvatars, showAbsoluteTime);
        // The binder gets the font size, avatar and absolute time preferences read in onCreate, so
        // this must run after they are loaded.
        dmAdapter.setViewBinder(dmBinder);

        setListAdapter(dmAdapter);
    }

    private void initUI() {
        aniRotate = Utils.createAniRotate();

        findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent iHome = new Intent(Conversation.this, Space.class);
                // CLEAR_TOP returns to an existing Space activity and closes the activities above
                // it.
                iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(iHome);
            }
        });
        loadingBar = findViewById(R.id.titlebar_loading);
        icRefresh = findViewById(R.id.titlebar_refresh);
        icRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getNew();
            }
        });
        findViewById(R.id.titlebar_compose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Looks up the other user's screen name by userId; if no author row exists, the
                // compose button does nothing.
                final Cursor c = DbProvider.contentResolver.query(
                        ContentUris.withAppendedId(DB.Twitter.Authors.URI, userId),
                        new String[] {
                            "_id",
                            "screen_name"
                        }, null, null, null);
                if (!c.moveToFirst()) {
                    c.close();
                    return;
                }
                final String name = c.getString(c.getColumnIndex("screen_name"));
                c.close();

                Composer.clearAccountSelectorArrays();
                final Intent iComposer = new Intent(getApplication(), Composer.class);
                iComposer.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
                // The screen name is prefixed with "@" and passed as the recipient of a new direct
                // message.
                iComposer.putExtra("com.veldalin.ui.composer.to", "@" + name);
                iComposer.putExtra("com.veldalin.ui.account_id", accountId);
                startActivity(iComposer);
            }
        });
        findViewById(R.id.titlebar_search).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent searchIntent = new Intent(getApplication(), SearchSpace.class);
                searchIntent.putExtra("ui.twitter.search.account.id", accountId);
                startActivity(searchIntent);
            }
        });

        final TextView tvTitle = (TextView) findViewById(R.id.titlebar_spring);
        tvTitle.setText(R.string.context_title_conversation);
        tvTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the title gives haptic feedback and scrolls the list back toward the
                // top.
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                callMe();
            }
        });
    }

    private void getNew() {
        // isLoadingNew blocks a second fetch until showNew or showError clears it.
        if (!isLoadingNew) {
            isLoadingNew = true;
            showLoading();

            // check if there is any new dm
            long id = (myCursor == null || myCursor.isClosed() || !myCursor.moveToFirst())
                    ? -1 : myCursor.getLong(myCursor.getColumnIndex("my_dm_id"));
            // Walks down from the newest row past messages the account sent, e.g. rows 105 (own)
            // and 103 (from the other user) give 103. If every row is the account's own, id
            // becomes -1.
            if (id > 0) {
                // skip the latest messages sent by this account
                while (myCursor.getLong(myCursor.getColumnIndex("sender_id")) == AccountManager.getTwitterID(accountId)) {
                    if (!myCursor.moveToNext()) {
                        id = -1;
                        break;
                    }
                }
                if (id > 0) {
                    id = myCursor.getLong(myCursor.getColumnIndex("my_dm_id"));
                }
            }

            final long _id = id;

            final Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        // The id found above goes in as the second argument of getDirectMessages.
                        srvManager.getDirectMessages(accountId,
                                _id , -1);
                    } catch (ConnectionException e) {
                        // On a connection failure the text id is turned into errorMsg, and showNew
                        // is skipped so the old cursor stays in place.
                        errorMsg = getString(e.getTextId());
                        runOnUiThread(showError);
                        return;
                    }
                    runOnUiThread(showNew);
                }
            };
            // Low priority keeps the network thread from competing with the UI thread.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    private void removeDM(final long id) {
        // Does not set isLoadingNew, so a refresh can run at the same time. toastDelete or
        // the error toast below hides the spinner.
        showLoading();
        new Thread() {
            @Override
            public void run() {
                try {
                    // On success toastDelete hides the spinner and confirms the removal; the list
                    // is not requeried here.
                    srvManager.removeDM(accountId, id);
                } catch (ConnectionException e) {
                    final String msg = getString(e.getTextId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If no instance is live, neither the spinner change nor the toast
                            // happens.
                            if (INSTANCE != null) {
                                INSTANCE.hideLoading();
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    return;
                }
                runOnUiThread(toastDelete);
            }
        }.start();
    }

    /**
     * Swaps the refresh icon for the rotating spinner; hideLoading below reverses it.
     */
    private void showLoading() {
        icRefresh.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.startAnimation(aniRotate);
    }

    private void hideLoading() {
        icRefresh.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        loadingBar.clearAnimation();
    }
    
    /**
     * Runs on the UI thread after a fetch succeeds. It hides the empty-list stub and takes over
     * the adapter's current cursor as myCursor. It then requeries so fetched messages appear, and
     * clears isLoadingNew last.
     */
    private final Runnable showNew = new Runnable() {
        @Override
        public void run() {
            if (INSTANCE != null) {
                if (INSTANCE.listLoading != null) {
                    INSTANCE.listLoading.setVisibility(View.GONE);
                }

                // update the cursor of the current adapter
                final PagedCursorAdapter cursorAdapter = (PagedCursorAdapter) INSTANCE.getListAdapter();
                if (INSTANCE.myCursor != null) {
                    INSTANCE.stopManagingCursor(INSTANCE.myCursor);
                }
                INSTANCE.myCursor = cursorAdapter.getCursor();
                INSTANCE.startManagingCursor(INSTANCE.myCursor);
                INSTANCE.myCursor.requery();

                INSTANCE.hideLoading();
                INSTANCE.isLoadingNew = false;
            }
        }
    };

    /**
     * The confirmation toast is shown even when no instance is live, using this object's
     * application context.
     */
    private final Runnable toastDelete = new Runnable() {
        @Override
        public void run() {
            if (INSTANCE != null) {
                INSTANCE.hideLoading();
            }
            Toast.makeText(Conversation.this.getApplicationContext(), R.string.remove_dm,
                    Toast.LENGTH_LONG).show();
        }
    };

    private final Runnable showError = new Runnable() {
        @Override
        public void run() {
            // Nothing is shown once the activity is gone or has no window.
            if (INSTANCE == null || INSTANCE.getWindow() == null) {
                return;
            }
            // Clears the loading state only when a fetch was running.
            if (INSTANCE.isLoadingNew) {
                if (INSTANCE.listLoading != null) {
                    INSTANCE.listLoading.setVisibility(View.GONE);
                }
                INSTANCE.isLoadingNew = false;
            }

            INSTANCE.hideLoading();
            // The SQLite path sets dialogId and gets a dialog, while connection errors leave it at
            // -1 and get a toast with errorMsg.
            if (dialogId >= 0) {
                INSTANCE.showDialog(dialogId);
            } else if (!TextUtils.isEmpty(errorMsg)) {
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    };

}
