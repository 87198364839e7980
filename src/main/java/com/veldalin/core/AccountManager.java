/*
 * Reads account rows from the accounts content provider, builds Account objects from them, and
 * keeps one process-wide current account in static fields. setCurrentAccount and
 * loadDefaultAccount fill currentAccount and currentAccountId from a row. setCurrentAccount also
 * saves the id in the default shared preferences, so loadCurrentAccount can restore it on a later
 * start. addLocalAccount keeps one account in memory only, and getAccount returns it under a fixed
 * id. An account id is a type digit at index 0 followed by the service's own id from index 2 on,
 * and several helpers split ids that way.
 */
package com.veldalin.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.veldalin.R;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.Utils;

public class AccountManager {
	
	private static final String TAG = "ACCOUNT_MANAGER";
	
	/**
	 * Id returned by addLocalAccount; getAccount maps it to dummyAccount instead of querying the
	 * database.
	 */
	private static final String DUMMY_ACCOUNT_ID = "local";

    // Constants
	private static final String[] ACCOUNT_FULL_PROJECTION = new String[] {
			"_id", // 0
			"name", // 1
			"password", // 2
			"main", // 3
			"added_index", // 4
			"rest_api", // 5
			"search_api", // 6
			"home_pos", // 7
			"home_y", // 8
			"mentions_pos", // 9
			"mentions_y", // 10
			"type", // 11
			"secret", // 12
			"token" // 13
	};

	/**
	 * Only the id and the default flag, which is all getDefaultAccountId needs.
	 */
	private static final String[] ACCOUNT_DEFAULT_PROJECTION = new String[] {
			"_id", // 0
			"main" // 1
	};
	
	/**
	 * Set only by setCurrentAccount and loadDefaultAccount. It stays null until one of them finds
	 * a row, and it keeps its old value when a lookup misses.
	 */
	private static Account currentAccount;
	/**
	 * Holds at most one in-memory account, and each addLocalAccount call replaces it; null until
	 * the first call.
	 */
	private static Account dummyAccount;
	/**
	 * Updated together with currentAccount from the row's _id column.
	 */
	private static String currentAccountId;

	/**
	 * Builds an account with no name or password from the given credentials and returns the fixed
	 * local id. Nothing is written to the database, so the account lasts only as long as the
	 * process.
	 */
	public static String addLocalAccount(String accessToken, String accessTokenSecret, int type, String restApi) {
        dummyAccount = new Account(null, null);
        dummyAccount.setToken(accessToken);
        dummyAccount.setSecret(accessTokenSecret);
        dummyAccount.setServiceType(type);
        dummyAccount.setRestApi(restApi);

		return DUMMY_ACCOUNT_ID;
	}

	/**
	 * Returns null for a null id, for an id with no matching row, or for the local id before
	 * addLocalAccount has run. Unlike setCurrentAccount, it leaves the shared current-account
	 * fields untouched.
	 */
	public static Account getAccount(String accountId) {
		Account acc = null;
		if (accountId != null) {
			if (accountId.equals(DUMMY_ACCOUNT_ID)) {
				acc = dummyAccount;
			} else {
				// The id is passed as a bound argument rather than joined into the selection text.
				Cursor myCursor = DbProvider.contentResolver.query(DB.Accounts.URI, ACCOUNT_FULL_PROJECTION,
						"_id=?", new String[]{accountId}, null);
				if (myCursor.moveToFirst()) {
					acc = new Account(
							myCursor.getString(myCursor.getColumnIndex("name")),
							myCursor.getString(myCursor.getColumnIndex("password"))
					);
					acc.setId(accountId);
					acc.setAddedIdx(myCursor.getLong(myCursor.getColumnIndex("added_index")));
					acc.setRestApi(myCursor.getString(myCursor.getColumnIndex("rest_api")));
					acc.setSearchApi(myCursor.getString(myCursor.getColumnIndex("search_api")));
					acc.setHomePos(myCursor.getInt(myCursor.getColumnIndex("home_pos")));
					acc.setHomeY(myCursor.getInt(myCursor.getColumnIndex("home_y")));
					acc.setMentionsPos(myCursor.getInt(myCursor.getColumnIndex("mentions_pos")));
					acc.setMentionsY(myCursor.getInt(myCursor.getColumnIndex("mentions_y")));
					acc.setServiceType(myCursor.getInt(myCursor.getColumnIndex("type")));
					acc.setToken(myCursor.getString(myCursor.getColumnIndex("token")));
					acc.setSecret(myCursor.getString(myCursor.getColumnIndex("secret")));
					acc.setIsDefault(myCursor.getInt(myCursor.getColumnIndex("main")));
				} else {
					Utils.printLogInfo(TAG, "Error getting ID " + accountId);
				}
				// Reached on both the found and not-found paths, so the cursor is released either
				// way.
				myCursor.close();
			}
			
		}
		return acc;
	}	
	
