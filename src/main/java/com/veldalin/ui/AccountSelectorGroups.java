/*
 * Shows the friend lists of one account as a checkable list and returns that account to the caller
 * with the chosen lists marked. The account arrives in the "accounts" intent extra, and its group
 * list is the same object the adapter shows, so ticking a row changes the account that is
 * returned. When the list is empty, or refresh is tapped, LoadGroupsTask does the following: it
 * resets the account's rows in the friend-list table, fetches lists through the Facebook service
 * manager, and then initGroups reloads the rows from the content provider. A Holder keeps the
 * task, account and list across a configuration change, and onScreenLoad points the running task
 * at the new activity.
 */
package com.veldalin.ui;

import static android.view.WindowManager.LayoutParams.FLAG_DITHER;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.common.LoadingTask;
import com.veldalin.core.facebook.FacebookServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.AccountSelector.AccountModel;
import com.veldalin.ui.AccountSelector.GroupModel;
import com.veldalin.util.Utils;

import java.util.ArrayList;

public class AccountSelectorGroups extends ListActivity {    
	private Button btnPrivate;
	private Button btnPublic;
	private View refresh;
	private View loading;
	private View loadingProgress;
	private View loadingError; 
	private Button btnCancel;
	private GroupListAdapter listAdapter;
	/**
	 * Rotation animation for the title bar progress view, created in initUi and started by
	 * showLoading.
	 */
	Animation aniRotate;
	private LoadGroupsTask task;

	private AccountModel account;
	private ArrayList<GroupModel> groups;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(FLAG_DITHER);
		Utils.enableDump(getApplicationContext());

		setContentView(R.layout.account_selector_groups);

		// Non-null only after a configuration change; the retained list replaces the intent's copy
		// so that checks made before rotating survive.
		Holder h = (Holder) getLastNonConfigurationInstance();
		if (h != null) {
			task = h.task;
			account = h.account;
			groups = h.groups;

			if (task != null) {
				// Rebinds the running task to this instance so its callbacks update the new views
				// rather than the destroyed activity.
				task.onScreenLoad(this);
				showLoading();
			}
		} else {
			account = (AccountModel) getIntent().getSerializableExtra("accounts");
			// Shares the account's own list, so later toggles are written straight into the result
			// returned by getResult.
			groups = account.groups;
			if (groups == null) {
				groups = new ArrayList<GroupModel>();
			}
		}

		initUi();

		listAdapter = new GroupListAdapter(groups);
		setListAdapter(listAdapter);

