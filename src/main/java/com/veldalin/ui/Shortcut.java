/*
 * Builds the launcher's home-screen shortcut for one of five kinds of target: an account space,
 * the composer, a Twitter list, a saved Twitter search or a Facebook page. onCreate reads the kind
 * from this component's meta-data and createShortcut queries local accounts. showAccountSelection
 * picks the account, either by a list dialog or automatically when only one exists, and
 * selectAccount either builds the shortcut at once, asks a follow-up question, or starts a
 * background command. When a command ends, afterBackgroundCall shows a picker built from the
 * freshly stored rows. Every path ends with setResult and finish: RESULT_OK carrying the shortcut
 * intent, or RESULT_CANCELED. The fields dialogTitle, dialogMessage, dialogArgs, adapter and
 * listener are shared state that must be set before showDialog, because onCreateDialog and
 * onPrepareDialog read them.
 */
package com.veldalin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;

import com.veldalin.R;
import com.veldalin.ui.BaseUpdate.BackgroundCommand;
import com.veldalin.ui.BaseUpdate.BackgroundTask;
import com.veldalin.core.AccountManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.core.facebook.FacebookServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.facebook.FacebookFeed;
import com.veldalin.ui.facebook.FacebookProfile;
import com.veldalin.ui.twitter.ListTimeline;
import com.veldalin.ui.twitter.Search;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.ui.AltCursorAdapter;

/**
 * Creates a shortcut for the selected option.
 * 
 */
public class Shortcut extends Activity implements BackgroundTask.BackgroundTaskCallback {

	/** Holds info about the dialog that was displayed. Used to restore dialog state on rotation. */
	private static class Holder {
		/**
		 * Mirrors the activity's dialogTitle, dialogMessage and dialogArgs so the managed dialogs
		 * rebuilt after a rotation get the same title, text and arguments.
		 */
		int dialogTitle;
		String dialogMessage;
		String[] dialogArgs;
	}
	
	/**
	 * Log tag passed to Utils.printLogInfo.
	 */
	private static final String TAG = "CREATE_SHORTCUT";
	/**
	 * Action string set on the composer shortcut's intent.
	 */
	public static final String ACTION_SHORTCUT = "shortcut_";

	/**
	 * Extra key for the account id on the Space, list, search and Facebook shortcut intents;
	 * checkShortcutAccount reads it back in the launched activity.
	 */
	public static final String EXTRAS_SHORTCUT_ACCOUNT = "com.veldalin.ui.space.shortcut_accout";
	
	/** Types of shortcut */
	public static final int TYPE_ACCOUNT = 0;
	/**
	 * Shortcut kinds, matched against the integer in this component's meta-data key "type".
	 */
	public static final int TYPE_COMPOSER = 1;
	public static final int TYPE_TWITTER_LIST = 2;
	public static final int TYPE_TWITTER_SEARCH = 3;
	public static final int TYPE_FACEBOOK_PAGE = 4;

	/**
	 * Caps the Twitter list query at this many rows and is the count requested when fetching
	 * Facebook pages.
	 */
	public static final int LIST_MAX_SIZE = 200;

	/** Select from a list */
	private static final int DIALOG_LIST = 1;
	/** Error - no account */
	private static final int DIALOG_NO_ACCOUNT = 2;
	/** Error - no lists/saved searches */
	private static final int DIALOG_NO_ITEMS = 3;
	/** Select between Facebook page Profile & Wall */
	private static final int DIALOG_FACEBOOK_PAGE = 4;
	/** Select between Facebook Feed & Wall */
	private static final int DIALOG_FACEBOOK_FEED = 5;
	/** Select between Twitter Timeline & Replies */
	private static final int DIALOG_TWITTER_TIMELINE = 6;
	
	/**
	 * Task currently loading lists, searches or pages; onStop and the progress cancel listener
	 * cancel it, and afterBackgroundCall clears it.
	 */
	private BackgroundTask runningTask;
	private String dialogMessage;
	/**
	 * Holds -1 until a picker or empty-result path stores a string resource id here for the next
	 * dialog's title.
	 */
	private int dialogTitle = -1;
	private String[] dialogArgs;
	/**
	 * Adapter and listener for DIALOG_LIST; each picker method replaces both before calling
	 * showDialog(DIALOG_LIST).
	 */
	private CursorAdapter adapter;
	private DialogInterface.OnClickListener listener;
	private ProgressDialog progress;
	
	/**
	 * Kept in a field because afterBackgroundCall re-queues this same command object until it
	 * reports done loading.
	 */
	private LoadTwitterLists twitterListsCommand;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only the launcher's create-shortcut action starts the flow below.
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		String action = intent.getAction();
		