	/**
	 * Returns the _id of the matching account row, or null when no row matches.
	 */
	public static String getAccountId(String screenname) {
		
		String rtn = null;
		
		// The screen name is compared exactly, ignoring ASCII case. The first matching row wins.
		Cursor myCursor = DbProvider.contentResolver.query(DB.Accounts.URI, ACCOUNT_FULL_PROJECTION, "name = ? COLLATE NOCASE", new String[]{screenname}, null);
		if (myCursor.moveToFirst()) {
			rtn = myCursor.getString(myCursor.getColumnIndex("_id"));
		} else {
			Utils.printLogInfo(TAG, "Error getting ID for " + screenname);
		}
		myCursor.close();
		
		return rtn;
	}

    public static Account getCurrentAccount() {
        return currentAccount;
    }

    public static String getCurrentAccountId() {
        return currentAccountId;
    }

    /**
     * Loads the row for accountId, makes it the current account and saves its id in preferences.
     * On a miss, the previous current account is returned unchanged and nothing is saved.
     */
    public static Account setCurrentAccount(Context c, String accountId) {
        Account acc;
        StringBuilder sbWhere = new StringBuilder(40);
        sbWhere.append("_id");
        sbWhere.append('=');
        sbWhere.append('?');
        // The selection built above is "_id=?", the same lookup that getAccount uses.
        Cursor myCursor = DbProvider.contentResolver.query(DB.Accounts.URI, ACCOUNT_FULL_PROJECTION, sbWhere.toString(), new String[]{accountId}, null);
        if (myCursor.moveToFirst()) {
            acc = new Account(
                    myCursor.getString(myCursor.getColumnIndex("name")),
                    myCursor.getString(myCursor.getColumnIndex("password"))
            );
            currentAccountId = myCursor.getString(myCursor.getColumnIndex("_id"));
            acc.setId(currentAccountId);
            acc.setAddedIdx(myCursor.getLong(myCursor.getColumnIndex("added_index")));
            acc.setRestApi(myCursor.getString(myCursor.getColumnIndex("rest_api")));
            acc.setSearchApi(myCursor.getString(myCursor.getColumnIndex("search_api")));
            acc.setHomePos(myCursor.getInt(myCursor.getColumnIndex("home_pos")));
            acc.setHomeY(myCursor.getInt(myCursor.getColumnIndex("home_y")));
            acc.setMentionsPos(myCursor.getInt(myCursor.getColumnIndex("mentions_pos")));
            acc.setMentionsY(myCursor.getInt(myCursor.getColumnIndex("mentions_y")));
            acc.setServiceType(myCursor.getInt(myCursor.getColumnIndex("type")));
            acc.setToken(myCursor.getString(myCursor.getColumnIndex("token")));
            acc.setSecret(myCursor.getString(myCursor.getColumnIndex("secret")));
            acc.setIsDefault(myCursor.getInt(myCursor.getColumnIndex("main")));

            currentAccount = acc;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(c.getString(R.string.current_accountid_key), currentAccountId);
            // commit writes synchronously, so the id is stored before this method returns.
            edit.commit();
        } else {
            Utils.printLogInfo(TAG, "Error getting ID " + accountId);
        }
        myCursor.close();
        
        return currentAccount;
    }
	
	/**
	 * Restores the current account from the id saved by setCurrentAccount. A missing key yields
	 * "", which matches no row, so the current account stays as it was.
	 */
	public static void loadCurrentAccount(Context c) {
		Utils.printLogInfo(TAG, "Loading current account from SP");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// workaround for migrating the current account from long id to string id
		String accountId;
		try {
			accountId = prefs.getString(c.getString(R.string.current_accountid_key), "");
		} catch(ClassCastException e) {
			accountId = "0#"+prefs.getLong(c.getString(R.string.current_accountid_key), -1L);
			prefs.edit().remove(c.getString(R.string.current_accountid_key)).putString(c.getString(R.string.current_accountid_key), accountId).commit();
		}
		setCurrentAccount(c, accountId);
	}

