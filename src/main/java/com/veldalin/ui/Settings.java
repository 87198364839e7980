/*
 * Settings screen activity that loads its preferences from XML and keeps dependent fields in step
 * with the chosen services. The bitly and YouTube credential fields are enabled or disabled from
 * the saved short-URL and video service values, once in onCreate and again on each change while
 * the activity is resumed. Clicks on special preferences start login, clear data, pick the default
 * account, replay the tutorial or open a translator profile. Turning geotagging on runs
 * verifyGeotagging on a background thread, then posts showSettings or showError back to the UI
 * thread. Those runnables reach the activity through the static INSTANCE field, which is set in
 * onCreate and cleared in onDestroy.
 */
package com.veldalin.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.WindowManager;
import android.widget.Toast;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.core.TwitterStreamManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.twitter.Profile;
import com.veldalin.ui.widget.WidgetService;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;

/**
 * As the change listener, this class gets callbacks only between onResume and onPause, so edits
 * made while it is paused do not toggle the dependent fields.
 */
public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	private static final String TAG = "SETTINGS";
	/**
	 * Request code passed with the login intent started from onPreferenceTreeClick.
	 */
	private static final int LOGIN_REQUEST_CODE = 2000;
		
	private ProgressDialog loadingDialog;

	/**
	 * Static handle to the live activity, read by the runnables below; after onDestroy nulls it,
	 * work posted from finished threads does nothing.
	 */
	private static Settings INSTANCE;
	/**
	 * Indexes into the shorturl_values array: a bitly or jmp choice enables the bitly user and API
	 * key fields.
	 */
	private static final int BITLY_POS = 0;
	private static final int JMP_POS = 1;
	/**
	 * Index into video_values: only the YouTube choice enables the YouTube user and password
	 * fields.
	 */
	private static final int YOUTUBE_POS = 2;
	
	/**
	 * Dialog ids given to showDialog and switched on in onCreateDialog.
	 */
	private static final int GEOTAGGING = 1;
	private static final int ERROR_CONNECTION = 2;
	
	/**
	 * Screen names kept index-aligned with TRANSLATORS_KEYS in onPreferenceTreeClick; both hold 12
	 * entries, and the i-th key opens the profile of the i-th name.
	 */
	private final String[] TRANSLATORS = { "translator01", "translator02", "translator03", "translator04", "translator05", "translator06", "translator07", "translator08", "translator09", "translator10", "translator11", "translator12"  };
	
	/**
	 * Posted to the UI thread when delete() finishes cleanup; the isShowing check skips a dialog
	 * that is already gone.
	 */
	private final Runnable showResult = new Runnable() {
		public void run() {
			if (INSTANCE != null && INSTANCE.loadingDialog != null && INSTANCE.loadingDialog.isShowing()) {
				INSTANCE.loadingDialog.dismiss();
			}
		}
	};
	
	/**
	 * Runs on the UI thread after verifyGeotagging returns without a ConnectionException. It
	 * re-enables the checkbox and restores its summary. If TwitterStreamManager.geoTagging is set,
	 * it ticks the box; otherwise it shows the GEOTAGGING dialog.
	 */
	private final Runnable showSettings = new Runnable(){
		public void run(){
			// Skips the update when the activity has been destroyed or has no window.
			if(INSTANCE == null || INSTANCE.getWindow() == null){
				return;
			}
			CheckBoxPreference preference = (CheckBoxPreference)INSTANCE.findPreference(INSTANCE.getString(R.string.geotagging_key));
			preference.setEnabled(true);
			preference.setSummary(R.string.geotagging_summary);
			if( TwitterStreamManager.geoTagging ){
				CheckBoxPreference pref = (CheckBoxPreference)INSTANCE.findPreference(INSTANCE.getString(R.string.geotagging_key));
				// Ticking the box here fires onSharedPreferenceChanged again, but geoTagging is
				// already true, so no second check starts.
				pref.setChecked(true);
			} else {
				INSTANCE.showDialog(GEOTAGGING);
			}
		}
	};
	
	/**
	 * Undoes the loading state set in onSharedPreferenceChanged and reports the failure; the box
	 * stays unchecked.
	 */
	private final Runnable showError = new Runnable(){
		public void run(){
			if(INSTANCE != null && INSTANCE.getWindow() != null){
				CheckBoxPreference preference = (CheckBoxPreference)INSTANCE.findPreference(INSTANCE.getString(R.string.geotagging_key));
				preference.setEnabled(true);
				preference.setSummary(R.string.geotagging_summary);
				INSTANCE.showDialog(ERROR_CONNECTION);
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		Utils.enableDump( getApplicationContext() );
		
		// Publishes this instance for the static-guarded runnables.
		INSTANCE = this;

		addPreferencesFromResource(R.xml.settings);

		String[] shortUrl = this.getResources().getStringArray(R.array.shorturl_values);		
		// The value is null when the list has never been saved, and the branch below then disables
		// the credential fields.
		String shortUrlValue = getPreferenceScreen().getSharedPreferences().getString(this.getString(R.string.shorturl_service_key), null);
		
		// Example: a saved value equal to shortUrl[1] (jmp) enables both bitly fields; null or any
		// value other than positions 0 and 1 disables them.
		if((shortUrlValue == null) || !(shortUrlValue.equals(shortUrl[BITLY_POS]) || shortUrlValue.equals(shortUrl[JMP_POS]))){
			findPreference(this.getString(R.string.bitly_user_key)).setEnabled(false);
			findPreference(this.getString(R.string.bitly_apikey_key)).setEnabled(false);
		}
		else{
			findPreference(this.getString(R.string.bitly_user_key)).setEnabled(true);
			findPreference(this.getString(R.string.bitly_apikey_key)).setEnabled(true);
		}
		
		String[] videoUrl = this.getResources().getStringArray(R.array.video_values);		
		String videoUrlValue = getPreferenceScreen().getSharedPreferences().getString(this.getString(R.string.video_service_key), null);
		
		if((videoUrlValue == null) || !videoUrlValue.equals(videoUrl[YOUTUBE_POS])){
			findPreference(this.getString(R.string.youtube_pasw_key)).setEnabled(false);
			findPreference(this.getString(R.string.youtube_user_key)).setEnabled(false);
		}
		else{
			findPreference(this.getString(R.string.youtube_pasw_key)).setEnabled(true);
			findPreference(this.getString(R.string.youtube_user_key)).setEnabled(true);
		}

		String version = null;

		// If the package lookup throws NameNotFoundException, version stays null and the version
		// summary is left as defined in XML.
		try {
			version = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(),PackageManager.GET_ACTIVITIES).versionName;
		}
		catch (PackageManager.NameNotFoundException ignore) {}

		if (version != null) {
			findPreference(this.getString(R.string.version_key)).setSummary(version);
		}
		
		//Reset
		TwitterStreamManager.geoTagging = false;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// A preference without a key skips every branch and goes straight to the superclass.
		String prefKey = preference.getKey(); 
		if (prefKey != null) {
			if (prefKey.equals(this.getString(R.string.login_key))) {
				if(preference.getIntent() != null){
					startActivityForResult(preference.getIntent(), LOGIN_REQUEST_CODE );
				}
				// Returns true even when there is no intent, so the login click never reaches the
				// superclass.
				return true;
				
			} else if (prefKey.equals(this.getString(R.string.clear_key))) {
				// Confirmation dialog; only the yes button runs delete().
				new AlertDialog.Builder(this).setTitle(R.string.clear_dialog_title).setMessage(R.string.clear_dialog_text)
				.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						delete();
					}
				}).setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
			} else if(prefKey.equals(this.getString(R.string.default_account_key))){
				// Lists accounts other than Facebook pages and aggregates.
				Cursor c = DbProvider.contentResolver.query(DB.Accounts.URI, new String[]{"_id", "name", "fullname", "main", "type"}, "type NOT IN (?, ?)",
						new String[]{String.valueOf(DB.Accounts.TYPE_FACEBOOK_PAGE),
						String.valueOf(DB.Accounts.TYPE_AGGREGATE)} , null);
				if(c.moveToFirst()){
					// The arrays are sized by a separate count that uses the same filter as the
					// query, and the loop reads exactly that many cursor rows.
					int cCount = DbProvider.getRowsCount("accounts", "type NOT IN (?,?)",
							new String[]{String.valueOf(DB.Accounts.TYPE_FACEBOOK_PAGE),
							String.valueOf(DB.Accounts.TYPE_AGGREGATE)});
					final CharSequence[] accounts = new CharSequence[cCount];
					final String[] Ids = new String[cCount];
					int i = 0;
					// If no row has main = 1, defPos stays 0 and the first account is preselected.
					int defPos = 0;
					while(i < cCount){
						int serviceType = c.getInt(c.getColumnIndex("type"));
						final StringBuilder nameBuilder = new StringBuilder();
						switch(serviceType){
						case DB.Accounts.TYPE_TWITTER:
							nameBuilder.append("@").append(c.getString(c.getColumnIndex("name")));
							break;
						case DB.Accounts.TYPE_AGGREGATE:
							break;
						default:
							nameBuilder.append(c.getString(c.getColumnIndex("name")));
						}
						
						// Label example: a Twitter account named alice becomes "@alice", a
						// newline, then the service name from Utils.SERVICE_TYPES indexed by its
						// type.
						nameBuilder.append('\n').append(getString(Utils.SERVICE_TYPES[serviceType]));
						accounts[i] = nameBuilder.toString();
						Ids[i] = c.getString(c.getColumnIndex("_id"));
						if(c.getInt(c.getColumnIndex("main")) == 1){
							defPos = i;
						}
						c.moveToNext();
						i++;
					}
	
					new AlertDialog.Builder(this).setTitle(R.string.default_account)
					.setSingleChoiceItems(accounts, defPos, new DialogInterface.OnClickListener() {
						// First clears main on every row, then sets it on the chosen id, so only
						// one account stays default. A change notification follows each update.
						public void onClick(DialogInterface dialog, int which) {
							final ContentValues values = new ContentValues(1);
							int count = 0;
							values.put("main", 0);
							count = DbProvider.contentResolver.update(DB.Accounts.URI, values, "main = 1", null);
							DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
							Utils.printLogInfo(TAG, "update rows = " + count);
							values.clear();
							values.put("main", 1);
							count = DbProvider.contentResolver.update(DB.Accounts.URI, values, "_id=?", new String[]{Ids[which]} );
							DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
							Utils.printLogInfo(TAG, "update " + count + " rows for " + Ids[which]);
							final StringBuilder toastMessage = new StringBuilder(accounts[which]);
							toastMessage.append(' ');
							toastMessage.append(getString(R.string.account_toast_make_default));
							final Toast t = Toast.makeText(Settings.this, toastMessage, Toast.LENGTH_LONG);
							t.show();	
							dialog.dismiss();
						}
					}).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
				}
				// The cursor is closed whether or not it had rows.
				if(c != null && !c.isClosed()){
					c.close();
				}
			} else if (prefKey.equals(this.getString(R.string.show_tutorial_key))) {
				final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
				// Stores 5 under show_tutorial, then opens Space with FLAG_ACTIVITY_CLEAR_TOP.
				sharedPrefs.edit().putInt("show_tutorial", 5).commit();
				final Intent iSpace = new Intent( this, Space.class );
				iSpace.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity( iSpace );
			} else if(prefKey.startsWith("trans")){
				final String[] TRANSLATORS_KEYS = {
						getString(R.string.trans_fra_1_key),
						getString(R.string.trans_fra_2_key),
						getString(R.string.trans_fra_3_key),
						getString(R.string.trans_ger_1_key),
						getString(R.string.trans_ger_2_key),
						getString(R.string.trans_jap_1_key),
						getString(R.string.trans_jap_2_key),
						getString(R.string.trans_kor_1_key),
						getString(R.string.trans_pol_1_key),
						getString(R.string.trans_por_1_key),
						getString(R.string.trans_spa_1_key),
						getString(R.string.trans_ind_1_key),
				};
				// The translator profile opens only when the current account is a Twitter account;
				// otherwise the click does nothing here.
				final int currentServiceType = AccountManager.getCurrentAccount().getServiceType();
				for(int i = 0; i < TRANSLATORS_KEYS.length; i++){
					if(prefKey.equals(TRANSLATORS_KEYS[i])){
						final Intent iProfile = new Intent( this, Profile.class );
						iProfile.putExtra("ui.twitter.profile.user_screen_name", TRANSLATORS[i]);
						if(currentServiceType == DB.Accounts.TYPE_TWITTER){
							startActivity( iProfile );
						}
					}
				}
			}
		}
		// Every branch except login falls through to the superclass handler.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	/**
	 * The service and Twitter account id are taken on the UI thread; the network check runs on a
	 * new thread.
	 */
	private void checkSettings(){
		final TwitterServiceManager srv = TwitterServiceManager.getInstance();
		final String accountId = Utils.getAccountIdByType(DB.Accounts.TYPE_TWITTER);
		
		new Thread(){
			@Override
			public void run() {
				try{
					// Success posts showSettings and a ConnectionException posts showError, so the
					// checkbox is re-enabled on either outcome.
					srv.verifyGeotagging(accountId);
					Settings.this.runOnUiThread(showSettings);
				}catch(ConnectionException e){
					e.printStackTrace();
					Settings.this.runOnUiThread(showError);
				}
			}
		}.start();
	}

	private void delete() {
		// Kept in a field so showResult can dismiss it after Utils.cleanupFilesDb finishes off the
		// UI thread.
		loadingDialog = ProgressDialog.show(this, null, getText(R.string.loading), true);
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				Utils.cleanupFilesDb();
				Settings.this.runOnUiThread(showResult);
			}
		}.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		switch (id) {
		case GEOTAGGING:
			{
				dialogBuilder.setTitle(R.string.geotagging_dialog_title).setMessage(R.string.geotagging_dialog_message);
				dialogBuilder.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final Uri uri = Uri.parse("https://twitter.com/account/settings/geo");
						final Intent iBrowser = new Intent(Intent.ACTION_VIEW, uri);
						// The browser application id extra marks the page as opened by this app.
						iBrowser.putExtra("com.android.browser.application_id", getPackageName() );
						startActivity(iBrowser);
					}
				});
				dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			}
			break;
		case ERROR_CONNECTION:
			{
				dialogBuilder.setTitle(R.string.error_title).setMessage(R.string.error_connection);
				dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			break;
		}
		return dialogBuilder.create();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts listening for preference edits while visible.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops listening, in step with the registration in onResume.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static handle so runnables posted later by background threads do nothing.
		INSTANCE = null;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false blocks the search UI on this screen.
		return false;
	}

	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Changing autoscroll asks WidgetService to refresh every widget through the
		// FORCE_UPDATE_ALL action.
		if(key.equalsIgnoreCase(this.getString(R.string.autoscroll_messages_key)))
		{
			Intent iService = new Intent("com.veldalin.ui.widget.FORCE_UPDATE_ALL");
			iService.setClass(this, WidgetService.class);
			startService(iService);
		}
		if(key.equals(this.getString(R.string.shorturl_service_key))){
			String[] shortUrl = this.getResources().getStringArray(R.array.shorturl_values);		
			
			// Applies the same rule as onCreate: only the bitly or jmp value enables the bitly
			// credential fields.
			if((!pref.getString(key, null).equals(shortUrl[BITLY_POS])) && (!pref.getString(key, null).equals(shortUrl[JMP_POS]))){
				findPreference(this.getString(R.string.bitly_user_key)).setEnabled(false);
				findPreference(this.getString(R.string.bitly_apikey_key)).setEnabled(false);
			}
			else{
				findPreference(this.getString(R.string.bitly_user_key)).setEnabled(true);
				findPreference(this.getString(R.string.bitly_apikey_key)).setEnabled(true);
			}
		}else if(key.equals(this.getString(R.string.video_service_key))){
			String[] videoUrl = this.getResources().getStringArray(R.array.video_values);		
			
			// Only the YouTube value enables the YouTube credential fields.
			if(!pref.getString(key, null).equals(videoUrl[YOUTUBE_POS])){
				findPreference(this.getString(R.string.youtube_pasw_key)).setEnabled(false);
				findPreference(this.getString(R.string.youtube_user_key)).setEnabled(false);
			}
			else{
				findPreference(this.getString(R.string.youtube_pasw_key)).setEnabled(true);
				findPreference(this.getString(R.string.youtube_user_key)).setEnabled(true);
			}
		}else if(key.equals(this.getString(R.string.bkg_notifications_key))){
			// The checkbox state decides whether notifications are scheduled or stopped.
			CheckBoxPreference preference = (CheckBoxPreference)findPreference(this.getString(R.string.bkg_notifications_key));
			if(preference.isChecked()){
				startBackgroundService();
			}else{
				stopBackgroundService();
			}
		}else if(key.equals(this.getString(R.string.refresh_time_key))){
			// Stop then start reschedules notifications with the new refresh time, provided they
			// are enabled.
			stopBackgroundService();
			startBackgroundService();
		}else if(key.equals(this.getString(R.string.geotagging_key))){
			// Runs only while geoTagging is false. A new tick is undone at once: the box is
			// unchecked and disabled, and the summary shows loading while checkSettings runs. The
			// change from the uncheck fires this listener again, but an unchecked box starts
			// nothing.
			if(!TwitterStreamManager.geoTagging){
				CheckBoxPreference preference = (CheckBoxPreference) findPreference(this.getString(R.string.geotagging_key));
				if(preference.isChecked()){
					findPreference(this.getString(R.string.geotagging_key)).setSummary(R.string.loading);
					preference.setEnabled(false);
					preference.setChecked(false);		
					checkSettings();
				}
			}
		}
	}

	private void startBackgroundService() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The flag is read again, so a refresh-time change does not schedule notifications when
		// they are turned off.
		boolean notificationsEnabled = preferences.getBoolean(getString(R.string.bkg_notifications_key), false );
		if( notificationsEnabled ) {
			Utils.scheduleNotifications(this);
		}
	}
	
	private void stopBackgroundService() {
		Utils.stopNotifications(this);
	}
}
