/*
 * Displays one direct message, looked up by id in the DirectMessages content provider, and offers
 * actions on its sender: profile, timeline, reply, direct message and delete. onCreate queries the
 * row and, if there is one, initUI binds its columns into the views and wires the title-bar
 * buttons. The context menu, the options menu and the click listeners all read the same cursor. A
 * confirmed delete runs removeDM on a background thread. That thread hands the outcome back
 * through runOnUiThread to toastDelete or showError, using the shared errorMsg and dialogId
 * fields.
 */
package com.veldalin.ui.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.Space;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;

import java.util.HashMap;

public class Message extends Activity {

	public static final String EXTRAS_MESSAGE_ID = "ui.twitter.message.message_id";
	public static final String EXTRAS_ACCOUNT_ID = "ui.twitter.message.account_id";

	/**
	 * Set in onDestroy. showError checks it, so an error posted after the activity is destroyed
	 * does nothing.
	 */
	private boolean destroyed = false;

	private String accountId;
	private long messageId;
	
	private TwitterServiceManager srvManager;
	
	private Cursor myCursor;
	
	/**
	 * Dialog that showError should open; -1 means none, and showError then falls back to a toast
	 * of errorMsg.
	 */
	private int dialogId = -1;
	private static final int DIALOG_SQLITE_ERROR = 0;
	/**
	 * Text for the next error; written by the query failure and the removeDM thread, read by
	 * showError and onCreateDialog.
	 */
	private String errorMsg = "";
	
	private Animation aniRotate;
	private View loadingBar;

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		Utils.enableDump(getApplicationContext());
		
		if(AccountManager.getCurrentAccount() == null) {
			AccountManager.loadCurrentAccount(getApplicationContext());
		}

		// get parameters from intent
		Intent intent = getIntent();
		if(intent.hasExtra(EXTRAS_ACCOUNT_ID)){
			this.accountId =  intent.getStringExtra(EXTRAS_ACCOUNT_ID);
		} else {
			this.accountId = AccountManager.getCurrentAccountId();
		}

		this.srvManager = TwitterServiceManager.getInstance();
		
		if(intent.hasExtra(EXTRAS_MESSAGE_ID)){
			// A missing id becomes -1, which is still used to build the query URI below.
			this.messageId = intent.getLongExtra(EXTRAS_MESSAGE_ID, -1);
		} else {
			this.messageId = -1;
		}

		setContentView(R.layout.message);
		
		if (this.myCursor != null){
			this.stopManagingCursor(this.myCursor);
		}
		
		try {
			// Queries a single row by appending messageId to the DirectMessages URI; the column
			// names listed here are the ones read by getColumnIndex throughout.
			this.myCursor = DbProvider.contentResolver.query(
					ContentUris.withAppendedId(DB.Twitter.DirectMessages.URI, messageId),
					new String[] {
							"_id", "my_dm_id", "sender_id", "recipient_id", "message", "dm_sent", "dm_type",
							"urls", "screen_name", "full_name", "avatar_url", "protected"
					}, null, null, null);
			this.startManagingCursor(this.myCursor);
		}
		catch (SQLiteException e) {
			// On a query failure the activity shows the error dialog and returns before initUI, so
			// loadingBar and the listeners stay unset.
			this.errorMsg = e.getMessage();
			this.dialogId = DIALOG_SQLITE_ERROR;
			this.runOnUiThread(showError);
			return;
		}
		