		// support dialog rotation
		Holder holder = (Holder) getLastNonConfigurationInstance();
		// Null on a first launch; after a rotation this restores the values that the recreated
		// dialogs read.
		if (holder != null) {
			dialogTitle = holder.dialogTitle;
			dialogMessage = holder.dialogMessage;
			dialogArgs = holder.dialogArgs;
		}

		// The launcher wants to create a shortcut
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			try {
				final ActivityInfo info = getPackageManager().getActivityInfo(
						getComponentName(), PackageManager.GET_META_DATA);
				// Bundle.getInt returns 0 when the key is absent, which selects TYPE_ACCOUNT.
				int type = info.metaData.getInt("type");
				createShortcut(type);
			} catch (PackageManager.NameNotFoundException e) {
				Utils.printLogInfo(TAG, "Could not get what type of shortcut to create!");
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}
	
	@Override
	protected void onStop() {
		// Stops a pending fetch so its callback does not open pickers for an activity that is no
		// longer visible; the progress dialog goes with it.
		if (runningTask != null) {
			runningTask.cancel(true);
		}
		dismissProgress();
		super.onStop();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// adapter and listener are not part of the holder; only the title, message and args cross
		// a rotation.
		Holder holder = new Holder();
		holder.dialogArgs = dialogArgs;
		holder.dialogMessage = dialogMessage;
		holder.dialogTitle = dialogTitle;
		return holder;
	}

	private void createShortcut(int type) {
		Cursor myCursor;
		switch (type) {
		case TYPE_COMPOSER:
			createComposerShortcut();
			break;
		case TYPE_ACCOUNT:
			// Every account except Facebook pages; the extra "token" and "secret" columns are
			// fetched but not read in this class.
			myCursor = DbProvider.contentResolver.query(
					DB.Accounts.URI,
					new String[] { "_id", "name", "fullname", "avatar_url", "type", "token", "secret" },
					"type!= ?",
					new String[] { String.valueOf(DB.Accounts.TYPE_FACEBOOK_PAGE) }, null);
			showAccountSelection(myCursor, type);
			break;
		case TYPE_TWITTER_LIST:
		case TYPE_TWITTER_SEARCH:
			// Lists and searches both need a Twitter account, so they share this query.
			myCursor = DbProvider.contentResolver.query(
					DB.Accounts.URI,
					new String[] { "_id", "name", "fullname", "avatar_url", "type", "token" },
					"type= ?", new String[] { String.valueOf(DB.Accounts.TYPE_TWITTER) }, null);
			showAccountSelection(myCursor, type);
			break;
		case TYPE_FACEBOOK_PAGE:
			// Facebook pages are looked up through a Facebook account, so only those are offered.
			myCursor = DbProvider.contentResolver.query(
					DB.Accounts.URI,
					new String[] { "_id", "name", "fullname", "avatar_url", "type", "token" }, 
					"type= ?", new String[] {String.valueOf(DB.Accounts.TYPE_FACEBOOK)}, null);
			showAccountSelection(myCursor, type);
		}
	}
	
	private void createComposerShortcut() {
		// TextUtils.isEmpty covers both null and "", so either case shows the no-account dialog
		// instead of a shortcut.
		String defaultAccountId = AccountManager.getDefaultAccountId();
		if (!TextUtils.isEmpty(defaultAccountId)) {
			// The same three flags, CLEAR_TOP, NEW_TASK and MULTIPLE_TASK, are added to every
			// shortcut intent built in this class.
			final Intent iComposer = new Intent(this, Composer.class);
			iComposer.setAction(ACTION_SHORTCUT);
			iComposer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			iComposer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			iComposer.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	
			// This overload takes the icon as a drawable resource; the other shortcut paths pass
			// the icon from Utils.shortcutServiceIcon.
			setResult(RESULT_OK, Utils.shortcutIntent(this, iComposer, getString(R.string.shortcut_compose), R.drawable.shortcut_composer));
			finish();
		} else {
			dialogMessage = getString(R.string.shortcut_no_generic_account_message);
			showDialog(DIALOG_NO_ACCOUNT);
		}
	}