		// Only an empty list triggers a load; a non-empty list from the intent or Holder is shown
		// as is.
		if (groups.size() == 0) {
			Utils.printLogInfo("ACCOUNT_SELECTOR", "Groups are empty. Fetching new groups from the net...");
			task = new LoadGroupsTask(this, false);
			task.execute();
		}
	}

	@Override
	protected void onDestroy() {
		hideLoading();

		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Holder h = new Holder();
		h.task = task;
		// Takes the list from the adapter, which holds the same instance as groups.
		h.groups = ((GroupListAdapter) getListAdapter()).getList();
		h.account = account;
		return h;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row tag is set in getView, so every row carries its wrapper and current position.
		GroupViewWrapper wrapper = (GroupViewWrapper) v.getTag();
		check(wrapper);
	}

	/** Predefined audiences have their type as id ("0", "1" or "2"); custom lists have their row id. */
	private static boolean isPredefinedAudience(GroupModel group) {
		return group.id.equalsIgnoreCase(String.valueOf(DB.Facebook.FriendLists.TYPE_ALL_FRIENDS))
				|| group.id.equalsIgnoreCase(String.valueOf(DB.Facebook.FriendLists.TYPE_FRIENDS_OF_FRIENDS))
				|| group.id.equalsIgnoreCase(String.valueOf(DB.Facebook.FriendLists.TYPE_NETWORK_AND_FRIENDS));
	}

	private void check(GroupViewWrapper wrapper) {
		int myPosition = wrapper.getPosition();
		GroupModel model = getRowModel(myPosition);
		// Facebook accounts: the predefined audiences (ids 0, 1, 2) and custom friend lists exclude each other
		if (account.type == DB.Accounts.TYPE_FACEBOOK ){
			if (!model.isChecked){
				if (isPredefinedAudience(model)){
					// uncheck all the groups
					for (GroupModel gm: groups){
						gm.isChecked = false;
					}
					((GroupListAdapter) getListAdapter()).notifyDataSetChanged();
				}else{
					// uncheck the predefined audiences
					for (GroupModel gm: groups){
						if (isPredefinedAudience(gm)){
							gm.isChecked = false;
						}
					}
					((GroupListAdapter) getListAdapter()).notifyDataSetChanged();
				}
			}
		}

		// The toggle runs after the clearing step, so the clicked row ends in the new state even
		// if the loop above reset it.
		boolean isChecked = !model.isChecked;
		model.isChecked = isChecked;

		CheckBox check = wrapper.getCheck();
		// The clicked checkbox is set directly so it matches the model without waiting for a
		// rebind.
		check.setChecked(isChecked);

		updatePrivateButton(isChecked);
	}


	private void showLoading() {
		// The ViewStub can be inflated only once, so the inflated view is cached and reused on
		// later calls.
		if (loading == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.stub_loading);
			loading = stub.inflate();
		}
		if (loadingProgress == null) {
			loadingProgress = findViewById(R.id.titlebar_loading);
		}

		loading.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.VISIBLE);
		loadingProgress.startAnimation(aniRotate);
		refresh.setVisibility(View.GONE);
	}

	private void hideLoading() {
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
		if (loadingProgress != null) {
			loadingProgress.setVisibility(View.GONE);
			loadingProgress.clearAnimation();
		}

		// Restores the refresh button that showLoading hid.
		refresh.setVisibility(View.VISIBLE);
	}

	private void showLoadingError() {
		if (loadingError == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.stub_loading_error);
			loadingError = stub.inflate();
		}

		// The cancel button lives in the inflated error layout, so it can only be looked up after
		// the stub above is inflated.
		if (btnCancel == null) {
			btnCancel = (Button) findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		loadingError.setVisibility(View.VISIBLE);
		btnCancel.setVisibility(View.VISIBLE);

		// Hides the list and both result buttons so that only the error and cancel remain.
		btnPublic.setVisibility(View.INVISIBLE);
		btnPrivate.setVisibility(View.GONE);
		getListView().setVisibility(View.GONE);

	}

	private void hideLoadingError() {
		if (loadingError != null) {
			loadingError.setVisibility(View.GONE);
		}
		if (btnCancel != null) {
			btnCancel.setVisibility(View.GONE);
		}

		btnPrivate.setVisibility(View.VISIBLE);
		btnPublic.setVisibility(View.VISIBLE);
		getListView().setVisibility(View.VISIBLE);

	}

	/**
	 * The account is returned under the same "accounts" key it arrived under, with each group's
	 * isChecked showing the selection.
	 */
	private Intent getResult() {
		Intent result = new Intent();
		result.putExtra("accounts", account);
		Utils.printLogInfo("ACCOUNT_SELECTOR", "Group result ==> "+account.groups);
		return result;
	}

	private void initUi() {
		aniRotate = Utils.createAniRotate();

		btnPrivate = (Button) findViewById(R.id.btn_private);
		btnPrivate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, getResult());
				finish();
			}
		});
		// Starts disabled; the scan in updatePrivateButton enables it if any group loaded from the
		// intent is already checked.
		updatePrivateButton(false);

		btnPublic = (Button) findViewById(R.id.btn_public);
		btnPublic.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing every check before returning means the account comes back with no list
				// selected.
				for (int i = 0; i < groups.size(); i++) {
					groups.get(i).isChecked = false;
				}
				((GroupListAdapter) getListAdapter()).notifyDataSetChanged();
				setResult(RESULT_OK, getResult());
				finish();
			}
		});

		findViewById(R.id.titlebar_logo).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {       
				Intent iHome = new Intent(AccountSelectorGroups.this, Space.class);
				startActivity(iHome);
				finish();
			}
		});

		refresh = findViewById(R.id.titlebar_refresh);
		refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A refresh passes update = true, so initGroups clears the current list before
				// reloading.
				task = new LoadGroupsTask(AccountSelectorGroups.this, true);
				task.execute();
			}
		});
	}

	private void updatePrivateButton(Boolean isChecked) {
		// A newly checked row always enables the button. An unchecked row needs a full scan,
		// because the button stays enabled while any other row is still checked.
		if (isChecked && !btnPrivate.isEnabled()) {
			btnPrivate.setEnabled(true);
		} else if (!isChecked){
			// this one is unchecked; check if others are
			boolean enable = false;
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i).isChecked) {
					enable = true;
					break;
				}
			}
			btnPrivate.setEnabled(enable);
		}
	}

	private void initGroups(boolean update) {
		if (update) {
			// Without this clear a refresh would append the reloaded rows to the ones already
			// shown; the first load starts from an empty list anyway.
			groups.clear();
		}
		// Only Facebook accounts are read; for any other type the list is left unchanged.
		switch (account.type){
		case DB.Accounts.TYPE_FACEBOOK:	
			Cursor cursor = DbProvider.contentResolver.query(DB.Facebook.FriendLists.URI, new String[] { "_id", "name", "checked", "type" }, "account_id = ?", new String[]{account.id}, null);
			// If the account has no rows, account.groups is not reassigned and the adapter is not
			// notified.
			if (cursor.moveToFirst()){

				for (int i = 0; i < cursor.getCount(); i++) {
					GroupModel group = new GroupModel();
					int type = cursor.getInt(cursor.getColumnIndex("type"));

					// predefined audiences are identified by their type, custom lists by their row id
					if (type!= DB.Facebook.FriendLists.TYPE_FRIENDLIST){
						group.id = cursor.getString(cursor.getColumnIndex("type"));  
					}else{
						group.id = cursor.getString(cursor.getColumnIndex("_id"));
					}
					group.title = cursor.getString(cursor.getColumnIndex("name"));
					// Any stored value other than 1 counts as unchecked.
					group.isChecked = cursor.getInt(cursor.getColumnIndex("checked")) == 1;
					groups.add(group);
					cursor.moveToNext();
				}
				// Links the list into the account so the result carries it even when the intent
				// gave the account no list.
				account.groups = groups;
				((GroupListAdapter) getListAdapter()).notifyDataSetChanged();
			}
			cursor.close();
			break;
		}

	}

	private GroupModel getRowModel(int position) {
		return ((GroupListAdapter) getListAdapter()).getItem(position);
	}

	private class GroupListAdapter extends ArrayAdapter<GroupModel> {
		private final ArrayList<GroupModel> list;

		public GroupListAdapter(ArrayList<GroupModel> list) {
			super(AccountSelectorGroups.this, R.layout.account_selector_item, list);
			this.list = list;
		}

		public ArrayList<GroupModel> getList() {
			return list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			GroupViewWrapper wrapper;

			// Rows are recycled; the wrapper is created once per inflated row and fetched from the
			// tag after that.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.account_selector_groups_item, parent, false);
				wrapper = new GroupViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (GroupViewWrapper) row.getTag();
			}

			// The position must be reset on every bind, since a recycled row may have shown
			// another item before.
			wrapper.setPosition(position);
			GroupModel model = getRowModel(position);

			// name
			wrapper.getName().setText(model.title);

			//checkbox
			CheckBox check = wrapper.getCheck();
			check.setChecked(model.isChecked);
			check.setTag(wrapper);
			// The listener is set on every bind and reads the wrapper from the tag, so a recycled
			// checkbox toggles the row it now shows.
			check.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					check((GroupViewWrapper) v.getTag());
				}
			});

			return row;
		}
	}

	/**
	 * Caches the row's name and checkbox views, looking each one up on first use, and holds the
	 * row's current adapter position.
	 */
	public static class GroupViewWrapper {
		private final View base;
		private TextView name;
		private CheckBox check;
		private int position;

		public GroupViewWrapper(View base) {
			this.base = base;
		}

		public View getBase() {
			return base;
		}

		public CheckBox getCheck() {
			if (check == null) {
				check = (CheckBox) base.findViewById(R.id.account_check);
			}

			return check;
		}

		public TextView getName() {
			if (name == null) {
				name = (TextView) base.findViewById(R.id.account_name);
			}

			return name;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

	}

	/**
	 * Carries state from onRetainNonConfigurationInstance to the next onCreate.
	 */
	private static class Holder {
		LoadGroupsTask task;
		AccountModel account;
		ArrayList<GroupModel> groups;
	}

	private class LoadGroupsTask extends LoadingTask<Void, Void, Object[]> {
		/**
		 * Not final, because onScreenLoad replaces it after a configuration change.
		 */
		private AccountSelectorGroups context;
		private final boolean update;

		public LoadGroupsTask(AccountSelectorGroups context, boolean update) {
			this.context = context;
			this.update = update;
		}

		public void onScreenLoad(AccountSelectorGroups context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			context.showLoading();
		}

		@Override
		protected Object[] doInBackground(Void... params) {
			// Send a request for groups
			Object[] request = null;
			try {
				// For any account type other than Facebook, request stays null and onPostExecute
				// shows the error view.
				switch (context.account.type) {
				case DB.Accounts.TYPE_FACEBOOK:
					Utils.printLogInfo("ACCOUNT_SELECTOR", "Update group is "+update);
					// All of the account's rows are deleted and the three predefined audiences are
					// inserted unchecked before the fetch, so earlier checked flags are not kept.
					DbProvider.contentResolver.delete(DB.Facebook.FriendLists.URI, "account_id = ?", new String[] { context.account.id });
					ArrayList<ContentValues> arrayValues = new ArrayList<ContentValues>(200);
					ContentValues def = new ContentValues(3);
					// put friend list defaults
					def.put("account_id", context.account.id);
					def.put("checked", 0);
					def.put("name", getString(R.string.facebook_privacy_networks_friends));
					def.put("type", DB.Facebook.FriendLists.TYPE_NETWORK_AND_FRIENDS);
					arrayValues.add(def);

					ContentValues def1 = new ContentValues(3);
					def1.put("account_id", context.account.id);
					def1.put("checked", 0);
					def1.put("name", getString(R.string.facebook_privacy_all_friends));
					def1.put("type", DB.Facebook.FriendLists.TYPE_ALL_FRIENDS);
					arrayValues.add(def1);

					ContentValues def2 = new ContentValues(3);
					def2.put("account_id", context.account.id);
					def2.put("checked", 0);
					def2.put("name", getString(R.string.facebook_privacy_friends_of_friends));
					def2.put("type", DB.Facebook.FriendLists.TYPE_FRIENDS_OF_FRIENDS);
					arrayValues.add(def2);
					DbProvider.contentResolver.bulkInsert(DB.Facebook.FriendLists.URI, arrayValues.toArray(new ContentValues[arrayValues.size()]));
					// A null result or a thrown exception both leave request null, which
					// onPostExecute treats as failure.
					request = FacebookServiceManager.getInstance().getFriendslists(context.account.id, update);
					break;
				}
			}
			catch (Exception e) {
				Utils.printLogInfo("ACCOUNT_SELECTOR", "Loading groups failed: " + e);
			}

			return request;
		}

		@Override
		protected void onPostExecute(Object[] result) {
			// Clears the reference first, so that a later rotation does not retain a finished task
			// and a new onCreate does not show the spinner for it.
			context.task = null;
			context.hideLoading();
			// Both views are hidden first, so a failed attempt followed by a good refresh shows
			// the list again.
			context.hideLoadingError();

			if (result == null) {                
				context.showLoadingError();                
			} else {
				context.initGroups(update);
			}
		}
	}
}