		// With no matching row, initUI is skipped and the layout keeps its default content.
		if (this.myCursor.moveToFirst()) {
			initUI();
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Puts the cursor back on its row, because a managed cursor may be requeried on restart
		// and left before the first row. The menus and listeners read it without moving it.
		if (this.myCursor != null && !this.myCursor.isClosed()) {
			this.myCursor.moveToFirst();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		// Clears any pending error so that it is not shown again after the user leaves the screen.
		this.dialogId = -1;
		this.errorMsg = "";
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.destroyed = true;
	}

	@Override
	public boolean onSearchRequested() {
		startActivity(new Intent(this, SearchSpace.class));
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The context menu is registered on the profile group in initUI, so it only exists once
		// the cursor has a row.
		menu.setHeaderTitle(this.myCursor.getString(this.myCursor.getColumnIndex("full_name")));
		getMenuInflater().inflate(R.menu.context_tweet_profile, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final String screenName = this.myCursor.getString(this.myCursor.getColumnIndex("screen_name"));
		Intent i;
		switch (item.getItemId()) {
			case R.id.context_profile:
				i = new Intent(this, Profile.class);
				// The sender is treated as the profile to open, as it is in the timeline case
				// below.
				i.putExtra("ui.twitter.profile.user_id", this.myCursor.getLong(this.myCursor.getColumnIndex("sender_id")));
				i.putExtra("ui.twitter.profile.user_screen_name", screenName);
				startActivity(i);
				break;
			case R.id.context_view_tweets:	
				i = new Intent(this, Timeline.class);
				i.putExtra("ui.twitter.timeline.type", DB.Twitter.Timelines.TYPE_USER_TIMELINE);
				i.putExtra("ui.twitter.timeline.user_id", this.myCursor.getLong(this.myCursor.getColumnIndex("sender_id")));
				startActivity(i);
				break;
			case R.id.context_reply:
				Utils.reply(this, screenName, this.myCursor.getString(this.myCursor.getColumnIndex("message")), null, null);
				break;
			case R.id.context_message:
				Composer.clearAccountSelectorArrays();
				i = new Intent(this, Composer.class);
				i.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
				i.putExtra("com.veldalin.ui.composer.to", "@" + screenName);
				startActivity(i);
				break;
			default:
				//nothing
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.options_message, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// An empty cursor means no row was bound, so the menu actions are ignored rather than
		// reading a missing row.
		if (this.myCursor.getCount() == 0) {
			return true;
		}
		final String screenName = this.myCursor.getString(this.myCursor.getColumnIndex("screen_name"));
		Intent i;
		switch (item.getItemId()) {
			case R.id.opt_profile:
				i = new Intent(this, Profile.class);
				i.putExtra("ui.twitter.profile.user_id", this.myCursor.getLong(this.myCursor.getColumnIndex("sender_id")));
				i.putExtra("ui.twitter.profile.user_screen_name", screenName);
				startActivity(i);
				break;
			// Deletion uses the my_dm_id column, not _id, as the id passed to the service.
			case R.id.opt_delete:
				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.context_delete)
						.setMessage(R.string.remove_dm_ask);
				deleteDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeDM(Message.this.myCursor.getLong(Message.this.myCursor.getColumnIndex("my_dm_id")));
					}
				});
				deleteDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				deleteDialog.show();
				break;
			default:
				//nothing
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		switch (id) {
			case DIALOG_SQLITE_ERROR:
				adb.setIcon(android.R.drawable.ic_dialog_alert);
				adb.setTitle(R.string.error_title);
				// Takes errorMsg into the builder and then resets errorMsg and dialogId, so the
				// pending error is consumed.
				adb.setMessage(this.errorMsg);
				adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK closes the screen, since there is no message to show after a query
						// failure.
						Message.this.finish();
					}
				});
				this.errorMsg = "";
				this.dialogId = -1;
				dialog = adb.create();
				break;

			default:
				dialog = null;
				
		}
		return dialog;
	}
	
	//initializing of UI-elements from the cursor
		private void initUI() {
			// Read once and captured by the reply and profile listeners below.
			final String screenName = this.myCursor.getString(this.myCursor.getColumnIndex("screen_name"));
			
			aniRotate = Utils.createAniRotate();
			loadingBar = findViewById(R.id.titlebar_loading);

			//Home
			findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent iHome = new Intent(Message.this, Space.class);
					iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Message.this.startActivity(iHome);
				}
			});

			//Text on TitleBar
			TextView tvTitle = (TextView) findViewById(R.id.titlebar_spring);
			tvTitle.setText(R.string.context_title_dm);
			
			//Reply
			findViewById(R.id.titlebar_reply).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Composer.clearAccountSelectorArrays();
					Intent i = new Intent(Message.this, Composer.class);
					i.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
					i.putExtra("com.veldalin.ui.composer.to", "@" + screenName);
					Message.this.startActivity(i);
				}
			});
			
			//Profile Image(possible to turn off)
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Avatars are shown unless the preference is turned off; it defaults to true.
			if (sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true)){
				final String avatarURL = myCursor.getString(myCursor.getColumnIndex("avatar_url"));
				ImageView imgPreview = (ImageView)findViewById(R.id.tweet_profile_preview);
				imgPreview.setVisibility(View.VISIBLE);
				// Requests a 72x72 image scaled by screen density, with a placeholder drawable for
				// when no image is available.
				ImageDownloader.getInstance().getPicture(imgPreview, avatarURL, 72, 72, getResources().getDisplayMetrics().density,
														 "/Android/data/com.veldalin/cache/avatars/", R.drawable.john_doe_large, 0);	
			} else {
				findViewById(R.id.tweet_profile_preview).setVisibility(View.GONE);
			}		
			
			//Profile
			View groupProfile = findViewById(R.id.tweet_profile);
			groupProfile.setOnCreateContextMenuListener(this);
			groupProfile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Message.this, Profile.class);
					i.putExtra("ui.twitter.profile.user_id", Message.this.myCursor.getLong(Message.this.myCursor.getColumnIndex("sender_id")));
					i.putExtra("ui.twitter.profile.user_screen_name", screenName);
					Message.this.startActivity(i);
				}
			});
			
			//Name / Protected
			TextView tvName = (TextView)findViewById(R.id.tweet_profile_name);
			tvName.setText(this.myCursor.getString(this.myCursor.getColumnIndex("full_name")));
			//if Tweet belongs to Protected User
			if (this.myCursor.getInt(this.myCursor.getColumnIndex("protected"))==1){
				findViewById(R.id.tweet_profile_protected).setVisibility(View.VISIBLE);
			}
					
			//Screen Name
			TextView tvScreenName = (TextView)findViewById(R.id.tweet_profile_screen_name);
			tvScreenName.setText("@" + screenName);
					
			//Message
			TextView tvMessage = (TextView)findViewById(R.id.tweet_message);
			// The urls column is split into a map so that applyFullSpan can link the URLs inside
			// the message text.
			HashMap<String, String> urls = Utils.splitUrls(this.myCursor.getString(this.myCursor.getColumnIndex("urls")));
			Utils.applyFullSpan(this, tvMessage, this.myCursor.getString(this.myCursor.getColumnIndex("message")), true, true, urls, null, this.accountId);
			
			//Updated
			TextView tvUpdated = (TextView)findViewById(R.id.tweet_updated);
			// dm_sent is passed to DateUtils as epoch milliseconds and formatted with time, date
			// and year.
			long time = this.myCursor.getLong(this.myCursor.getColumnIndex("dm_sent"));
			String updated = DateUtils.formatDateTime(getApplicationContext(), time, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE);
			tvUpdated.setText(updated);
			
			//Delete
			View trash = findViewById(R.id.tweet_delicon);
			trash.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder deleteDialog = new AlertDialog.Builder(Message.this)
							.setTitle(R.string.context_delete)
							.setMessage(R.string.remove_dm_ask);
					deleteDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDM(Message.this.myCursor.getLong(Message.this.myCursor.getColumnIndex("my_dm_id")));
						}
					});
					deleteDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					deleteDialog.show();
				}
			});
		}
		
		/**
		 * The spinner starts on the UI thread. The network call runs on a new thread, and each
		 * outcome returns to the UI thread through runOnUiThread. removeDM is only reached after
		 * initUI has bound loadingBar: from the trash icon, or from the options menu once its
		 * empty-cursor check has passed.
		 */
		private void removeDM(final long id) {
			showLoading();
			new Thread() {
	    	    public void run() {
	    	    	try {
	    	    		Message.this.srvManager.removeDM(Message.this.accountId, id);
					} catch (ConnectionException e) {
						// Sets only errorMsg. dialogId is left as it is, so showError normally
						// shows this text as a toast.
						errorMsg = getString(e.getTextId());
						Message.this.runOnUiThread(showError);
						return;
					}
					Message.this.runOnUiThread(toastDelete);
	    	    }
	    	 }.start();
		}
		
		private void showLoading() {
	    	loadingBar.setVisibility(View.VISIBLE);
			loadingBar.startAnimation(aniRotate);
	    }
		
	    private void hideLoading() {
	    	// not yet bound if initUI() did not run
	    	if (loadingBar == null) {
	    		return;
	    	}
	    	loadingBar.setVisibility(View.INVISIBLE);
	    	loadingBar.clearAnimation();
	    }
	    
	    /**
	     * Toasts that the direct message was removed and closes the screen
	     */
		private final Runnable toastDelete = new Runnable() {
			public void run() {
				hideLoading();
				Toast.makeText(getApplicationContext(), R.string.remove_dm, Toast.LENGTH_LONG).show();
				// Finishes only if the activity is not already finishing.
				if (!isFinishing()) {
					finish();
				}
			}
		};
		
		private final Runnable showError = new Runnable() {
			public void run() {
				// Skips everything if the activity has been destroyed or has no window, since a
				// result from the removeDM thread can arrive late.
				if(Message.this.destroyed || Message.this.getWindow() == null){
					return;
				}
	
				Message.this.hideLoading();
	
				// A dialog id takes priority over the toast; if there is neither a dialog id nor
				// any text, nothing is shown.
				if (Message.this.dialogId >= 0) {
					Message.this.showDialog(Message.this.dialogId);
				} else if (!TextUtils.isEmpty(Message.this.errorMsg)) {
					Toast.makeText(getApplicationContext(), Message.this.errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		};
	
}