	/**
	 * RESULT_CANCELED tells the launcher to add nothing; every error dialog's OK and cancel, and
	 * each picker's cancel, end here.
	 */
	private void cancelCreateShortcut() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void showAccountSelection(Cursor myCursor, int type) {
		// An empty result closes the cursor and shows the no-account dialog, with a message chosen
		// by the shortcut type.
		if ((myCursor != null) && (!myCursor.moveToFirst())) {
			if (!myCursor.isClosed()) {
				myCursor.close();
			}
			switch (type) {
			case TYPE_TWITTER_LIST:
			case TYPE_TWITTER_SEARCH:
				dialogMessage = getString(R.string.shortcut_no_account_message, getString(Utils.SERVICE_TYPES[0]));
				break;
			case TYPE_FACEBOOK_PAGE:
				dialogMessage = getString(R.string.shortcut_no_account_message, getString(Utils.SERVICE_TYPES[5]));
				break;
			case TYPE_ACCOUNT:
			default:
				dialogMessage = getString(R.string.shortcut_no_generic_account_message);
			}
			showDialog(DIALOG_NO_ACCOUNT);
		} else {
			// Ties the cursor's lifetime to the activity, so it stays open while the picker
			// adapter below uses it.
			startManagingCursor(myCursor);

			// Example: three Twitter accounts give a three-row picker; exactly one skips the
			// dialog and goes straight to selectAccount.
			final int numAccounts = myCursor.getCount();
			String accountName;
			String accountId;
			final int shortcutType = type;
			if (numAccounts > 1) {
				final String[] accounts = new String[numAccounts];
				String[] accountIds = new String[numAccounts];
				final int[] serviceTypes = new int[numAccounts];
				// Reads the current row, then advances, so index i in the three arrays is the
				// adapter's row i and the click position `which` selects the matching id, name and
				// type.
				for (int i = 0; i < numAccounts; ++i) {
					accountIds[i] = myCursor.getString(myCursor.getColumnIndex("_id"));
					serviceTypes[i] = myCursor.getInt(myCursor.getColumnIndex("type"));
					switch (serviceTypes[i]) {
					case 0:
						accountName = myCursor.getString(myCursor.getColumnIndex("name"));
						break;
					default:
						accountName = myCursor.getString(myCursor.getColumnIndex("name"));
					}
					accounts[i] = accountName;
					myCursor.moveToNext();
				}

				// One layout for every row, passed to AltCursorAdapter as an array of view ids.
				final int[] views = new int[1];
				views[0] = R.layout.widget1_account_item;
				AltCursorAdapter bta = new AltCursorAdapter(this, views,
						myCursor, new String[] { "avatar_url",
								"name", "fullname", 
								"type" },
						new int[] { R.id.preview, R.id.account_name, R.id.account_fullname,
								R.id.account_overlay });
				
				BinderAccount binder = new BinderAccount(this);
				bta.setViewBinder(binder);
				adapter = bta;
				// The listener captures the arrays built above, so it stays correct only while the
				// adapter keeps showing the same cursor order.
				listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectAccount(accountIds[which], accounts[which], serviceTypes[which], shortcutType);
					}
				};
				// Set before showDialog because onCreateDialog reads dialogTitle when building the
				// list dialog.
				dialogTitle = R.string.widget_choose_account;
				showDialog(DIALOG_LIST);
			} else {
				// only one account.
				int serviceType;
				// The cursor is still on its first and only row after moveToFirst above.
				accountId = myCursor.getString(myCursor.getColumnIndex("_id"));
				serviceType = myCursor.getInt(myCursor.getColumnIndex("type"));
				switch (serviceType) {
				case 0:
					accountName = myCursor.getString(myCursor.getColumnIndex("name"));
					break;
				default:
					accountName = myCursor.getString(myCursor.getColumnIndex("name"));
				}
				selectAccount(accountId, accountName, serviceType, shortcutType);
			}
		}
	} 
	
	/**
	 * Shows the Twitter lists owned by the account, read from the local database after
	 * LoadTwitterLists has refreshed them.
	 */
	private void showTwitterLists(String accountId) {
		String[] proj = new String[] {
				"_id", "list_id", "list_full_name", 
				"list_description", "list_mode", "is_followed", 
				"list_type", "creator_id", "avatar_url"
		};
		
		// owner_id limits rows to lists owned by this account's Twitter user, and the "LIMIT
		// 0,200" appended to the sort order caps the row count at LIST_MAX_SIZE.
		Cursor myCursor = DbProvider.contentResolver.query(
				DB.Twitter.Lists.URI, proj, "account_id = ? AND owner_id = ?",
				new String[] { accountId, String.valueOf(AccountManager.getTwitterID(accountId))}, 
				"lists._id ASC LIMIT 0," + LIST_MAX_SIZE);
		
		if ((myCursor != null) && myCursor.moveToFirst()) {
			startManagingCursor(myCursor);
			
			final int numLists = myCursor.getCount();
			final long[] id = new long[numLists];
			final long[] creatorId = new long[numLists];
			final String[] name = new String[numLists];
			final boolean[] isPrivate = new boolean[numLists];
			for (int i = 0; i < numLists; ++i)  {
				id[i] = myCursor.getLong(myCursor.getColumnIndex("list_id"));
				creatorId[i] = myCursor.getLong(myCursor.getColumnIndex("creator_id"));
				String fullName = myCursor.getString(myCursor.getColumnIndex("list_full_name"));
				// Strips the owner prefix from the shortcut label: with account name "someuser",
				// "@someuser/friends" becomes "friends". replaceAll treats the pattern as a
				// regular expression.
				name[i] = fullName.replaceAll("@" + AccountManager.getAccount(accountId).getName() + "/", "");
				// A list_mode of 0 or below counts as private; for example 1 is public and 0 is
				// private.
				isPrivate[i] = myCursor.getInt(myCursor.getColumnIndex("list_mode")) <= 0;
				myCursor.moveToNext();
			}
			// The picker shows the full name with its owner prefix, while the shortcut label uses
			// the stripped name from the array.
			adapter = new SimpleCursorAdapter(this, R.layout.simple_list_item, myCursor, new String[] { "list_full_name" }, new int[] { R.id.text1 });
			// set listener for Twitter Lists 
			listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectTwitterList(accountId, id[which], name[which], creatorId[which], isPrivate[which]);
				}
			};
			dialogTitle = R.string.shortcut_twitter_list;
			showDialog(DIALOG_LIST);
		} else {
			// A null or empty result shows the no-items dialog titled for lists, whose message is
			// the timeline_empty string.
			if ((myCursor != null) && (!myCursor.isClosed())) {
				myCursor.close();
			}
			dialogTitle = R.string.shortcut_twitter_list;
			showDialog(DIALOG_NO_ITEMS);
		}
	}

	/**
	 * Shows the account's saved searches from the local database once LoadTwitterSearches has
	 * refreshed them.
	 */
	private void showTwitterSearches(String accountId) {
		String[] proj = new String[] {
				"_id", "account_id", "name", "query"
		};
		
		Cursor myCursor = DbProvider.contentResolver.query(
				DB.Twitter.Searches.URI, proj, "account_id = ?",
				new String[] { accountId }, null);
		
		// Same pattern as the lists: the arrays are filled in row order so the clicked position
		// indexes them directly.
		if ((myCursor != null) && myCursor.moveToFirst()) {
			startManagingCursor(myCursor);
			
			final int numSearches = myCursor.getCount();
			final String[] searchId = new String[numSearches];
			final String[] name = new String[numSearches];
			final String[] query = new String[numSearches];
			for (int i = 0; i < numSearches; ++i)  {
				searchId[i] = myCursor.getString(myCursor.getColumnIndex("_id"));
				name[i] = myCursor.getString(myCursor.getColumnIndex("name"));
				query[i] = myCursor.getString(myCursor.getColumnIndex("query"));
				myCursor.moveToNext();
			}
			// Rows show the search's name, and the click passes its id and query string on to
			// selectTwitterSearch.
			adapter = new SimpleCursorAdapter(this, R.layout.simple_list_item, myCursor, new String[] { "name" }, new int[] { R.id.text1 });
			dialogTitle = R.string.shortcut_twitter_search;
			// set listener for saved Twitter searches 
			listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectTwitterSearch(accountId, searchId[which], name[which], query[which]);
				}
			};
			showDialog(DIALOG_LIST);
		} else {
			if ((myCursor != null) && (!myCursor.isClosed())) {
				myCursor.close();
			}
			dialogTitle = R.string.shortcut_twitter_search;
			showDialog(DIALOG_NO_ITEMS);
		}
	}

	private void showFacebookPages(String accountId) {
		String[] proj = new String[] {
				"_id", "full_name", "category"
		};
		
		Cursor myCursor = null;
		try {
			// Any exception from building or running this query is only logged; myCursor stays
			// null, and the no-items dialog follows.
			myCursor = DbProvider.contentResolver.query(
					DB.Facebook.People.URI, proj, "owner_id = ? AND relationship_type = ?",
					new String[] { AccountManager.getFacebookID(accountId),
							String.valueOf(DB.Facebook.People.TYPE_MY_PAGE) }, null);
		} catch(Exception e){
			Utils.printLogInfo(TAG, "@nxs: getFacebookId is null");
		}
		
		// Each page row keeps its _id as the author id, plus its full name and category, for
		// selectFacebookPage.
		if ((myCursor != null) && myCursor.moveToFirst()) {
			startManagingCursor(myCursor);
			
			final int numPages = myCursor.getCount();
			final String[] authorId = new String[numPages];
			final String[] fullName = new String[numPages];
			final String[] category = new String[numPages];
			for (int i = 0; i < numPages; ++i)  {
				authorId[i] = myCursor.getString(myCursor.getColumnIndex("_id"));
				fullName[i] = myCursor.getString(myCursor.getColumnIndex("full_name"));
				category[i] = myCursor.getString(myCursor.getColumnIndex("category"));
				myCursor.moveToNext();
			}
			adapter = new SimpleCursorAdapter(this, R.layout.simple_list_item, myCursor, new String[] { "full_name" }, new int[] { R.id.text1 });
			dialogTitle = R.string.shortcut_facebook_page;
			// set listener for saved Facebook pages 
			listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectFacebookPage(accountId, authorId[which], fullName[which], category[which]);
				}
			};
			showDialog(DIALOG_LIST);
		} else {
			if ((myCursor != null) && (!myCursor.isClosed())) {
				myCursor.close();
			}
			dialogTitle = R.string.shortcut_facebook_page;
			showDialog(DIALOG_NO_ITEMS);
		}
	}

	/**
	 * Maps an account choice to the next step; for TYPE_ACCOUNT the stored account type picks
	 * between a follow-up dialog and an immediate Space shortcut.
	 */
	private void selectAccount(String accountId, String accountName, int serviceType, int shortcutType) {
		final Intent iSpace;
		final String fsid;
		switch(shortcutType) {
		case TYPE_ACCOUNT:
			switch (serviceType) {
			// Facebook and Twitter accounts ask one more question; dialogArgs holds [accountId,
			// accountName] for the dialog's click handler.
			case DB.Accounts.TYPE_FACEBOOK:
				dialogArgs = new String[] { accountId, accountName };
				showDialog(DIALOG_FACEBOOK_FEED);
				break;
			case DB.Accounts.TYPE_TWITTER:
				dialogArgs = new String[] { accountId, accountName };
				showDialog(DIALOG_TWITTER_TIMELINE);
				break;
			default:
				// Any other account type gets a Space shortcut labelled with the account name.
				iSpace = new Intent(this, Space.class);
				iSpace.putExtra(EXTRAS_SHORTCUT_ACCOUNT, accountId);
				iSpace.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				iSpace.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				iSpace.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	
				setResult(RESULT_OK, Utils.shortcutIntent(iSpace, accountName, Utils.shortcutServiceIcon(this, R.drawable.shortcut_account, serviceType)));

				finish();
			}
			break;
		// List, search and page shortcuts first fetch fresh data in the background;
		// afterBackgroundCall then shows the matching picker.
		case TYPE_TWITTER_LIST:
			twitterListsCommand = new LoadTwitterLists(accountId);
			// execute is given no arguments, and its return value is cast back to BackgroundTask
			// so it can be cancelled later.
			runningTask = (BackgroundTask) new BackgroundTask(this, twitterListsCommand).execute();
			break;
		case TYPE_TWITTER_SEARCH:
			runningTask = (BackgroundTask) new BackgroundTask(this, new LoadTwitterSearches(accountId)).execute();
			break;
		case TYPE_FACEBOOK_PAGE:
			// If getFacebookID throws, only a log line is written and no task starts.
			try{
				fsid = AccountManager.getFacebookID(accountId);
				runningTask = (BackgroundTask) new BackgroundTask(this, new LoadFacebookPages(accountId, fsid)).execute();
			}catch(Exception e){
				Utils.printLogInfo(TAG, "getFacebookID is null?");		
			}
			break;
		}
	}
	
	/** Creates a shortcut for the selected list & account */
	private void selectTwitterList(String accountId, long listId, String listName, long creatorId, boolean isPrivate) {
		// The extras use the "ui.twitter.listtimeline." keys that the launched list timeline
		// reads.
		final Intent iTimeline = new Intent(this, ListTimeline.class);

		iTimeline.putExtra(EXTRAS_SHORTCUT_ACCOUNT, accountId);
		iTimeline.putExtra("ui.twitter.listtimeline.list_id", listId);
		iTimeline.putExtra("ui.twitter.listtimeline.creator_id", creatorId);
		iTimeline.putExtra("ui.twitter.listtimeline.full_name", listName);
		iTimeline.putExtra("ui.twitter.listtimeline.is_private", isPrivate);
		// A list chosen here is always marked as followed on the shortcut.
		iTimeline.putExtra("ui.twitter.listtimeline.is_followed", true);

		iTimeline.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		iTimeline.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		iTimeline.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		setResult(RESULT_OK, Utils.shortcutIntent(iTimeline, listName, Utils.shortcutServiceIcon(this, R.drawable.shortcut_twitter_list, 0)));

		finish();
	}

	/** Creates shortcut for the selected saved Twitter search */
	private void selectTwitterSearch(String accountId, String searchId, String searchName, String query) {
		// Uses the get_updates action with the saved query and its row id.
		final Intent iSearch = new Intent(this, Search.class);
		iSearch.setAction("ui.twitter.search.get_updates");
		iSearch.putExtra("ui.twitter.search.query", query);
		iSearch.putExtra("ui.twitter.search.saved_search_id", searchId);
		iSearch.putExtra(EXTRAS_SHORTCUT_ACCOUNT, accountId);

		iSearch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		iSearch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		iSearch.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		setResult(RESULT_OK, Utils.shortcutIntent(iSearch, searchName, Utils.shortcutServiceIcon(this, R.drawable.shortcut_twitter_search, 0)));

		finish();
	}


	/**
	 * Stores the page's details instead of building the shortcut, because the user still picks
	 * profile or wall in DIALOG_FACEBOOK_PAGE.
	 */
	private void selectFacebookPage(String accountId, String authorId, String fullName, String category) {
		// The order accountId, authorId, fullName, category is what the DIALOG_FACEBOOK_PAGE
		// handler reads; keeping it in a field lets it survive rotation.
		dialogArgs = new String[] { accountId, authorId, fullName, category };
		showDialog(DIALOG_FACEBOOK_PAGE);
	}

	/**
	 * Managed dialogs are cached per id, so fields that change between calls are pushed in here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_LIST:
			// Drops the list dialog from the managed set, so the next showDialog(DIALOG_LIST)
			// builds a new one from the current adapter, listener and title; the account, list,
			// search and page pickers all reuse this id.
			removeDialog(DIALOG_LIST);
			break;
		// The no-account text depends on the shortcut type, so it is reapplied each time the
		// dialog is shown.
		case DIALOG_NO_ACCOUNT:
			((AlertDialog) dialog).setMessage(dialogMessage);
			break;
		case DIALOG_NO_ITEMS:
			dialog.setTitle(dialogTitle);
			break;
		default:
			break;
		}
	} 
	
	/**
	 * Builds each dialog from the shared fields as they stand at the first showDialog for that id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder alertBuilder;
		switch (id) {
		case DIALOG_LIST:
			alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setInverseBackgroundForced(true);
			// adapter and listener must already be set by the caller of showDialog(DIALOG_LIST).
			alertBuilder.setAdapter(adapter, listener);
			alertBuilder.setTitle(dialogTitle);
			alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelCreateShortcut();
				}
			});
			dialog = alertBuilder.create();
			break;
		case DIALOG_NO_ACCOUNT:
			dialog = createAlertBuilder(R.string.shortcut_title, dialogMessage).create();
			break;
		case DIALOG_NO_ITEMS:
			// Title comes from dialogTitle; the message is always the timeline_empty string.
			dialog = createAlertBuilder(dialogTitle, getString(R.string.timeline_empty)).create();
			break;
		case DIALOG_FACEBOOK_FEED:
			// Account-level Facebook shortcut: item 0 is feed, item 1 is wall.
			alertBuilder = createAlertBuilder(getString(R.string.shortcut_account, getString(Utils.SERVICE_TYPES[4])));
			alertBuilder.setItems(
					new CharSequence[] {getString(R.string.shortcut_show_feed), getString(R.string.shortcut_show_wall)},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// dialogArgs was filled by selectAccount as [accountId, accountName].
							final String accountId = dialogArgs[0];
							String accountName = dialogArgs[1];
							final Intent iTimeline = new Intent(Shortcut.this, Space.class);
							iTimeline.putExtra(EXTRAS_SHORTCUT_ACCOUNT, accountId);
				
							iTimeline.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							iTimeline.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							iTimeline.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

							// Item 0 is the first entry in the items array. Any other choice opens
							// Space on Space.TAB_4 and gets the wall suffix in the label.
							if (which == 0) {
								// Suffixes are appended without a separator here, unlike the
								// Twitter choice, which adds a space.
								accountName += getString(R.string.shortcut_feed);
							} else {
								iTimeline.putExtra("com.veldalin.ui.space.tab", Space.TAB_4);
								accountName += getString(R.string.shortcut_wall);
							}
							setResult(RESULT_OK, Utils.shortcutIntent(iTimeline, accountName, Utils.shortcutServiceIcon(Shortcut.this, R.drawable.shortcut_account, 4)));

							finish();
						}
					});
			dialog = alertBuilder.create();
			break;
		case DIALOG_FACEBOOK_PAGE:
			alertBuilder = createAlertBuilder(getString(R.string.shortcut_facebook_page));
			alertBuilder.setItems(
					new CharSequence[] {getString(R.string.shortcut_show_profile), getString(R.string.shortcut_show_wall)},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String accountId;
							String authorId;
							String fullName;
							String category;
							Intent intent;
							// create the selected shortcut for the page
							if (dialogArgs == null || dialogArgs.length < 4) {
								// Guards against this handler running before selectFacebookPage
								// has filled all four entries.
								throw new IllegalArgumentException("dialogArgs must have 4 arguments!");
							}
							accountId = dialogArgs[0];
							authorId = dialogArgs[1];
							fullName = dialogArgs[2];
							category = dialogArgs[3];
							// Item 0 opens the page profile by id and category; item 1 opens its
							// wall feed. Example: for page "Lake Club" the wall label is "Lake
							// Club" plus the shortcut_wall string.
							if (which == 0) {
								intent = new Intent(Shortcut.this, FacebookProfile.class);
								intent.putExtra("com.veldalin.ui.facebook.profile.id", authorId);
								intent.putExtra("com.veldalin.ui.facebook.profile.category", category);
								fullName += getString(R.string.shortcut_profile);
							} else {
								intent = new Intent(Shortcut.this, FacebookFeed.class);
								intent.putExtra("ui.facebook.feed.type", DB.Facebook.Feeds.TYPE_WALL);
								intent.putExtra("ui.facebook.feed.user_id", authorId);
								intent.putExtra("ui.facebook.feed.user_name", fullName);
								fullName += getString(R.string.shortcut_wall);
							}
							intent.putExtra(EXTRAS_SHORTCUT_ACCOUNT, accountId);

							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							
							setResult(RESULT_OK, Utils.shortcutIntent(intent, fullName, Utils.shortcutServiceIcon(Shortcut.this, R.drawable.shortcut_facebook_page, 4)));
							// Closes the choice dialog before the activity finishes.
							dialog.dismiss();
							finish();
						}
					});
			dialog = alertBuilder.create();
			break;
		case DIALOG_TWITTER_TIMELINE:
			// Account-level Twitter shortcut: item 0 is timeline, item 1 is replies.
			alertBuilder = createAlertBuilder(getString(R.string.shortcut_account, getString(Utils.SERVICE_TYPES[0])));
			alertBuilder.setItems(
					new CharSequence[] {getString(R.string.shortcut_show_timeline), getString(R.string.shortcut_show_replies)},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String accountId = dialogArgs[0];
							String accountName = dialogArgs[1];

							final Intent iTimeline = new Intent(Shortcut.this, Space.class);
							iTimeline.putExtra(EXTRAS_SHORTCUT_ACCOUNT, accountId);
							iTimeline.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							iTimeline.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							iTimeline.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

							// Label is the account name, a space, then the timeline or replies
							// string.
							if (which == 0) {
								accountName += " " + getString(R.string.shortcut_timeline);
							} else {
								// The replies shortcut opens Space on Space.TAB_2. The timeline
								// shortcut leaves the default tab.
								iTimeline.putExtra("com.veldalin.ui.space.tab", Space.TAB_2);
								accountName += " " + getString(R.string.shortcut_replies);
							}
							setResult(RESULT_OK, Utils.shortcutIntent(iTimeline, accountName, Utils.shortcutServiceIcon(Shortcut.this, R.drawable.shortcut_account, 0)));
							finish();
						}
					});
			dialog = alertBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For message-only dialogs: both OK and back-cancel end with RESULT_CANCELED.
	 */
	private AlertDialog.Builder createAlertBuilder(int resTitle, String message) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(resTitle);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelCreateShortcut();
			}
		});
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelCreateShortcut();
			}
		});
		return alertBuilder;
	}

	/**
	 * For item-choice dialogs: no buttons; back-cancel ends with RESULT_CANCELED, while each item
	 * handler sets its own result.
	 */
	private AlertDialog.Builder createAlertBuilder(String resTitle) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(resTitle);
		alertBuilder.setInverseBackgroundForced(true);
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelCreateShortcut();
			}
		});
		return alertBuilder;
	}
	
	/**
	 * Creates a new cancelable loading dialog each call; the progress field keeps only the latest
	 * one.
	 */
	private void showProgress() {
		progress = new ProgressDialog(this);
		progress.setCancelable(true);
		progress.setMessage(getString(R.string.loading));
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Only ends the activity when a task is still running; if runningTask is null, the
				// cancel just closes the dialog.
				if (runningTask != null) {
					runningTask.cancel(true);
					cancelCreateShortcut();
				}
			}
		});
		progress.show();
		
	}
	
	private void dismissProgress() {
		// Safe to call with no dialog yet or one already closed, as onStop does.
		if (progress != null && progress.isShowing()) progress.dismiss();
	}
	
	/**
	 * Opens the loading dialog that afterBackgroundCall or onStop later dismisses.
	 */
	@Override
	public void beforeBackgroundCall(int callToken) {
		showProgress();
		Utils.printLogInfo(TAG, "started background task with token " + callToken);
	}

	/**
	 * Routes on the command token; result is the account id that each command's execute returns.
	 */
	@Override
	public void afterBackgroundCall(int callToken, Object result) {
		Utils.printLogInfo(TAG, "ended background task with token " + callToken);
		// Cleared first so a later onStop doesn't cancel a task that has already finished.
		runningTask = null;
		switch (callToken) {
		case LoadTwitterLists.TOKEN:
			// Trace: the first run fetches and leaves doneLoading false, so the command is queued
			// again; the second run sets it true, and the picker opens.
			if (!twitterListsCommand.isDoneLoading()) {
				// queue next call 
				runningTask = (BackgroundTask) new BackgroundTask(this, twitterListsCommand).execute();
			} else {
				dismissProgress();
				// result is the account id that every command's execute() returns.
				showTwitterLists((String) result);
			}
			break;
		// Searches and pages need one run each, so the picker opens right away.
		case LoadTwitterSearches.TOKEN:
			dismissProgress();
			showTwitterSearches((String) result);
			break;
		case LoadFacebookPages.TOKEN:
			dismissProgress();
			showFacebookPages((String) result);
			break;
		}
	}
	
	@Override
	public void onBackgroundCallError(int callToken, ConnectionException e) {
	}
	
	/**
	 * Shows a title and message whose OK or back-cancel finishes the given activity.
	 */
	public static void notFoundAlert(final Activity ctx, int strTitle, int strMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(strTitle);
		builder.setMessage(strMsg);
		builder.setPositiveButton(ctx.getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						ctx.finish();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override 
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				ctx.finish();
			}
		});
		builder.show();
	}

	/**
	 * Returns false when the intent names an account that AccountManager can't find, or when none
	 * is named and no current account exists even after loading it; a found named account becomes
	 * the current one.
	 */
	public static boolean checkShortcutAccount(Activity ctx) {
		boolean ok = true;
		final Intent intent = ctx.getIntent();
		String accountId = null;
		if (intent.hasExtra(Shortcut.EXTRAS_SHORTCUT_ACCOUNT)) {
			accountId = intent.getStringExtra(Shortcut.EXTRAS_SHORTCUT_ACCOUNT);
		}

		// TextUtils.isEmpty also covers an extra that is absent, since accountId stays null then.
		if (!TextUtils.isEmpty(accountId)) {
			if (AccountManager.getAccount(accountId) == null) {
				ok = false;
			} else {
				AccountManager.setCurrentAccount(ctx.getApplicationContext(), accountId);
			}
		} else {
			// check current account
			if (AccountManager.getCurrentAccount() == null) {
				// Loads the stored current account only when none is held yet, then checks again
				// below.
				AccountManager.loadCurrentAccount(ctx.getApplicationContext());
			} 
			if (AccountManager.getCurrentAccount() == null) {
				ok = false;
			}
		}
		return ok;
	}

	/** Command to load or update a list of Twitter Lists */
	private class LoadTwitterLists extends BackgroundCommand {
		
		/**
		 * The tokens 2, 3 and 4 are distinct so afterBackgroundCall can tell the three commands
		 * apart.
		 */
		public static final int TOKEN = 2;
		/**
		 * Counts calls to execute on this object; afterBackgroundCall keeps re-running the same
		 * instance.
		 */
		private int crtPage = 0;
		private boolean doneLoading = false;
		
		public LoadTwitterLists(String accountId) {
			super(TOKEN, accountId);
		}

		public boolean isDoneLoading() {
			return doneLoading;
		}
		
		@Override
		public Object execute() throws ConnectionException {
			TwitterServiceManager srvManager = TwitterServiceManager.getInstance();
			long userId = AccountManager.getTwitterID(id);
			// Call 0 fetches the lists through the service manager; call 1 only marks loading
			// done, since crtPage is then 1.
			if (crtPage == 0) {
				srvManager.getLists(id, userId);
			} else if (crtPage < 10) {
				doneLoading = true;
			}
			// Advanced after each call, so the next run of this same object takes the other
			// branch.
			crtPage++;
			return id;
		}	
	}

	/** Command to load a list of Twitter searches */
	private class LoadTwitterSearches extends BackgroundCommand {
		
		/**
		 * Matches the case in afterBackgroundCall that opens the saved-search picker.
		 */
		public static final int TOKEN = 3;
		
		public LoadTwitterSearches(String accountId) {
			super(TOKEN, accountId);
		}

		@Override
		public Object execute() throws ConnectionException {
			TwitterServiceManager srvManager = TwitterServiceManager.getInstance();
			srvManager.getSavedSearches(id);
			return id;
		}	
	}
	
	/** Command to load or update a list of Facebook pages of which user is fan */
	private class LoadFacebookPages extends BackgroundCommand {
		
		/**
		 * Matches the case in afterBackgroundCall that opens the Facebook page picker.
		 */
		public static final int TOKEN = 4;
		private final String userId;
		
		public LoadFacebookPages(String accountId, String userId) {
			super(TOKEN, accountId);
			this.userId = userId;
		}

		@Override
		public Object execute() throws ConnectionException {
			FacebookServiceManager srvManager = FacebookServiceManager.getInstance();
			// Requests up to LIST_MAX_SIZE people of type TYPE_MY_PAGE for this user, starting at
			// offset 0; showFacebookPages then reads those rows from DB.Facebook.People.
			srvManager.getPeople(id, DB.Facebook.People.TYPE_MY_PAGE, userId, LIST_MAX_SIZE, 0,
					true);
			return id;
		}	
	}
}
