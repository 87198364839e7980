/*
 * Lets the user add a new account or edit one already stored, for Twitter or, in advanced mode,
 * for custom REST and search API roots. signinTwitter fills in missing URL schemes and looks for a
 * duplicate row in the accounts provider. checkPassword then registers a local account, gets or
 * verifies credentials through TwitterServiceManager and writes the row on a background thread.
 * The goNext and showError Runnables carry the outcome back to the UI thread. The static INSTANCE
 * is shared by that thread and those Runnables, and onDestroy clears it. On success the screen may
 * offer to follow the user with VELDALIN_ID, then either reopens Space (edit) or finishes with
 * RESULT_OK (new account).
 */
package com.veldalin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;

import org.apache.http.HttpStatus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginTwitter extends Activity{
	/**
	 * Set in onCreate and cleared in onDestroy; the worker thread and the posted Runnables check
	 * it for null before touching dialogs or isFollowingVeldalin.
	 */
	private static LoginTwitter INSTANCE;
	
	
	/**
	 * Prepended by signinTwitter to API roots typed without a scheme, and shown as prefix labels
	 * in the advanced layout.
	 */
	public static String HTTPS_PROTOCOL = "https://";
	public static String HTTP_PROTOCOL = "http://";
	
	private static final String TAG = "Account";
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; ERROR_CREDENTIALS and ERROR_CONNECTION are
	 * also stored in errorType so showError can open whichever one the worker thread picked.
	 */
	private static final int FOLLOW_VELDALIN = 1;
	private static final int ERROR_CREDENTIALS = 3;
	private static final int PROGRESS = 2;
	private static final int ERROR_CONNECTION = 4;
	/**
	 * User id passed both to getFriendship and to followUser.
	 */
	private static final long VELDALIN_ID = 8039442L;
	
	/**
	 * When EXTRAS_NAME is present the screen is in edit mode: the duplicate check and the save use
	 * that original name, no toast is shown, and runSpace opens Space instead of finishing.
	 */
	public static final String EXTRAS_NAME = "ui.account.username";
	public static final String EXTRAS_PASW = "ui.account.password";
	public static final String EXTRAS_TYPE = "ui.account.type";
	public static final String TWITTER_LINK = "http://twitter.com/signup";
	

    /**
     * Only "name" and "main" are read from rows, both looked up through getColumnIndex rather than
     * these positions.
     */
    private static final String[] ACCOUNTS_PROJECTION = new String[] {
    	"_id",			// 0
    	"name",  		// 1
    	"password",		// 2
    	"main",			// 3
    	"rest_api"		// 4
    };
    
    /**
     * Values of EXTRAS_TYPE; TYPE_ADVANCED picks the proxy layout with the API fields.
     */
    public static final int TYPE_TWITTER = 0;
    public static final int TYPE_ADVANCED = 1;
	
	private EditText user;
	private EditText passw;
	private Button signin;
	private CheckBox makeDefault;
	private TwitterServiceManager srvManager;
	
	private Intent intent;
	/**
	 * Used only to learn whether any account exists, which drives the makeDefault checkbox in
	 * onStart.
	 */
	private Cursor myCursor;
	
	/**
	 * Holds the typed name at first; in new-account mode checkPassword replaces it with the name
	 * as stored, and goNext shows it in the toast.
	 */
	private String username;
	
	private boolean useSSL = true;
	/**
	 * True sends checkPassword down the getCredentials path, false down the verifyCredentials
	 * path.
	 */
	private boolean useXauth = true;
	private boolean isFollowingVeldalin = false;
	private String restApi;
	private String searchApi;
	private ProgressDialog loadingDialog;
	/**
	 * Written on the worker thread right before showError is posted, then read by showError on the
	 * UI thread.
	 */
	private int errorType;
	
	private int type = TYPE_TWITTER;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window is set to 32-bit RGBA with dithering before any layout is inflated.
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		Utils.enableDump(getApplicationContext());
		
		INSTANCE = this;
		srvManager = TwitterServiceManager.getInstance();
		
		intent = getIntent();
		// Without the extra the plain Twitter form is used; the advanced setup calls initUI itself
		// and then adds its own listeners.
		type = intent.getIntExtra(EXTRAS_TYPE, TYPE_TWITTER);

		// we define the layout according to the type required by the user
		if(type == TYPE_ADVANCED) {
			super.setContentView(R.layout.twitter_login_proxy);
			initAdvancedUI();
			
		}
		else {
			super.setContentView(R.layout.twitter_login);
			initUI();
		}
		
		// Getting all the accounts. The list can be changed by the current thread, 
		// but we don't care (as we only need True / False : if accounts exist or not)
		if (myCursor != null){
			stopManagingCursor(myCursor);
		}
		try{
			// A failing query is only logged and leaves myCursor unset, so onStart runs the query
			// again; the position from moveToFirst is not used here because onStart requeries.
			myCursor  = DbProvider.contentResolver.query(DB.Accounts.URI , 
					ACCOUNTS_PROJECTION , null, null, null);
						
			startManagingCursor(myCursor);
			myCursor.moveToFirst();
		}
		catch (SQLiteException e) {
			Utils.printLogInfo(TAG, "SQL error");
		}
	}

	/**
	 * Sets up a chain of enabled states: the password field is enabled only while the username is
	 * non-empty, and sign-in only while the password is non-empty.
	 */
	private void initUI() {
		user = (EditText)findViewById(R.id.username_edittext);
		passw = (EditText)findViewById(R.id.password_edittext);
		signin = (Button)findViewById(R.id.signin_btn);
		makeDefault = (CheckBox)findViewById(R.id.make_default_check);

        // we use a textWatcher in order to know when the user has given us all 
		// the necessary informations
		user.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() == 0) {
					passw.setEnabled(false);
				}
				else {
					passw.setEnabled(true);
				}
			}
		});
		
		
		passw.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() == 0) {
					signin.setEnabled(false);
				}
				else {
					signin.setEnabled(true);
				}
			}
		});
		
		
		signin.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(user.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				imm.hideSoftInputFromWindow(passw.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Empty API strings make signinTwitter fall back to the default Twitter hosts.
				signinTwitter(user.getText().toString(), "", "");	
			}
		});

        // we set the text in order to erase the old one
        passw.setText("");
		
		// we initialize the user and pass. If there are values in the extras and 
		// we fill in these fields
        String extra_username = intent.getStringExtra(LoginTwitter.EXTRAS_NAME);
		// The password is cleared before the username is set, so both watchers fire. For an extra
		// "bob", the password field ends up enabled and sign-in disabled until a password is
		// typed.
		if(extra_username != null) {
			user.setText(extra_username);
			passw.requestFocus();
		}
		else
			// we set the text in order to erase the old one
			user.setText("");
		
		// Whatever text matched, the link always points to TWITTER_LINK.
		TransformFilter tf = new TransformFilter() {
			@Override
			public String transformUrl(Matcher match, String url) {
				
				return TWITTER_LINK;
			}
		};
		
		// we enable different information when the account is created for Twitter or any service
		if(type == TYPE_TWITTER) {
	        // we listen to the SSL CheckBox
	        CheckBox useSSLCheck = (CheckBox)findViewById(R.id.use_SSL_check);
	        // This block runs only for TYPE_TWITTER; in advanced mode initAdvancedUI adds an SSL
	        // listener that also changes the prefix labels.
	        useSSLCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					useSSL = isChecked;
				}
			});
	        
	        
			// The localized link phrase is put into the info text and then used as the Linkify
			// regex. The empty scheme leaves the URL from the transform filter unchanged.
			String twitterLinkPattern = getString(R.string.account_here);
			String info = String.format(getString(R.string.account_info), twitterLinkPattern);
			
			TextView t = (TextView)findViewById(R.id.account_info_textview);
			t.setText(info, TextView.BufferType.SPANNABLE);
			
	        Linkify.addLinks(t, Pattern.compile(twitterLinkPattern),"", null , tf);
	      	
	      	Spannable txt = (Spannable)t.getText();
	      	StyleSpan bs = new StyleSpan(Typeface.BOLD);
	     
	      	int start = 0;
	      	int end = 0;
	      	// indexOf gives -1 when the phrase is absent, and the bold span is added only for an
	      	// index above zero. With "here" at 11 the span covers 11 to 15.
	      	start = txt.toString().indexOf(twitterLinkPattern);
	      	if(start > 0) {
	      		end = start + twitterLinkPattern.length();
	      		txt.setSpan(bs, start, end , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
	      	}
		}
	}
	
	/**
	 * Reuses initUI, then replaces its sign-in listener so the REST and search fields are passed
	 * to signinTwitter.
	 */
	private void initAdvancedUI() {
		initUI();
		
		final EditText restApiEdit = (EditText)findViewById(R.id.rest_api_edittext);
		final EditText searchApiEdit = (EditText)findViewById(R.id.search_api_edittext);
		final TextView restApiPrefixEdit = (TextView)findViewById(R.id.rest_api_edittext_prefix);
		final TextView searchApiPrefixEdit = (TextView)findViewById(R.id.search_api_edittext_prefix);
		
		signin.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(user.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				imm.hideSoftInputFromWindow(passw.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				signinTwitter(user.getText().toString(), restApiEdit.getText().toString(), searchApiEdit.getText().toString());	
			}
		});
		
		
		CheckBox useSSLCheck = (CheckBox)findViewById(R.id.use_SSL_check);
        useSSLCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if( isChecked ) {
					useSSL = true;
					restApiPrefixEdit.setText(HTTPS_PROTOCOL);
					searchApiPrefixEdit.setText(HTTPS_PROTOCOL);
				}
				else {
					useSSL = false;
					restApiPrefixEdit.setText(HTTP_PROTOCOL);
					searchApiPrefixEdit.setText(HTTP_PROTOCOL);
				}
			}
		});
        
        final CheckBox useXauthCheck = (CheckBox)findViewById(R.id.use_xauth_check);
        useXauthCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				useXauth = isChecked;
			}
		});

        // The xAuth box stays disabled until the REST field has text; while it is disabled
        // useXauth keeps its last value, true by default.
        useXauthCheck.setEnabled(false);
        restApiEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() == 0) {
					useXauthCheck.setEnabled(false);
				}
				else {
					useXauthCheck.setEnabled(true);
				}
			}
		});
	}
	
	@Override
	protected void onStart (){
		super.onStart();
		// Initializing cursor to check if accounts already exist
		if (myCursor == null) {
			myCursor = DbProvider.contentResolver.query(DB.Accounts.URI, 
					ACCOUNTS_PROJECTION, null, null, null);
			startManagingCursor(myCursor);
		}
		
		myCursor.requery();
		
		if (myCursor.moveToFirst()) {
			makeDefault.setChecked(false);
			makeDefault.setEnabled(true);
		} else {
			makeDefault.setChecked(true);
			makeDefault.setEnabled(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		// closing Cursor
		if (myCursor != null && !myCursor.isClosed()) {
			myCursor.close();
		}
		super.onDestroy();
		INSTANCE = null;
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false reports the search request as not handled, so no search UI opens from
		// this screen.
		return false;
	}
	
	private void signinTwitter(String usernameString, String restApiString, String searchApiString ) {
		restApi = restApiString;
		searchApi = searchApiString;
		
		if( restApi.length() == 0 ) {
			if( useSSL ) {
				restApi = HTTPS_PROTOCOL + "api.twitter.com/1";
			}
			else {
				restApi = HTTP_PROTOCOL + "api.twitter.com/1";
			}
		}
		else if( !restApi.startsWith(HTTP_PROTOCOL) && !restApi.startsWith(HTTPS_PROTOCOL) ) {
			if( useSSL ) {
				restApi = HTTPS_PROTOCOL + restApi;
			}
			else {
				restApi = HTTP_PROTOCOL + restApi;
			}
		}
		
		if( searchApi.length() == 0 ) {
			if( useSSL ) {
				searchApi = HTTPS_PROTOCOL + "search.twitter.com";
			}
			else {
				searchApi = HTTP_PROTOCOL + "search.twitter.com";
			}
		}
		else if( !searchApi.startsWith(HTTP_PROTOCOL) && !searchApi.startsWith(HTTPS_PROTOCOL) ) {
			if( useSSL ) {
				searchApi = HTTPS_PROTOCOL + searchApi;
			}
			else {
				searchApi = HTTP_PROTOCOL + searchApi;
			}
		}
		
		String nameToCheck = usernameString;
		// In edit mode the lookup uses the original name from the extras, not the text in the
		// field, which the user may have changed.
		if(intent.hasExtra(EXTRAS_NAME)) {
			nameToCheck = intent.getStringExtra(EXTRAS_NAME);
		}
		
		// Name and REST root are both compared without case, so the same name on a different API
		// root counts as a different account.
		Cursor c = DbProvider.contentResolver.query(
				DB.Accounts.URI,
				LoginTwitter.ACCOUNTS_PROJECTION,
				"NAME = ? COLLATE NOCASE AND REST_API = ? COLLATE NOCASE",
				new String[] {nameToCheck, restApi},
				null);
		
		startManagingCursor(c);
		
		// Each branch calls stopManagingCursor before close so the activity does not try to
		// requery or close the cursor later.
		if (c != null) {
			if (c.moveToFirst()) 	{
				// In edit mode the match is expected to be the account being edited; its main flag
				// is copied into makeDefault before credentials are checked.
				if(intent.hasExtra(EXTRAS_NAME)) {
					int col = c.getInt(c.getColumnIndex("main"));
					if (col == 1) makeDefault.setChecked(true);
					else makeDefault.setChecked(false);
					// we close the cursor
					if (c != null && !c.isClosed()) {
						stopManagingCursor(c);
						c.close();
					}
					checkPassword();
				} 
				else {
					// we close the cursor
					if (c != null && !c.isClosed()) {
						stopManagingCursor(c);
						c.close();
					}
					
					// A match in new-account mode means a duplicate; confirming the dialog closes
					// the whole screen.
					new AlertDialog.Builder(this)
					.setTitle(R.string.account_error_double_title)
					.setMessage(R.string.account_error_double_message)
					.setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					}).show();
				}
			} 
			else {	
				// we close the cursor
				if (c != null && !c.isClosed()) {
					stopManagingCursor(c);
					c.close();
				}
				// No match goes straight to credential checking, in edit mode as well.
				checkPassword();
			}
		}
	}
	
	private void checkPassword() {
		// The progress dialog stays up until goNext, showError or runSpace dismisses it.
		showDialog(PROGRESS);
		username = ((EditText)this.findViewById(R.id.username_edittext)).getText().toString();
		final String password = ((EditText)this.findViewById(R.id.password_edittext)).getText().toString();
		// Network and provider calls run off the UI thread; every UI change is posted back with
		// runOnUiThread.
		Thread t = new Thread() {
			public void run() {
				String accountId = null;
				try {
					// Registers the account locally, with type 0 for xAuth and 2 otherwise; the
					// returned id is what the service calls use.
					String localAccountId = AccountManager.addLocalAccount(username, password, useXauth ? 0 : 2, restApi);
					if(!useXauth) {
						// An empty result means the credentials were rejected; a non-empty result
						// is taken as the id of the row to update.
						String data = srvManager.verifyCredentials(localAccountId);
						if(TextUtils.isEmpty(data)) {
							errorType = ERROR_CREDENTIALS;
							runOnUiThread(showError);
						}
						else {
							accountId = data;
							ContentValues values = new ContentValues(4);
							// First clears main on every row marked 1, then gives this row main=1.
							if (makeDefault.isChecked()) {
								// Making all other accounts not default
								ContentValues val = new ContentValues(1);
								val.put("main", 0);
								int rows = DbProvider.contentResolver.update(DB.Accounts.URI, val, "main = 1", null);
								DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
								Utils.printLogInfo(TAG, "update rows = " + rows);
								// Updating current account in DB
								values.put("main", 1);
							}
							else {
								values.put("main", 0);
							}
							
							// Only this branch stores the password, type 2 and an added_index
							// timestamp; the xAuth branch writes just main and the two API roots.
							values.put("password", password);
							values.put("rest_api", restApi);
							values.put("search_api", searchApi);
							values.put("type", 2);
							values.put("added_index", System.currentTimeMillis());
							
							// Save to DB
							if(intent.hasExtra(EXTRAS_NAME)) {
								// Edit mode updates by the original name, without case;
								// new-account mode updates the row with the returned id.
								DbProvider.contentResolver.update(DB.Accounts.URI, values, 
										"name = ? COLLATE NOCASE", 
										new String[] {intent.getStringExtra(EXTRAS_NAME)});
							}
							else	{
								// we get the name because it's possible that the user has modified
								// the case of the username, but in this case we need
								// to retrieve the good name and use it here
								Cursor c= DbProvider.contentResolver.query(DB.Accounts.URI, ACCOUNTS_PROJECTION, "_id=?", 
										new String[] {accountId}
										, null);
								if(c != null) {
									if(c.moveToFirst()) {
										int index = c.getColumnIndex("name");
										username = c.getString(index);
									}
								}
								
								if(c != null && !c.isClosed()) {
									c.close();
								}
								
								int rows = DbProvider.contentResolver.update(DB.Accounts.URI, values, 
										"_id=?", 
										new String[] {accountId});
								
								Utils.printLogInfo(TAG, "update = " + rows);
							}

							DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
							runOnUiThread(goNext);
						}
					}
					else
					{
						// Exchanges the username and password for credentials; an empty result is
						// treated as rejected credentials.
						String data = srvManager.getCredentials( localAccountId, username, password);
						if(TextUtils.isEmpty(data)) {
							errorType = ERROR_CREDENTIALS;
							runOnUiThread(showError);
						}
						else {
							accountId = data;
							ContentValues values = new ContentValues(4);
							if (makeDefault.isChecked()) {
								// Making all other accounts not default
								ContentValues val = new ContentValues(1);
								val.put("main", 0);
								int rows = DbProvider.contentResolver.update(DB.Accounts.URI, val, "main = 1", null);
								DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
								Utils.printLogInfo(TAG, "update rows = " + rows);
								// Updating current account in DB
								values.put("main", 1);
							}
							else {
								values.put("main", 0);
							}
							
							values.put("rest_api", restApi);
							values.put("search_api", searchApi);

							// Save to DB
							if(intent.hasExtra(EXTRAS_NAME)) {
								DbProvider.contentResolver.update(DB.Accounts.URI, values, 
										"name = ? COLLATE NOCASE", 
										new String[] {intent.getStringExtra(EXTRAS_NAME)});
							}
							else	{
								// we get the name because it's possible that the user has modified
								// the case of the username, but in this case we need
								// to retrieve the good name and use it here
								Cursor c= DbProvider.contentResolver.query(DB.Accounts.URI, ACCOUNTS_PROJECTION, "_id=?", 
										new String[] {accountId}
										, null);
								if(c != null) {
									if(c.moveToFirst()) {
										int index = c.getColumnIndex("name");
										username = c.getString(index);
									}
								}
								
								if(c != null && !c.isClosed()) {
									c.close();
								}
								
								int rows = DbProvider.contentResolver.update(DB.Accounts.URI, values, 
										"_id=?", 
										new String[] {accountId});
								
								Utils.printLogInfo(TAG, "update = " + rows);
							}
							
							DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
							
							// Verified only after the row is saved. An empty answer throws an
							// authentication error, and the catch below deletes the row because
							// accountId is already set.
							String res = srvManager.verifyCredentials(accountId);
							if(TextUtils.isEmpty(res)) {
								throw new ConnectionException(ConnectionException.TYPE_AUTHENTICATION,
										HttpStatus.SC_UNAUTHORIZED, ""); 
							}
							
							// Runs before goNext is posted so isFollowingVeldalin is set when
							// goNext decides whether to offer the follow dialog. A
							// ConnectionException here also reaches the catch and deletes the new
							// row.
							checkVeldalinFriendship(accountId);
							runOnUiThread(goNext);
							
							// Stores false in the default shared preferences under the new account
							// id.
							PreferenceManager.getDefaultSharedPreferences(LoginTwitter.this).edit().putBoolean(accountId, false).commit();
							
							Utils.printLogInfo(TAG, "the account:"+ accountId +" is added");
						}
					}
				} 
				catch (ConnectionException e) {
					// The row is deleted only when accountId was already set; if the error came
					// earlier, nothing is removed.
					if(accountId != null) {
						int row = DbProvider.contentResolver.delete(DB.Accounts.URI, "_id=?", new String[]{accountId});
						Utils.printLogInfo(TAG, "rows deleted: " + row + " id=" + accountId);
						DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
					}
					// Only these two exception types lead to a dialog.
					switch (e.getType()) {
					case ConnectionException.TYPE_AUTHENTICATION:
						errorType = ERROR_CREDENTIALS;
						runOnUiThread(showError);
						break;
					case ConnectionException.TYPE_CONNECTION:
						errorType = ERROR_CONNECTION;
						runOnUiThread(showError);
						break;
					}
				}
				catch(SQLiteException e) {
					// Database errors end the screen after logging.
					Utils.printLogInfo(TAG, "SQL Exception: " +e.getMessage());
					finish();
				}
			}
		};

		t.start();
	}
	
	
	/**
	 * Runs on the worker thread. A Boolean in data[0] becomes isFollowingVeldalin and any other
	 * value counts as not following; when INSTANCE is null nothing is stored.
	 */
	private void checkVeldalinFriendship( String accountId ) throws ConnectionException {
		final Object[] data = srvManager.getFriendship(accountId, String.valueOf(VELDALIN_ID));
		if(INSTANCE != null) {
			if( data[0] instanceof Boolean ) {
				 INSTANCE.isFollowingVeldalin = (Boolean) data[0];
			}
			else
				INSTANCE.isFollowingVeldalin = false;
			
			
			
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    // Each managed dialog is built once per id and reused by later showDialog calls.
	    switch(id) {
	    case FOLLOW_VELDALIN:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
	    	builder.setTitle(R.string.intro_title);
	    	builder.setMessage(R.string.intro_message);
	    	// Yes follows using the name currently in the field; No goes straight on with
	    	// runSpace.
	    	builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			username = ((EditText)findViewById(R.id.username_edittext)).getText().toString();
	    			followVeldalin(username);
	    		}
	    	});
	    	builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			runSpace();
	    			dialog.cancel();
	    		}
	    	});
	    	dialog = builder.create();
	    	break;
		case PROGRESS:
			// Kept in loadingDialog so the Runnables and runSpace can dismiss it.
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getText(R.string.sign_in_message));
			loadingDialog.setIndeterminate(true);
			dialog = loadingDialog;
			break;
		// Both error dialogs only close, leaving the form filled in for another try.
		case ERROR_CREDENTIALS:
			AlertDialog.Builder erb=new AlertDialog.Builder(this)
				.setTitle(getString(R.string.signin_error_title))
				.setMessage(getString(R.string.signin_error_message))
				.setNegativeButton(getString(R.string.button_update), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			dialog = erb.create();
			break;
		case ERROR_CONNECTION:
			erb= new AlertDialog.Builder(this)
				.setTitle(getString(R.string.error_connection))
				.setMessage(getString(R.string.signin_error_add_message))
				.setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			dialog = erb.create();
			break;
		default:
			dialog = null;
	    }
	    return dialog;
	}
	
	
	// follow veldalin on Twitter for the account named "name"
	private void followVeldalin(final String name) {		
		// ProgressDialog.show already displays the dialog; it replaces the sign-in progress dialog
		// in loadingDialog so runSpace dismisses this one.
		loadingDialog = ProgressDialog.show(this, null, getText(R.string.loading), true);
		loadingDialog.show();
		
		// Looks up the stored account by name; with no id the connection error is shown and no
		// request is made.
		final String accountId = AccountManager.getAccountId(name);
		if(accountId != null) {
			Thread t = new Thread() {
				public void run() {
					try {
						// Connection and database errors are ignored, so showResult moves on
						// whether or not the follow worked.
						srvManager.followUser(accountId, VELDALIN_ID, AccountManager.getTwitterID(accountId));
					}
					catch (ConnectionException e) {
						
					}
					catch (SQLiteException e) {
						
					}
					runOnUiThread(showResult);
				}
			};
			
			t.start();
		}
		else {
			errorType = ERROR_CONNECTION;
			runOnUiThread(showError);
		}
	}
	
	// action when everything is loaded and we go to Space activity
	private final Runnable goNext = new Runnable() {
		public void run() {
			// The window check keeps dismiss from running on a dialog no longer attached to the
			// screen.
			if(INSTANCE != null && INSTANCE.loadingDialog != null && 
					INSTANCE.loadingDialog.isShowing() && INSTANCE.loadingDialog.getWindow() != null)
				INSTANCE.loadingDialog.dismiss();
			
			// The toast only appears for new accounts, e.g. "<begin> @bob <end>" using the stored
			// name.
			if( !intent.hasExtra(EXTRAS_NAME) ) {
				String toastBegin = getString(R.string.account_toast_begin);
				StringBuilder sb = new StringBuilder(toastBegin);
				sb.append(" @").append(username).append(' ').append(getString(R.string.account_toast_add_end));
				Toast.makeText(LoginTwitter.this, sb, Toast.LENGTH_LONG).show();
			}
			
			// displaying a dialog asking the user if he wants to follow us
			if( restApi.indexOf("api.twitter.com/1") != -1 ) {
				// The follow offer appears only for the default Twitter REST root and only when
				// the account does not already follow.
				if(INSTANCE != null && INSTANCE.isFollowingVeldalin == false) {
					showDialog(FOLLOW_VELDALIN);
				}
				else {
					runSpace();
				}
			}
			else {
				runSpace();
			}
		}
	};
	
	// if there was an error when we try to check the username / password or follow Veldalin
	// then we show it
	private final Runnable showError = new Runnable() {
		public void run() {
			// Does nothing once the activity has been destroyed or lost its window; otherwise the
			// progress dialog is closed first and then the dialog id in errorType is shown.
			if(INSTANCE != null && INSTANCE.getWindow() != null) {
				if(INSTANCE.loadingDialog != null && INSTANCE.loadingDialog.getWindow() != null
						&& INSTANCE.loadingDialog.isShowing())
					INSTANCE.loadingDialog.dismiss();
				INSTANCE.showDialog(errorType);
			}
		}
	};
	
	
	// showing the result after trying to follow veldalin
	private final Runnable showResult = new Runnable() {
		public void run() {
			// Called from followVeldalin's thread through runOnUiThread, so runSpace runs on the
			// UI thread.
			runSpace();
		}
	};
	
	private void runSpace() {
		// Closes whichever progress dialog loadingDialog currently holds before leaving.
		if(INSTANCE != null && INSTANCE.loadingDialog != null && INSTANCE.loadingDialog.isShowing()
				&& INSTANCE.loadingDialog.getWindow() != null)
			INSTANCE.loadingDialog.dismiss();
		// go to Space when an existing account was edited
		if( intent.hasExtra(EXTRAS_NAME) ) {
			// FLAG_ACTIVITY_CLEAR_TOP returns to an existing Space instance and clears the
			// activities above it, this screen included.
			Intent spaceIntent = new Intent(this, Space.class);
			spaceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(spaceIntent);
		}
		else {
			// New accounts return RESULT_OK to the caller and close this screen.
			setResult(RESULT_OK);
			finish();
		}
	}
}