	/**
	 * Makes the first row flagged main=1 the current account but does not save its id to
	 * preferences. If no row is flagged, the previous current account is returned.
	 */
	public static Account loadDefaultAccount() {
		Account acc;
		Cursor myCursor = DbProvider.contentResolver.query(DB.Accounts.URI, ACCOUNT_FULL_PROJECTION, "main=1", null, null);
		if (myCursor.moveToFirst()) {
			acc = new Account(
					myCursor.getString(myCursor.getColumnIndex("name")),
					myCursor.getString(myCursor.getColumnIndex("password"))
			);
            currentAccountId = myCursor.getString(myCursor.getColumnIndex("_id"));
            acc.setId(currentAccountId);
			acc.setAddedIdx(myCursor.getLong(myCursor.getColumnIndex("added_index")));
			acc.setRestApi(myCursor.getString(myCursor.getColumnIndex("rest_api")));
			acc.setSearchApi(myCursor.getString(myCursor.getColumnIndex("search_api")));
			acc.setHomePos(myCursor.getInt(myCursor.getColumnIndex("home_pos")));
			acc.setHomeY(myCursor.getInt(myCursor.getColumnIndex("home_y")));
			acc.setMentionsPos(myCursor.getInt(myCursor.getColumnIndex("mentions_pos")));
			acc.setMentionsY(myCursor.getInt(myCursor.getColumnIndex("mentions_y")));
			acc.setServiceType(myCursor.getInt(myCursor.getColumnIndex("type")));
			acc.setToken(myCursor.getString(myCursor.getColumnIndex("token")));
			acc.setSecret(myCursor.getString(myCursor.getColumnIndex("secret")));
			acc.setIsDefault(myCursor.getInt(myCursor.getColumnIndex("main")));

            currentAccount = acc;
		} else {
			Utils.printLogInfo(TAG, "Error getting ID for default account.");
		}
		myCursor.close();
		return currentAccount;
	}
	
	/**
	 * Returns the _id of the first row flagged main=1, or null if none is flagged.
	 */
	public static String getDefaultAccountId() {
		String rtn;
		Cursor myCursor = DbProvider.contentResolver.query(DB.Accounts.URI, ACCOUNT_DEFAULT_PROJECTION, "main=1", null, null);
		if (myCursor.moveToFirst()) {
			rtn = myCursor.getString(myCursor.getColumnIndex("_id"));
		} else {
			rtn = null;
			Utils.printLogInfo(TAG, "Error getting default account ID.");
		}
		myCursor.close();
		return rtn;
	}

	
	/** returns id or 0 on error */
	@SuppressWarnings("unused")
	public static long getTwitterID(String accountId) {
		long res = 0;
		if (accountId != null) {
			try {
				// Parses the text after the two-character prefix, so "0#12345" gives 12345. A null
				// id or non-numeric text leaves the result at 0.
				res = Long.parseLong(accountId.substring(2));
			} catch (NumberFormatException nfe) {
				Utils.printLogInfo(TAG, nfe.getMessage());
			}
		}
		return res;
	}

    /**
     * Reads the first character as a digit, so "0#12345" gives 0. Null or empty input gives -1.
     */
    public static int getType(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return -1;
        }
        return accountId.charAt(0)-'0';
    }

    /**
     * Drops the type digit and separator, so "0#12345" gives "12345".
     */
    public static String getServiceId(String accountId) {
        if (accountId == null) {
            return null;
        }
        return accountId.substring(2);
    }

	/**
	 * Same split as getServiceId.
	 */
	@SuppressWarnings("unused")
	public static String getTwitterIdAsString(String accountId) {
		if (accountId == null) {
			return null;
		}
		return accountId.substring(2);
	}

	/**
	 * Same split as getServiceId, without the null check.
	 */
	public static String getFacebookID(String aActiveAccount) throws Exception{
		return aActiveAccount.substring(2);
	};

}
