/*
 * Shows one update as the header of a list whose rows are its comments, read from the local
 * content provider and fetched from a server when missing or out of date. onCreate reads
 * preferences and the account, then calls the childOnCreate hook, where the query parameters,
 * views and adapter are set up. It then starts the header query, and onQueryComplete chains the
 * header result into the list query and decides whether to load from the server. Server calls are
 * BackgroundCommand objects run by BackgroundTask and tracked in the tasks map by command id;
 * results return through beforeBackgroundCall, afterBackgroundCall and onBackgroundCallError. A
 * Holder carries the tasks map, the comment count and a restart flag across configuration changes,
 * and restoreState reattaches them.
 */
package com.veldalin.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.R;
import com.veldalin.common.LoadingTask;
import com.veldalin.common.NotifyingAsyncQueryHandler;
import com.veldalin.core.AccountManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.adapter.ArticleAdapter;
import com.veldalin.ui.facebook.FacebookPeople;
import com.veldalin.ui.util.CustomListView;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.ui.util.LinkSpan;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.ui.AltCursorAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The base class that manages the displaying a list of comments
 */
public abstract class BaseUpdate extends ListActivity implements
        AdapterView.OnItemSelectedListener,
        NotifyingAsyncQueryHandler.NotifyingAsyncQueryListener, View.OnLongClickListener {
    /**
     * Log tag for Utils.printLogInfo; the static BackgroundTask logs under it as well.
     */
    public static final String TAG = "BASE_UPDATE";

    /**
     * Intent extra with the id of the update to show; onCreate copies it into updateId, which is
     * also sent as the user id extra when the likes counter is tapped.
     */
    public static final String EXTRAS_UPDATE_ID = "ui.base.update.update_id";
    /**
     * Intent extra naming an account; it is applied only when the intent action starts with
     * "widget_" (see loadWidgetCurrentAccount).
     */
    public static final String EXTRAS_WIDGET_ACCOUNT = "ui.base.update.widget_account";    

    protected String updateId;
    /**
     * Parsed in onCreate from a string preference whose default is FONT_SIZE_DEFAULT; a stored
     * value that is not an integer makes Integer.parseInt throw there.
     */
    protected int fontSize = 14;
    protected boolean showAvatars = true;
    protected boolean showAbsoluteTime = false;
    /**
     * Runs content provider queries off the UI thread and reports each result to onQueryComplete,
     * tagged with the token it was started with.
     */
    protected NotifyingAsyncQueryHandler queryHandler;
    protected SharedPreferences sharedPrefs;
    /**
     * Account id that was current before a widget intent switched accounts; onDestroy switches
     * back to it through the same widget check.
     */
    protected String prevAccountId;
    protected String accountId;

    /**
     * Inflated by setHeaderView and added to the list as its first row (position 0); initView
     * binds the message widgets to it while the update has comments.
     */
    protected View headerView;
    /**
     * One-row cursor for the update itself; it is replaced by each QUERY_HEADER_TOKEN or
     * LOAD_UPDATE_TOKEN result and requeried and moved to its first row after likes or comments
     * change.
     */
    protected Cursor headerCursor;
    protected AltCursorAdapter listAdapter;
    /**
     * Comment rows. The adapter starts on whatever this holds at setListAdapter time, and
     * onQueryComplete swaps in each new result through changeCursor.
     */
    protected Cursor listCursor;
    protected GridView articleGrid;

    // widgets
    protected ScrollView scrollView;
    /**
     * Layout found by setEmptyView; initView binds to it instead of headerView while the update
     * has no comments. scrollView is looked up together with it and is the scroll offset source in
     * updateComments.
     */
    protected View emptyView;
    /**
     * The widget fields below belong to whichever of headerView or emptyView was passed last to
     * initView; each rebind overwrites them.
     */
    protected View groupProfile;
    protected View imgLoading;
    protected View listLoading;
    protected TextView tvName;
    protected TextView tvUpdated;
    protected TextView tvMessage;
    protected TextView tvComments;
    protected TextView tvLikes;
    protected ImageView btnLike;
    protected ImageView btnTrash;
    protected EditText edtComment;
    
    /**
     * Holds the dialog built last by onCreateDialog, whichever id it was for;
     * dismissProgressDialog checks it before dismissing.
     */
    protected ProgressDialog progressDlg;
    protected boolean showLinkContextMenu;
    /**
     * URL under the message selection when the context menu was built; onContextItemSelected
     * copies it and then clears it.
     */
    private String currentLink;
    /**
     * Vertical offset in pixels, carried between the header layout and the empty layout so the
     * message keeps its place when updateComments switches between them.
     */
    private int scrollY;
    private static final int CONTEXT_COPY_LINK = 0;

    /**
     * Tokens for queryHandler; onQueryComplete branches on them, and LOAD_UPDATE_TOKEN is reused
     * as a query token after the server fetch.
     */
    protected static final int QUERY_HEADER_TOKEN = 0;
    protected static final int QUERY_LIST_TOKEN = 1;

    /**
     * Background command tokens. A command's default id is String.valueOf(token), so by default
     * only one task per token can be in the tasks map at a time.
     */
    protected static final int SEND_COMMENT_TOKEN = 105;
    protected static final int LOAD_LIST_TOKEN = 100;
    protected static final int LOAD_UPDATE_TOKEN = 106;
    protected static final int LIKE_UPDATE_TOKEN = 102;
    protected static final int DELETE_UPDATE_TOKEN = 103;
    protected static final int DELETE_COMMENT_TOKEN = 104;

    protected static final int DIALOG_SENDING = 0;
    protected static final int DIALOG_LOADING = 1;

    /**
     * Once the update's comment count reaches this value, the cached comment rows are kept even if
     * their number differs (see the QUERY_LIST_TOKEN branch).
     */
    protected static final int PER_PAGE = 300;
    protected static final String FONT_SIZE_DEFAULT = "14";

    // loading tasks
    protected Map<String, BackgroundTask> tasks;

    protected Animation animRotate;
    
    /**
     * Holder returned by onRetainNonConfigurationInstance before a restart, or null on a fresh
     * start; restoreState reads it.
     */
    private Holder holder;
    /**
     * Comment count before the latest send or delete; updateComments compares it with the new
     * count to decide whether to switch between the header and empty layouts.
     */
    protected int prevCommentsCount;
    /**
     * Stays null until restoreState copies the Holder's flag, which is always set to true, so a
     * non-null value means the activity was rebuilt from retained state.
     */
    protected Boolean afterScreenFlip;

    // gets called when the activity starts
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for a 32-bit window format with dithering and keeps the soft keyboard hidden when
        // the screen opens.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Utils.enableDump(getApplicationContext());

        // create and initializes a NotifyingAsyncQueryHandler to handle the database queries
        queryHandler = new NotifyingAsyncQueryHandler(DbProvider.contentResolver, this);
        // load app wide prefs
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        fontSize = Integer.parseInt(sharedPrefs.getString(getString(R.string.text_size_key),
                FONT_SIZE_DEFAULT));
        showAvatars = sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true);
        showAbsoluteTime = sharedPrefs.getBoolean(getString(R.string.absolute_time_key), false);
        // The wrapper synchronizes single get, put and remove calls on the map; iterating over
        // keySet or values still walks the map without holding its lock.
        tasks = Collections.synchronizedMap(
                new HashMap<String, BackgroundTask>());
        
        // gets selected account id from intent or first account
        loadCurrentAccount();
        // Read after loadCurrentAccount, so an account switched by a widget intent is already
        // current when the subclass builds its queries.
        updateId = getIntent().getStringExtra(EXTRAS_UPDATE_ID);

        // Must run before the header query: startQuery reads updateUri and the other header
        // fields, which remain null unless the hook called setHeaderCursor, and initListView needs
        // the list view from the content view.
        childOnCreate();
        // initialize the list
        initListView();
        // executes the query
        queryHandler.startQuery(QUERY_HEADER_TOKEN, updateUri,
                updateProjection, updateSelection, updateSelectionArgs, updateSortOrder);
        // Only stored here; the retained tasks are reattached later, when initView calls
        // restoreState after the header query completes.
        holder = (Holder) getLastNonConfigurationInstance();

        Utils.printLogInfo(TAG, "onCreate(): start query for update.");

    }

    /** Hook method for overwrite */
    protected void childOnCreate() {
        Utils.printLogInfo(TAG, "childOnCreate()");
    }

    // #-# Context Menus ##################################################################//
    // creates context menu when requested
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Collects the link spans in the message text, and LinkSpan picks the URL that the message
        // view's current selection falls on.
        ArrayList<LinkSpan> urlSpanList = LinkSpan.getUrlSpans(tvMessage.getText());
        currentLink = LinkSpan.getSelectedUrlFromTextView(urlSpanList, tvMessage);

        // add the copy link menu item only when a link was selected
        if (!TextUtils.isEmpty(currentLink)) {
            // When a link is found, the existing items and header are dropped so the menu offers
            // only the copy link entry.
            menu.clear();
            menu.clearHeader();
            menu.setHeaderTitle(R.string.opt_copy);
            menu.add(0, CONTEXT_COPY_LINK, 0, getString(R.string.copy_url));
        }

        // A menu opened for any view other than the message clears the flag that onLongClick set.
        if (v.getId() != R.id.update_message) {
            showLinkContextMenu = false;
        }
    }

    // Method called when an item from the contexual menu is clicked
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_COPY_LINK:
                // currentLink is reset after copying, so a later menu cannot copy a stale link
                // unless onCreateContextMenu finds a new one.
                if (currentLink != null) {
                    Utils.copyToClipboard(this, currentLink);
                    currentLink = null;
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    // ---- Methods for the options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // tvMessage is null until initView first runs, which happens only after a query completes,
        // so the copy item stays disabled until then.
        CharSequence txt = (tvMessage == null) ? null : tvMessage.getText();
        menu.findItem(R.id.opt_copy).setEnabled(txt != null && !TextUtils.isEmpty(txt.toString()));
        return super.onPrepareOptionsMenu(menu);
    }

    // called when an option in the menu is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Copies the whole message text, not one link. The method returns false whether or not it
        // copied anything.
        final String content = tvMessage.getText().toString(); 
        switch (item.getItemId()) {
            case R.id.opt_copy:
                Utils.copyToClipboard(this, content);
                break;
        }
        return false;
    }

    /**
     * Loads the saved account when none is in memory, records it as prevAccountId, lets a widget
     * intent switch to another one, and stores the resulting id in accountId.
     */
    protected void loadCurrentAccount() {
        if (AccountManager.getCurrentAccount() == null) {
            AccountManager.loadCurrentAccount(getApplicationContext());
        }
        Intent intent = getIntent();

        prevAccountId = AccountManager.getCurrentAccountId();
        loadWidgetCurrentAccount(intent, intent.getStringExtra(EXTRAS_WIDGET_ACCOUNT));
        accountId = AccountManager.getCurrentAccountId();
        Utils.printLogInfo(TAG, "loadCurrentAccount() " + accountId);
    }
    
    /**
     * Changes the app-wide current account only for intents whose action starts with "widget_" and
     * that carry EXTRAS_WIDGET_ACCOUNT; onDestroy calls it with prevAccountId to switch back.
     */
    protected void loadWidgetCurrentAccount(Intent intent, String accId) {
        String myAction = intent.getAction();
        if (myAction != null && myAction.startsWith("widget_") && intent
                .hasExtra(EXTRAS_WIDGET_ACCOUNT)) {
            AccountManager.setCurrentAccount(getApplicationContext(), accId);
            AccountManager.getCurrentAccountId();
        }
    }
    
    /**
     * Returns true when a retained Holder exists. initView calls this at the end of every bind,
     * and holder is never cleared here, so each rebind reattaches the retained tasks again.
     */
    protected boolean restoreState() {
        boolean restore = true;

        if (holder != null) {
            Utils.printLogInfo(TAG, "restoreState() tasks=" + holder.tasks);
            tasks = holder.tasks;
            afterScreenFlip = holder.afterFlip;
            prevCommentsCount = holder.prevCommentsCount;
            if (tasks != null) {
                for (String id : tasks.keySet()) {
                    BackgroundTask task = tasks.get(id);

                    // Points each surviving task at this new instance so that its completion
                    // callbacks reach it, and restarts the spinner; showAnimLoading needs
                    // imgLoading, which initLoadingView sets.
                    task.attachContext(this);
                    task.command.getToken();
                    showAnimLoading();
                }
            }
        } else {
            restore = false;
        }
        return restore;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Utils.printLogInfo(TAG, "onPause()");
    }

    // restarts queries when comming back from other activities (ie. after adding a new update)
    @Override
    protected void onResume() {
        // Requeries only cursors that are not on their first row and moves them back to it; a
        // cursor still on row 0 is left alone.
        super.onResume();
        Utils.printLogInfo(TAG, "onResume()");
        if (headerCursor != null && !headerCursor.isFirst()) {
            headerCursor.requery();
            headerCursor.moveToFirst();
        }
        if (listCursor != null && !listCursor.isFirst()) {
            listCursor.requery();
            listCursor.moveToFirst();
        }
    }

    // called before the activity is destroyed (on screen orientation change)
    // stores the running tasks so they survive the restart
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The same tasks map object is passed on, so the new instance sees the same running
        // entries; afterFlip is always true here.
        Holder holder = new Holder();

        holder.tasks = tasks;
        holder.afterFlip = true;
        holder.prevCommentsCount = prevCommentsCount;
        Utils.printLogInfo(TAG, "onRetainNonConfigurationInstance " + holder);
        return holder;
    }

    // method called when the activity ends
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        Intent intent = getIntent();
        // For widget intents, switches the current account back to the one recorded at start.
        loadWidgetCurrentAccount(intent, prevAccountId);
        
        if (tasks != null && tasks.size() > 0) {
            // Detaches each running task from this dying instance; onPostExecute skips all
            // callbacks when getContext() is null, and the next instance reattaches the tasks in
            // restoreState.
            for (BackgroundTask task : tasks.values()) {
                task.detachContext();
            }
        }
        Utils.printLogInfo(TAG, "onDestroy()");
    }

    // #-# Dialog management ###############################################################//
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are cached per id by Activity, so each id is built once; both ids give
        // an indeterminate ProgressDialog that differs only in its message.
        Dialog dialog;

        switch (id) {
            case DIALOG_SENDING:
                progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.compose_progress_message));
                progressDlg.setIndeterminate(true);
                dialog = progressDlg;
                break;

            case DIALOG_LOADING:
                progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.loading_post));
                progressDlg.setIndeterminate(true);
                dialog = progressDlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // The cast needs the layout's list to be a CustomListView; any other ListView throws
        // ClassCastException here.
        CustomListView lv = (CustomListView) getListView();

        // Hack to focus on the header when it is selected
        if (headerView != null && position == 0) {
            // Position 0 is the header row. Letting descendants take focus first lets the header's
            // own widgets take focus; rows after it give focus back to the list itself.
            lv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            headerView.requestFocus(lv.getFocusDirection());
        } else if (position > 0 && !lv.isFocused()) {
            lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            lv.requestFocus();
        }
    }

    public void onNothingSelected(AdapterView<?> v) {
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    }
    // #-# Methods for setting up lists and views #########################################//

    protected Uri updateUri;
    protected String[] updateProjection;
    protected String updateSelection;
    protected String[] updateSelectionArgs;
    protected String updateSortOrder;

    /** Stores the header cursor info for later */
    protected void setHeaderCursor(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Utils.printLogInfo(TAG, "setHeaderCursor()");
        updateUri = uri;
        updateProjection = projection;
        updateSelection = selection;
        updateSelectionArgs = selectionArgs;
        updateSortOrder = sortOrder;
    }

    /**
     * List query parameters set by setListCursor; onQueryComplete starts the QUERY_LIST_TOKEN
     * query with them once the header row is found.
     */
    protected Uri listUri;
    protected String[] listProjection;
    protected String listSelection;
    protected String[] listSelectionArgs;
    protected String listSortOrder;

    /** Stores the list cursor info for later */
    protected void setListCursor(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Utils.printLogInfo(TAG, "setListCursor()");
        listUri = uri;
        listProjection = projection;
        listSelection = selection;
        listSelectionArgs = selectionArgs;
        listSortOrder = sortOrder;
    }

    protected void setListAdapter(int[] bindObjects, String[] cursorFields, int[] viewFields,
            AltCursorAdapter.ViewBinder viewBinder) {
        // listCursor may still be null here when the list query has not completed; onQueryComplete
        // later gives the adapter the real cursor through changeCursor.
        listAdapter = new AltCursorAdapter(this, bindObjects, listCursor, cursorFields, viewFields);
        listAdapter.setViewBinder(viewBinder);
        setListAdapter(listAdapter);
    }

    protected void setEmptyView(int id) {
        emptyView = findViewById(id);
        // scroll_view is looked up in the activity's layout, not inside the empty view.
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
    }

    protected void setHeaderView(int resId) {
        headerView = getLayoutInflater().inflate(resId, null);
        // the order of the next calls is precise, can not be inversed,
        // otherwise the list on the phone will display a two header views!?
        getListView().removeHeaderView(headerView);
        getListView().addHeaderView(headerView);
    }

    /**
     * Creates and sets up the grid for the related articles
     * 
     * @param parent the view that contains the grid
     * @param gridId the id of the grid view
     */
    protected void setArticleGridView(View parent, int gridId) {
        // Gives the grid an empty ArticleAdapter and forwards item clicks to onArticleClick, which
        // subclasses may override.
        articleGrid = (GridView) parent.findViewById(gridId);
        articleGrid.setAdapter(new ArticleAdapter(this));
        articleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                onArticleClick(parent, v, position, id);
            }
        });
    }

    protected void onArticleClick(AdapterView<?> parent, View v, int position,
            long id) {
        // Looks up the tapped article's URL in the grid's adapter; an empty or null URL is
        // ignored.
        ArticleAdapter adapter = (ArticleAdapter) parent.getAdapter();
        String url = adapter.getArticles().get(position).url ;
        
        if (!TextUtils.isEmpty(url)) {
            Intent iBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Tags the browser intent with this app's package name as the application id, which
            // the browser uses to reuse one window for links from the same app.
            iBrowser.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            startActivity(iBrowser);
        }
    }

    /** Initializes the list view */
    protected void initListView() {
        Utils.printLogInfo(TAG, "initListView()");
        // Lets rows and the header contain focusable widgets, routes selection changes to
        // onItemSelected and registers the list for long-press context menus.
        ListView lv = getListView();
        lv.setOnItemSelectedListener(this);
        lv.setItemsCanFocus(true);
        lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        registerForContextMenu(lv);
    }

    // #-# Message-specific views management ################################################//

    private void doInitHeaderView() {
        Utils.printLogInfo(TAG, "doInitHeaderView()");
        initView(headerView);
    }

    private void doInitEmptyView() {
        Utils.printLogInfo(TAG, "doInitEmptyView()");
        initView(emptyView);
    }

    /**
     * Sets up the message view for either the header or the empty view
     * 
     * @param v the view to set up
     */
    protected void initView(View v) {
        // message data
        groupProfile = v.findViewById(R.id.update_profile);
        // Registered so that a long press on the profile area also calls onCreateContextMenu.
        registerForContextMenu(groupProfile);
        tvName = (TextView) v.findViewById(R.id.update_profile_name);
        tvUpdated = (TextView) v.findViewById(R.id.update_updated);
        tvMessage = (TextView) v.findViewById(R.id.update_message);
        // The listeners are cleared and then set again on every bind, because initView runs for
        // the header view and the empty view each time the layout changes.
        tvMessage.setOnCreateContextMenuListener(null);
        tvMessage.setOnCreateContextMenuListener(this);
        tvMessage.setOnLongClickListener(null);
        tvMessage.setOnLongClickListener(this);
        tvComments = (TextView) v.findViewById(R.id.update_comments_count);
        tvLikes = (TextView) v.findViewById(R.id.update_likes_count);

        // Only the owner's update shows the delete icon; pressing it asks for confirmation before
        // the subclass's deleteUpdate runs.
        if (isMyUpdate()) {
            // "trash" delete icon
            btnTrash = (ImageView) v.findViewById(R.id.update_delicon);
            btnTrash.setVisibility(View.VISIBLE);
            btnTrash.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder deleteDialog = new AlertDialog.Builder(
                            BaseUpdate.this)
                            .setTitle(R.string.context_delete).setMessage(
                                    getDeleteUpdateMsg());
                    deleteDialog.setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    deleteUpdate();
                                }
                            });
                    deleteDialog.setNegativeButton(R.string.button_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.cancel();
                                }
                            });
                    deleteDialog.show();
                }
            });
        }

        // comment button
        final View commentBtn = findViewById(R.id.btn_comment);
        commentBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves the count before sending so that updateComments can tell whether the first
                // comment was added and the header layout is needed.
                prevCommentsCount = getCommentsCount();
                sendComment(edtComment.getText().toString());
            }
        });

        edtComment = (EditText) findViewById(R.id.edit_comment);
        edtComment.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable s) {
                commentBtn.setEnabled(s.length() > 0);
            }
        });
        commentBtn.setEnabled(edtComment.getText().length() > 0);
        
        // Runs last so that retained tasks show the spinner again after the widgets are bound.
        restoreState();
    }

    // common onLongClick listener
    @Override
    public boolean onLongClick(View v) {
        boolean result = true;

        switch (v.getId()) {
            case R.id.update_message:
                Utils.printLogInfo(TAG, "onLongClick() for tvMessage");
                // long clicking a link
                showLinkContextMenu = true;
                // Sets the flag first and then opens the message view's menu directly;
                // onCreateContextMenu keeps the flag because the view id matches.
                openContextMenu(tvMessage);
                break;

            default:
                result = false;
        }
        return result;
    }

    /**
     * Displays the profile picture for the update
     * 
     * @param v the view that contains the avatar imageview
     * @param url the URL of the avatar
     */
    protected void initProfileAvatar(View v, String url) {
        // image - tries to get the image picture
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // Reads the avatar preference again instead of using the showAvatars field, so a change
        // made after onCreate takes effect on the next bind.
        boolean showAvatars = sharedPrefs.getBoolean(getString(
                R.string.show_avatars_key), true);
        ImageView img = null;

        if (v != null) {
            img = (ImageView) v.findViewById(R.id.update_profile_preview);
            img.setVisibility(showAvatars ? View.VISIBLE : View.GONE);
        }

        // Asks ImageDownloader for a 72 by 72 picture together with the screen density, a cache
        // folder and a fallback drawable.
        ImageDownloader.getInstance().getPicture(img, url, 72, 72,
                getResources().getDisplayMetrics().density,
                "/Android/data/com.veldalin/cache/avatars/", R.drawable.john_doe_large,
                DB.Accounts.TYPE_FACEBOOK);
    }
    
    // #-# ActionBar ########################################################################//
    protected void initActionBarView() {
        // Sets up the spinner view, the logo and the title; the spinner must exist before any
        // showAnimLoading call.
        Utils.printLogInfo(TAG, "initActionBarView()");

        initLoadingView();
        // "Home" icon
        View vwHome = findViewById(R.id.titlebar_logo);
        vwHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent iHome = new Intent(BaseUpdate.this, Space.class);
                // CLEAR_TOP brings an existing Space instance to the front and finishes the
                // activities above it in the task, including this one.
                iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(iHome);
            }
        });

        TextView tvActionBar = (TextView) findViewById(R.id.titlebar_spring);
        tvActionBar.setText(getTitleText());
        tvActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Tapping the title scrolls the list back to the top in steps (see runScrollUp).
                scrollUpList();
            }
        });
    }

    private void initLoadingView() {
        imgLoading = findViewById(R.id.titlebar_loading);
        animRotate = Utils.createAniRotate();
    }

    protected String getTitleText() {
        return getString(R.string.base_update_title);
    }

    // #-# Related articles #################################################################//
    protected void initArticlesGrid(ArrayList<ArticleAdapter.Article> articles) {
        // Null or empty input collapses the grid; otherwise the adapter is given the new article
        // list.
        if (articles == null || articles.isEmpty()) {
            initEmptyGridLayout(articleGrid);
        } else {
            ArticleAdapter adapter = (ArticleAdapter) articleGrid.getAdapter();
            adapter.setArticles(articles);
        }
    }

    /**
     * Sets the size of the grid to 1 px height so it is invisible. Maybe we should just set the
     * visibility to gone?
     */
    protected void initEmptyGridLayout(GridView gridView) {
        // The cast needs the grid's parent to be a RelativeLayout; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView
                .getLayoutParams();
        params.height = 1;
        gridView.setLayoutParams(params);
        gridView.setVisibility(View.INVISIBLE);
    }

    // these lines of code make the list scroll up step by step, skipping a quarter of the
    // remaining items on each pass. DO NOT CHANGE unless you understand perfectly!
    private final Runnable runScrollUp = new Runnable() {
        @Override
        public void run() {
            ListView lv = getListView();
            // Each pass moves up by a quarter of the first visible position and reposts itself.
            // From 40 it goes 30, 23, 18, 14, 11, 9, 7, 6, 5, 4, 3; at 3 the quarter rounds to 0,
            // so it jumps to 0 and scrollUpList stops.
            int i = lv.getFirstVisiblePosition();
            int j = i >> 2;
            lv.setSelection(j < 1 ? 0 : i - j);
            scrollUpList();
        }
    };

    protected void scrollUpList() {
        ListView lv = getListView();
        // passing the top of the lis be no means is the top of the view!
        // this prevents the scroll up if the second item is at the top and the is no header view
        if (lv.getFirstVisiblePosition() > 1) {
            // Posting to the list's handler runs each step in a later message loop pass, so the
            // list redraws between steps.
            lv.getHandler().post(runScrollUp);
        }
    }

    protected void showListLoading() {
        // The first call finds no list_loading view and inflates the stub, which replaces itself
        // with the inflated layout; later calls find that layout by id.
        listLoading = findViewById(R.id.list_loading);
        if (listLoading == null) {
            ViewStub loadingView = (ViewStub) findViewById(R.id.stub_loading);
            listLoading = loadingView.inflate();
        }
        listLoading.setVisibility(View.VISIBLE);
    }

    protected void hideListLoading() {
        if (listLoading != null) {
            listLoading.setVisibility(View.GONE);
        }
    }

    protected void showAnimLoading() {
        // imgLoading and animRotate come from initLoadingView; calling this earlier throws
        // NullPointerException.
        imgLoading.setVisibility(View.VISIBLE);
        imgLoading.startAnimation(animRotate);
    }

    protected void hideAnimLoading() {
        imgLoading.setVisibility(View.INVISIBLE);
        imgLoading.clearAnimation();
    }

    // #-# Async query interfaces ##########################################################//
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor is only logged; nothing is shown and no server fetch starts.
        if (cursor == null) {
            Utils.printLogInfo(TAG, "The cursor for token " + token + " has returned null.");
        } else {
            // Managed cursors follow the activity's lifecycle. The header and list branches stop
            // managing the old cursor before replacing it so that it is not handled twice.
            startManagingCursor(cursor);
            switch (token) {
                case QUERY_HEADER_TOKEN: {
                    Utils.printLogInfo(TAG, "onQueryComplete(): initialized header cursor");
                    if (headerCursor != null) {
                        stopManagingCursor(headerCursor);
                    }
                    headerCursor = cursor;
                    // A header row leads to the action bar, the empty-view bind, the loading
                    // indicator and then the comment list query. No row starts a server fetch, and
                    // LoadUpdateCommand's completion requeries with LOAD_UPDATE_TOKEN.
                    if (headerCursor.moveToFirst()) {
                        // displaying the header since we found it
                        initActionBarView();
                        doInitEmptyView();
                        showListLoading();

                        queryHandler.startQuery(QUERY_LIST_TOKEN, listUri, listProjection,
                                listSelection, listSelectionArgs, listSortOrder);

                    } else {
                        Utils.printLogInfo(TAG, "Cannot move cursor to first! Trying to get the "
                                + "update from the interwebs.");
                        // update does not exist in the db
                        // attempt to get update and comments from the server
                        initLoadingView();
                        doLoadUpdateFromServer();
                    }
                    break;
                }
                case QUERY_LIST_TOKEN: {
                    Utils.printLogInfo(TAG, "onQueryComplete(): initialized list cursor");
                    if (listCursor != null) {
                        stopManagingCursor(listCursor);
                    }
                    listCursor = cursor;
                    listAdapter.changeCursor(listCursor);
                    int count;
                    // The expected comment count comes from the subclass and is compared with the
                    // number of cached rows: cache 5 and count 5 keeps the cache; cache 3 and
                    // count 5 clears and reloads; cache 300 and count 350 keeps the cache because
                    // of PER_PAGE; cache 2 and count 0 clears and only hides the loader.
                    int commentsCount = getCommentsCount();

                    if (listCursor.moveToFirst()) {
                        // we got the list, so we can prepopulate the fragment view;
                        initView(headerView);
                        count = listCursor.getCount();
                        // check number of cached comments and compare it to the commentsCount
                        if (commentsCount >= PER_PAGE || count == commentsCount) {
                            // the cached comments are kept as they are
                            hideListLoading();
                        } else {
                            Utils.printLogInfo(TAG, "onQueryComplete(): deleting db comments " 
                                    + "and getting new ones");
                            // there have been changes to comment list, so needs to delete from db
                            clearStoredList();
                            // After clearing, the server is asked only when the update reports
                            // comments; a count of 0 leaves an empty list.
                            if (commentsCount > 0) {
                                doLoadListFromServer();
                            } else {
                                hideListLoading();
                            }
                        }
                    } else {
                        // tried to load the list but it failed and it wasn't the first try
                        if (afterScreenFlip != null && !tasks.containsKey(String.valueOf(
                                LOAD_LIST_TOKEN))) {
                            // Only after a restart from retained state with no LOAD_LIST_TOKEN
                            // task pending; the count check below may still start a new load,
                            // which shows the spinner again.
                            hideListLoading();
                            Utils.printLogInfo(TAG, "onQueryComplete(): no list items " 
                                    + "in the db or from server");
                        }
                        // No cached rows: a positive count starts one list load. Its default id
                        // keeps a second load from starting while the first runs.
                        if (commentsCount > 0) {
                            // we have cached no comments but we know we have some on the server
                            doLoadListFromServer();
                        } else {
                            // there are no comments at all
                            hideListLoading();
                        }
                    }
                    break;
                }

                // Second header query, made after the server fetch. The flow is the same as for
                // QUERY_HEADER_TOKEN, except that a still missing row ends the screen instead of
                // fetching again, so the two steps cannot loop.
                case LOAD_UPDATE_TOKEN: {
                    Utils.printLogInfo(TAG, "onQueryComplete(): initialized header cursor");
                    headerCursor = cursor;
                    if (headerCursor.moveToFirst()) {
                        // displaying the header since we found it
                        initActionBarView();
                        doInitEmptyView();
                        showListLoading();
                        queryHandler.startQuery(QUERY_LIST_TOKEN, listUri, listProjection,
                                listSelection, listSelectionArgs, listSortOrder);
                    } else {
                        // update does not exist in the db
                        // since we called loadUpdateFromServer() it's not going to get here
                        Utils.printLogInfo(TAG, "Cannot move cursor to first! Exiting.");
                        finish();
                    }
                    break;
                }
            }
        }
    }

    // #-# Background tasks #################################################################//
    // methods and classes that use only built-in Android classes to make
    // asynchronous calls to the server

    // has to be overwritten by specific implementations
    protected abstract boolean isMyUpdate();

    /**
     * Subclasses answer whether a comment belongs to the current account.
     */
    protected abstract boolean isMyComment();

    // has to be overwritten by specific implementations
    protected abstract void deleteUpdate();

    // has to be overwritten by specific implementations
    protected abstract String getDeleteUpdateMsg();

    // has to be overwritten by specific implementations
    protected abstract int getCommentsCount();

    /**
     * The defaults report no likes and do nothing, so a subclass that does not override them never
     * shows the likes counter.
     */
    protected int getLikesCount() {
        return 0;
    }

    protected void displayIsLiked() {};

    protected boolean isUpdateLiked() {
        return false;
    };

    /**
     * Requeries both cursors and compares the new comment count with prevCommentsCount. Going from
     * 0 to some comments rebinds the header layout; going from some to 0 rebinds the empty view;
     * otherwise it keeps the layout and restores the saved offset.
     */
    protected void updateComments(boolean deleting) {
        Utils.printLogInfo(TAG, "updateComments(): afterDelete=" + deleting);

        headerCursor.requery();
        headerCursor.moveToFirst();
        listCursor.requery();
        listCursor.moveToFirst();
        int commentsCount = getCommentsCount();
        Utils.printLogInfo(TAG, "There are " + commentsCount + " comments now." 
                + "There were " + prevCommentsCount + " before.");
       
        ListView lv = getListView();
        // enable or hide comment list
        if (prevCommentsCount == 0){
            // set full update view
            if (commentsCount > 0) {
                // The empty layout scrolls inside scrollView, so its offset is read there and
                // applied as a negative top for list row 0. A scrollY of 120 gives
                // setSelectionFromTop(0, -120), which keeps the message at the same height.
                scrollY = scrollView.getScrollY();
                initView(headerView);
                if (scrollY > 0) {
                    lv.setSelectionFromTop(0, -scrollY);
                    Utils.printLogInfo(TAG, "updateComments(): 1. restored scroll position to " 
                            + scrollY);
                }
            }
        } else {
            Utils.printLogInfo(TAG, "aloha!");
            if (commentsCount == 0) {
                // set small update view
                scrollY = -lv.getChildAt(0).getTop();
                initView(emptyView);
                if (scrollY > 0) {
                    scrollView.scrollBy(0, scrollY);
                    lv.setSelectionFromTop(0, -scrollY);
                    Utils.printLogInfo(TAG, "updateComments(): 2. restored scroll position to " 
                            + scrollY);
                }
            } else if (scrollY > 0){
                // No layout switch happened; the offset saved at the last switch or load is
                // applied again.
                lv.setSelectionFromTop(0, - scrollY);
                Utils.printLogInfo(TAG, "updateComments(): 3. restored scroll position to " 
                        + scrollY);
            }
        }
        
        // Saved so that the next send or delete compares against the current count.
        prevCommentsCount = commentsCount;
        // update counter
        displayCommentsCount(commentsCount);
    }

    protected void displayCommentsCount(int count) {
        // Builds the number followed by the plural word, such as 3 and a space before the plural
        // text for 3; a count of 0 or less hides the view.
        if (count > 0) {
            final StringBuilder sb = new StringBuilder(20);

            sb.append(count);
            sb.append(' ');
            sb.append(getResources().getQuantityString(R.plurals.comments_count, count));
            tvComments.setText(sb);
            tvComments.setVisibility(View.VISIBLE);
        } else {
            tvComments.setVisibility(View.GONE);
        }
    }

    protected void displayLikesCount(int count) {
        if (count > 0) {
            final StringBuilder sb = new StringBuilder(20);

            // Here the number is passed as a format argument, so the plural resource itself places
            // it. Tapping the counter opens the people list of likers for updateId.
            sb.append(getResources().getQuantityString(R.plurals.likes_count, count, count));
            tvLikes.setText(sb);
            tvLikes.setVisibility(View.VISIBLE);
            tvLikes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent iFriends = new Intent(getApplication(), FacebookPeople.class);
                    iFriends.putExtra("ui.facebook.people.type", DB.Facebook.People.TYPE_LIKER);
                    iFriends.putExtra("ui.facebook.people.user_id", updateId);
                    startActivity(iFriends);
                }
            });
        } else {
            tvLikes.setVisibility(View.GONE);
        }
    }

    
    protected void updateLikes() {
        // Requeries the header to read the new like state. Without comments the empty view is the
        // active layout, so it is bound again before the counter and button update.
        headerCursor.requery();
        headerCursor.moveToFirst();
        int likesCount = getLikesCount();
        int commentsCount = getCommentsCount();
        if (commentsCount == 0) {
            initView(emptyView);
        }
     // update UI buttons and like counter
        displayLikesCount(likesCount);
        displayIsLiked();
        Toast.makeText(getApplicationContext(),
                isUpdateLiked() ? R.string.add_like : R.string.remove_like, Toast.LENGTH_LONG).show();
    }
    
    protected void makeBackgroundCall(BackgroundCommand command) {
        // A command whose id is already in the map is ignored; the entry is removed only in
        // onPostExecute, so repeat taps do nothing until the first call finishes.
        if (!tasks.containsKey(command.getId())) {
            BackgroundTask task = new BackgroundTask(this, command);
            tasks.put(command.getId(), task);
            task.execute();
            Utils.printLogInfo(TAG, "---> started running a new task with command " + command);
        } else {
            Utils.printLogInfo(TAG, "---> is already running task with command " + command);
        }
    }

    /**
     * Called from BackgroundTask.onPreExecute. Sending a comment shows a modal progress dialog;
     * the other known tokens spin the title bar icon, and unknown tokens show nothing.
     */
    protected void beforeBackgroundCall(int token) {
        switch (token) {
            case LOAD_LIST_TOKEN:
            case LIKE_UPDATE_TOKEN:
            case DELETE_UPDATE_TOKEN:
            case DELETE_COMMENT_TOKEN:
            case LOAD_UPDATE_TOKEN:
                showAnimLoading();
                break;
            case SEND_COMMENT_TOKEN:
                showDialog(DIALOG_SENDING);
                break;
        }
    }

    /**
     * Called from onPostExecute only when execute() threw no ConnectionException. The task's map
     * entry is already removed, so a handler here may start the same command again.
     */
    protected void afterBackgroundCall(int token, Object result) {
        Utils.printLogInfo(TAG, "The result of the background call with " 
                + "token " + token + " is " + result);
        switch (token) {
            case LOAD_UPDATE_TOKEN:
                // The result value is ignored; the update is requeried with LOAD_UPDATE_TOKEN, and
                // onQueryComplete builds the screen from the new row.
                hideAnimLoading();
                // needs to requery to view the content in the query
                // the initialization will be done by the query handler
                queryHandler.startQuery(LOAD_UPDATE_TOKEN, updateUri, updateProjection,
                        updateSelection, updateSelectionArgs, updateSortOrder);
                break;

            case LOAD_LIST_TOKEN: {
                hideAnimLoading();
                hideListLoading();
                Integer loadedCount = (Integer) result;
                // The list command returns the loaded row count as an Integer; null counts as 0,
                // which only invalidates the adapter.
                loadedCount = loadedCount == null ? 0 : loadedCount;
                if (loadedCount > 0) {
                    headerCursor.requery();
                    headerCursor.moveToFirst();
                    if (listCursor != null) {
                        listCursor.requery();
                        listCursor.moveToFirst();
                        prevCommentsCount = getCommentsCount();
                        doInitHeaderView();
                        // restore scroll position
                        scrollY = scrollView.getScrollY();
                        if (scrollY > 0) {
                            getListView().setSelectionFromTop(0, -scrollY);
                            Utils.printLogInfo(TAG, "afterBackgroundCall(): restored scroll " 
                                    + "position to " + scrollY);
                        }
                    }
                } else if (listAdapter != null) {
                    listAdapter.notifyDataSetInvalidated();
                }
                break;
            }

            case LIKE_UPDATE_TOKEN: {
                hideAnimLoading();
                updateLikes();
                break;
            }

            case SEND_COMMENT_TOKEN: {
                // Clears the box and hides the soft keyboard before updateComments rereads the
                // data and adjusts the layout.
                dismissProgressDialog(DIALOG_SENDING);
                if (edtComment != null) {
                    // clear the text from the box
                    edtComment.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtComment.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                updateComments(false);
                break;
            }

            case DELETE_UPDATE_TOKEN: {
                hideAnimLoading();
                Toast.makeText(getApplicationContext(), R.string.remove_buzz, Toast.LENGTH_LONG)
                        .show();
                // The update no longer exists, so the screen closes; the isFinishing check avoids
                // finishing twice.
                if (!isFinishing()) {
                    finish();
                }
                break;
            }
            case DELETE_COMMENT_TOKEN: {
                hideAnimLoading();
                updateComments(true);
                break;
            }
        }
    }

    protected void dismissProgressDialog(int dialog) {
        // dismissDialog throws IllegalArgumentException for an id that was never shown, so it is
        // called only while the last created dialog is showing.
        if (progressDlg != null && progressDlg.isShowing()) {
            Utils.printLogInfo(TAG, "dismissProgressDialog()");
            dismissDialog(dialog);
        }
    }

    protected void onBackgroundCallError(int token, ConnectionException e) {
        // Every error stops the spinner, then the token's own cleanup runs, then the error message
        // is shown.
        hideAnimLoading();
        switch (token) {
            case LOAD_LIST_TOKEN:
                hideListLoading();
                break;

            case DELETE_UPDATE_TOKEN:
                dismissProgressDialog(DIALOG_SENDING);
                break;
            case SEND_COMMENT_TOKEN:
                dismissProgressDialog(DIALOG_SENDING);
                break;

        }

        showBackgroundCallError(token, e);

    }

    protected void showBackgroundCallError(int token, ConnectionException e) {
        // The text comes from the exception's string resource id; an empty string shows no toast.
        String errorMsg = getString(e.getTextId());
        if (!TextUtils.isEmpty(errorMsg)) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    // #-# Background commands #############################################################//

    // executes synchronous server calls in a separate thread
    protected static class BackgroundTask extends LoadingTask<Void, Void, Object> {
        private final BackgroundCommand command;
        /**
         * Set in doInBackground when the command fails and checked in onPostExecute to choose
         * between the success and error callbacks.
         */
        private ConnectionException e;

        public BackgroundTask(BaseUpdate ctx, BackgroundCommand command) {
            super(ctx);
            this.command = command;
        }

        /**
         * For a screen that is not a BaseUpdate (Shortcut): ctx is an Activity implementing
         * BackgroundTaskCallback, and no task map is kept for it.
         */
        public BackgroundTask(BackgroundTaskCallback ctx, BackgroundCommand command) {
            super((android.content.Context) ctx);
            this.command = command;
        }

        /**
         * Callbacks for screens that run commands without extending BaseUpdate; BaseUpdate does
         * not implement this interface, so its instances take the cast path.
         */
        public interface BackgroundTaskCallback {
            void beforeBackgroundCall(int token);
            void afterBackgroundCall(int token, Object result);
            void onBackgroundCallError(int token, ConnectionException e);
        }

        @Override
        protected void onPreExecute() {
            // With the context detached, getContext() gives null and the cast keeps null, so the
            // callback is skipped.
            Object context = getContext();
            if (context instanceof BackgroundTaskCallback) {
                ((BackgroundTaskCallback) context).beforeBackgroundCall(command.getToken());
                return;
            }
            BaseUpdate ctx = (BaseUpdate) context;

            if (ctx != null) {
                ctx.beforeBackgroundCall(command.getToken());
            }
        }

        @Override
        protected Object doInBackground(Void... null_param) {
            // Only ConnectionException is caught; the result stays null and the exception is kept
            // for onPostExecute.
            Object result = null;

            try {
                result = command.execute();
            } catch (ConnectionException ex) {
                Utils.printLogInfo(TAG, "Exception on a server call " 
                        + "with token " + command.token + ": " + ex.getMessage());
                e = ex;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            Object context = getContext();
            // Screens using the callback interface have no tasks map, so nothing is removed for
            // them.
            if (context instanceof BackgroundTaskCallback) {
                BackgroundTaskCallback callback = (BackgroundTaskCallback) context;
                if (e == null) {
                    callback.afterBackgroundCall(command.token, result);
                } else {
                    callback.onBackgroundCallError(command.token, e);
                }
                return;
            }
            BaseUpdate ctx = (BaseUpdate) context;

            Utils.printLogInfo(TAG, "onPostExecute(): ctx=" + ctx);
            if (ctx != null) {
                // The map entry is removed before the callbacks, so an id is free again when the
                // handlers run.
                ctx.tasks.remove(command.getId());
                if (e == null) {
                    ctx.afterBackgroundCall(command.token, result);
                } else {
                    ctx.onBackgroundCallError(command.token, e);
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(64);

            builder.append("BackgroundTask [exception=");
            builder.append(e);
            builder.append(", command=");
            builder.append(command);
            builder.append(']');
            return builder.toString();
        }
    }

    /**
     * The token selects the branch in the before, after and error handlers; the id is the key in
     * the tasks map. By default the id is the token as text (100 gives "100"), and setId lets
     * several commands with one token run at the same time.
     */
    public abstract static class BackgroundCommand {
        protected final int token;
        protected String id;

        public BackgroundCommand(int token) {
            this(token, String.valueOf(token));
        }

        public BackgroundCommand(int token, String id) {
            this.token = token;
            this.id = id;
        }

        public int getToken() {
            return token;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Runs on the background thread inside doInBackground; only the returned value reaches the
         * UI thread.
         */
        public abstract Object execute() throws ConnectionException;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(64);

            builder.append("BackgroundCommand [token=");
            builder.append(token);
            builder.append(", id=");
            builder.append(id);
            builder.append(']');
            return builder.toString();
        }
    }

    /**
     * An inner class, so execute calls loadListFromServer on the BaseUpdate instance that created
     * the command.
     */
    public class LoadListCommand extends BackgroundCommand {

        public LoadListCommand() {
            super(LOAD_LIST_TOKEN);
        }

        @Override
        public Integer execute() throws ConnectionException {
            return loadListFromServer(LOAD_LIST_TOKEN);
        }
    }

    /**
     * Retained across a configuration change by onRetainNonConfigurationInstance and read in
     * onCreate through getLastNonConfigurationInstance.
     */
    protected static class Holder {
        Map<String, BackgroundTask> tasks;
        boolean afterFlip;
        int prevCommentsCount;
    }
    
    private void doLoadListFromServer() {
        Utils.printLogInfo(TAG, "doLoadFromServer()");
        // Goes through makeBackgroundCall, so a load already in the tasks map is not started
        // twice.
        makeBackgroundCall(new LoadListCommand());
    }

    // has to be overwritten by specific classes
    protected abstract int loadListFromServer(int token) throws ConnectionException;

    protected class LoadUpdateCommand extends BackgroundCommand {

        /**
         * Its id is "106"; afterBackgroundCall answers by requerying the header with
         * LOAD_UPDATE_TOKEN.
         */
        public LoadUpdateCommand() {
            super(LOAD_UPDATE_TOKEN);
        }

        @Override
        public Integer execute() throws ConnectionException {
            return loadUpdateFromServer(LOAD_UPDATE_TOKEN);
        }
    }

    private void doLoadUpdateFromServer() {
        Utils.printLogInfo(TAG, "doLoadUpdateFromServer()");
        makeBackgroundCall(new LoadUpdateCommand());
    }

    /**
     * The returned count is passed to afterBackgroundCall, but the LOAD_UPDATE_TOKEN branch does
     * not read it.
     */
    protected abstract int loadUpdateFromServer(int token) throws ConnectionException;
    
    /**
     * Gets the comment box text as it stands; afterBackgroundCall's SEND_COMMENT_TOKEN branch
     * clears the box and refreshes the comments.
     */
    protected abstract void sendComment(String comment);

    // has to be overwritten by specific classes
    protected abstract void clearStoredList();
}
