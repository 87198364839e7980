/*
 * Shows the member accounts of the current aggregate account as a list, where each row has a
 * service logo, a display name and a privacy or detail line. onCreate closes the screen unless the
 * current account is an aggregate. It then either reuses the model list kept across a
 * configuration change or builds one from the comma-separated account ids in the aggregate's REST
 * API field. initAccounts fills an AccountModel per id, working out privacy through
 * getAccountPrivacy, and then buildAccountName and buildAccountDetails fill the strings the
 * adapter displays. onActivityResult merges the groups returned under the ACCOUNTS extra into the
 * matching model and redraws the list.
 */
package com.veldalin.ui.aggregate;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.AccountSelectorGroups;
import com.veldalin.ui.Settings;
import com.veldalin.ui.Welcome;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;

import java.io.Serializable;
import java.util.ArrayList;

public class AggregateProfile extends ListActivity {
    /**
     * Used both as the view name sent to Metrics and as the log tag for the page-name query.
     */
    public static final String TAG = "AGGREGATE/PROFILE";
    
    public static final String AGGREGATE_EXTRA = "aggregate";
    /**
     * Intent extra key under which one serialized AccountModel is attached and read back in
     * onActivityResult.
     */
    public static final String ACCOUNTS = "accounts";
    public static final String ACCOUNT_CONFLICT = "privacyConflict";
    
    /**
     * Ids split from the aggregate's REST API string; set only by initAccounts, so it stays null
     * when the models come from a retained Holder.
     */
    private String[] accountIds;
    /**
     * List that backs the adapter; the adapter holds this same list, so models are changed in
     * place and notifyDataSetChanged redraws them.
     */
    private ArrayList<AccountModel> accounts;
    private Animation aniRotate;
    private Account currentAccount;
    /**
     * Title bar views, looked up in onResume from this activity or from its parent when it is
     * embedded in another activity.
     */
    private View icRefresh;
    private View loadingBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A 32-bit window format with dithering gives smoother gradients than the default 16-bit
        // format.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        
        currentAccount = AccountManager.getCurrentAccount();
        // only aggregate accounts (service type 6) are shown here
        if (currentAccount.getServiceType() != DB.Accounts.TYPE_AGGREGATE) {
            finish();
            return;
        }
        
        Utils.enableDump(getApplicationContext());

        setContentView(R.layout.aggregate_profile);

        // The view is tracked only on a fresh start, not when the activity is recreated after a
        // rotation.
        if(savedInstanceState == null) {
            Metrics.getInstance(getApplicationContext()).trackActivityView(AggregateProfile.TAG);
        }

        // On a configuration change the models kept by onRetainNonConfigurationInstance are
        // reused, which skips the database queries in initAccounts.
        Holder saved = (Holder)getLastNonConfigurationInstance();

        if(saved != null) {
            accounts = saved.accounts;
        } else {
            // init the accounts
            initAccounts();
        }
        
        // Must run after accounts is assigned, because the adapter constructor binds to that list.
        setListAdapter(new AccountListAdapter());
    }
    
    /**
     * Carrier for state handed from the old activity instance to the new one across a
     * configuration change.
     */
    static private class Holder {
        ArrayList<AccountModel> accounts;
    }
    
    public Object onRetainNonConfigurationInstance() {
        Holder saved = new Holder();
        saved.accounts = accounts;
        return saved;
    }
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
    
    /**
     * Handles only request code 0 with non-null data and a result other than cancelled. For
     * example, if the returned model has id "12", the list entry with id "12" takes its groups,
     * saves isChecked into wasChecked, becomes checked, saves isPrivate into wasPrivate and gets
     * its details rebuilt. isPrivate itself is not recomputed. Only the first match is updated; if
     * nothing matches, the list is unchanged but still redrawn.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( resultCode == RESULT_CANCELED || requestCode != 0 || data == null ) {
            return;
        }
        AccountModel returned = (AccountModel)data.getSerializableExtra(ACCOUNTS);
        
        for (int i = 0; i < accounts.size(); i++) {
            AccountModel am = accounts.get(i);
            
            if (am.id.equals(returned.id)) {
                am.groups = returned.groups;
                am.wasChecked = am.isChecked;
                am.isChecked = true;
                am.wasPrivate = am.isPrivate;
                buildAccountDetails(am);
                break;
            }
        }
        
        ((AccountListAdapter)getListAdapter()).notifyDataSetChanged();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_aggregate, menu);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always true, so the inflated menu is shown every time.
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.opt_accounts:
                // Returns to Welcome with CLEAR_TOP, so activities above it are removed. Then it
                // finishes the parent when this screen is embedded, so the whole host closes
                // rather than only this child.
                intent = new Intent(getApplication(), Welcome.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setAction("com.veldalin.ui.welcome.show");
                startActivity(intent);
                if (getParent() == null) {
                    finish();
                } else {
                    getParent().finish();
                }
                break;
            case R.id.opt_settings:
                intent = new Intent(getApplication(), Settings.class);
                startActivity(intent);
            break;
        }

        return true;
    }

    /**
     * Static so it can run on a bare model. For Twitter it reads the protected column of the
     * author row matching the account's Twitter id: a value of 1 means private, and any other
     * value or a missing row means public. Every other type counts as private when at least one
     * group is checked. Null or empty groups give false.
     */
    public static boolean getAccountPrivacy(AccountModel am) {
        
        Cursor cur;
        boolean isPrivate = false;
        
        switch (am.type) {
            
            // twitter
            case DB.Accounts.TYPE_TWITTER:
                cur = DbProvider.contentResolver.query(
                        DB.Twitter.Authors.URI,
                        new String[] { "protected" }, 
                        "authors._id = ? ", 
                        new String[] { AccountManager.getTwitterID(am.id) + ""}, 
                        null);
                
                if(cur.moveToFirst()) {
                    if (cur.getInt(cur.getColumnIndex("protected")) == 1) {
                        isPrivate = true;
                    }
                }
                
                // The cursor is closed on both paths before leaving the case.
                cur.close();
                break;
                
            // other services: private when any group is checked
            default:
                if(am.hasGroups()) {
                    for (int g = 0; g < am.groups.size(); g++) {
                        GroupModel gm = am.groups.get(g);
                        if (gm.isChecked) {
                            isPrivate = true;
                            break;
                        }
                    }
                }
                break;
        }
        
        return isPrivate;
    }
    
    /**
     * Runs on each resume, so the title bar views are looked up again. The refresh icon is hidden
     * and the loading bar removed from the layout.
     */
    @Override protected void onResume() {
        super.onResume();

        if(getParent() == null) {
            icRefresh = findViewById(R.id.titlebar_refresh);
            loadingBar = findViewById(R.id.titlebar_loading);
        } else {
            icRefresh = getParent().findViewById(R.id.titlebar_refresh);
            loadingBar = getParent().findViewById(R.id.titlebar_loading);
        }
        
        icRefresh.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.GONE);
        
        hideLoading();
    }
    
    /**
     * Swaps the refresh icon for the loading bar and starts the rotation animation on the bar; the
     * null checks cover the case where onResume found neither view.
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
    
    /**
     * Hides the loading bar and stops its animation; the refresh icon's visibility is not changed
     * here.
     */
    private void hideLoading() {
        if (icRefresh != null) {
        }
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
            loadingBar.clearAnimation();
        }
    }
    
    /**
     * For example, a REST API value of "3,7" yields two models, for accounts 3 and 7, in that
     * order. Every id must resolve to an account, since getAccount's result is used without a
     * check. Names and details are built in a second pass once all models exist.
     */
    private void initAccounts() {
        Account theAccount;
        AccountModel am;
        
        String restApi = currentAccount.getRestApi();
        accountIds = restApi.split(",");
        final int len = accountIds.length;
        
        accounts = new ArrayList<AccountModel>(len);
        
        // build a model for each account of the aggregate
        for (int i = 0; i < len; i++) {
            theAccount = AccountManager.getAccount(accountIds[i]);
        
            am = new AccountModel();
            am.id = theAccount.getId();
            am.name = theAccount.getName();
            am.type = theAccount.getServiceType();
            am.isPrivate = getAccountPrivacy(am);
            
            accounts.add(am);
        }
        
        // build details for the first time
        for(AccountModel account : accounts) {
            buildAccountName(account);
            buildAccountDetails(account);
        }
    }
    
    
    private void buildAccountName(AccountModel am) {
        StringBuilder sb = new StringBuilder();
        
        switch (am.type) {
        // twitter
        case DB.Accounts.TYPE_TWITTER:
            sb.append("@").append(am.name);
            break;
            
        default:
            sb.append(am.name);
            break;
        }
        
        am.display = sb.toString();
    }
    
    
    /**
     * Builds the detail line by type. Twitter shows the privacy label with private or public.
     * Facebook lists the checked group titles, for example "Friends, Family" after the label, and
     * leaves the line empty when the account is public. A Facebook page shows its page name. Every
     * other type always reads public. The result is always assigned, even when empty.
     */
    private void buildAccountDetails(AccountModel am) {
        StringBuilder sb = new StringBuilder();
        
        switch (am.type) {
        // twitter
        case DB.Accounts.TYPE_TWITTER:
            sb.append(getString(R.string.account_selector_privacy_status)).append(": ");
            
            if(am.isPrivate) {
                sb.append(getString(R.string.service_private));
            } else {
                sb.append(getString(R.string.service_public));
            }
            
            break;
            
        // facebook
        case DB.Accounts.TYPE_FACEBOOK:
            // When isPrivate comes from getAccountPrivacy, it is true only if groups is non-empty,
            // so the loop has a list to read.
            if(am.isPrivate) {
                sb.append(getString(R.string.account_selector_privacy_status)).append(": ");
                
                boolean isfirst = true;
                for (int g = 0; g < am.groups.size(); g++) {
                    GroupModel gm = am.groups.get(g);
                    
                    if (gm.isChecked) {
                        if (isfirst) {
                            isfirst = false;
                        } else {
                            sb.append(", ");
                        }
                     
                        sb.append(gm.title);
                    }
                }
            }
            
            break;
            
        // facebook page
        case DB.Accounts.TYPE_FACEBOOK_PAGE:
            
            // get the account name from the id
            if (am.data != null) {
                StringBuilder stmt = new StringBuilder(100);
                String pageName = null;
                stmt.append("SELECT ").append("fullname"); 
                stmt.append(" FROM ").append("accounts");
                stmt.append(" WHERE ").append("_id").append("='").append(am.data).append("'");
                
                // A failed query is logged and pageName stays null, so the details for the page
                // stay empty.
                try {
                    Utils.printLogInfo(TAG, stmt.toString());
                    pageName = DbProvider.queryForString(stmt.toString(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if (pageName != null) {
                    sb.append(String.format(getString(R.string.facebook_account_selector_page), pageName));
                }
                
            } else {
                Utils.printLogInfo(TAG, "model.data is null");
            }
            
            
            break;
            
        default:
            
            sb.append(getString(R.string.account_selector_privacy_status)).append(": ");
            sb.append(getString(R.string.service_public));
            
            break;
        }
        
        am.details = sb.toString();
    }
    
    // get model from row index
    private AccountModel getRowModel(int index) {
        return ((AccountListAdapter)getListAdapter()).getItem(index);
    }
    
    /***************************************************************************
     * Data Models                                                             *
     **************************************************************************/
    
    public static class AccountModel implements Serializable {
        private static final long serialVersionUID = 1L;
        String id;
        String name;
        /**
         * Read only for Facebook page accounts, as the id of the page's account row.
         */
        String data;
        ArrayList<GroupModel> groups;
        int type;
        boolean isChecked;
        boolean isPrivate;
        
        // Used to save stuff when the selecter is closed
        boolean wasChecked;
        boolean wasPrivate;
        
        // Displayed stuff
        String display;
        String details;
        
        /**
         * False for both a null list and an empty one.
         */
        public boolean hasGroups() {
            return groups != null && groups.size() > 0;
        }
        
        /**
         * Debug format that appends each group's toString after a "G:" prefix.
         */
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("AccountModel: ").append(id).append("(").append(name).append(") ")
            .append("isc=").append(isChecked).append(" wsc=").append(wasChecked)
            .append(" isp=").append(isPrivate).append(" wsp=").append(wasPrivate);
            
            if(groups != null && groups.size() > 0) {
                for(GroupModel g : groups) {
                    b.append("G:").append(g).append("-");
                }
            }
            
            return b.toString();
        }
    }
    
    public static class GroupModel implements Serializable {

        /**
         * A fixed serialVersionUID keeps serialized groups readable by any build with a compatible
         * class.
         */
        static final long serialVersionUID = 4323051675996627995L;
        String id;
        String title;
        boolean isChecked;
        
        public String toString() {
            return "GroupsModel: "+id+" "+title+" "+isChecked;
        }
    }
    
    /***************************************************************************
     * Adapter and view wrapper                                                *
     **************************************************************************/
    private class AccountListAdapter extends ArrayAdapter<AccountModel> {

        /**
         * Hands ArrayAdapter the activity's own accounts list, so items come straight from that
         * list.
         */
        public AccountListAdapter() {
            super(AggregateProfile.this, R.layout.aggregate_profile_item, 
                    accounts);
            
        }
        
        /**
         * Reports every row as enabled, so each one can be selected.
         */
        public boolean areAllItemsEnabled() {
            return true;
        }
        
        /**
         * Reuses a recycled row when given one and keeps an AccountViewWrapper in its tag, so
         * child lookups are not repeated for that row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            AccountModel model = getRowModel(position);
            AccountViewWrapper wrapper;
            
            if(row == null) {
                row = getLayoutInflater().inflate(R.layout.aggregate_profile_item, 
                        parent, false);
                
                wrapper = new AccountViewWrapper(row);
                row.setTag(wrapper);
            } else {
                wrapper = (AccountViewWrapper) row.getTag();
            }
            
            // Updating the gear button
            View gear = wrapper.getGear();
            // The position is stored on the view because the listener is attached to a recycled
            // view and must find the row's model when clicked.
            gear.setTag(Integer.valueOf(position));
            gear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Integer myPosition = (Integer) v.getTag();
                    Intent intent;
                    
                    AccountModel model = getRowModel(myPosition);
                    intent = new Intent(AggregateProfile.this, AccountSelectorGroups.class);
                    intent.putExtra(ACCOUNTS, model);
                }
            });
            gear.setVisibility(View.GONE);
               
            // Update the logo
            int logoID = -1;
            switch (model.type) {
            // twitter
            case DB.Accounts.TYPE_TWITTER:
                logoID = R.drawable.ic_service_twitter;
                break;
                
            // facebook
            case DB.Accounts.TYPE_FACEBOOK:
                logoID = R.drawable.ic_service_facebook;
                break;
                
            // facebook page
            case DB.Accounts.TYPE_FACEBOOK_PAGE:
                logoID = R.drawable.ic_logo_facebook_page;
                break;
                
            default:
                break;
            }
            if(logoID != -1) {
                wrapper.getLogo().setImageDrawable(getResources().getDrawable(logoID));
            }
    
            // update the name
            wrapper.getTheName().setText(model.display);
            
            // Update the details
            wrapper.getDetails().setText(model.details);
            
            return row;
        }
    }
    
    /**
     * Wraps one row view and looks up its children by id within that row only.
     */
    private static class AccountViewWrapper {
        private final View base;
        
        private ImageView logo;
        private TextView theName;
        private TextView details;
        private View gear;

        public AccountViewWrapper(View base) {
            this.base = base;
        }

        /**
         * Looks the logo up on the first call and keeps it for later calls.
         */
        public ImageView getLogo() {
            if (logo == null) {
                logo = (ImageView) base.findViewById(R.id.account_logo);
            }
            return logo;
        }

        public TextView getTheName() {
            if(theName == null) {
                theName = (TextView) base.findViewById(R.id.account_name);
            }

            return theName;
        }
        
        public TextView getDetails() {
            if(details == null) {
                return (TextView) base.findViewById(R.id.account_details);
            }
            
            return details;
        }
        
        public View getGear() {
            if(gear == null) {
                return base.findViewById(R.id.account_gear);
            }
            
            return gear;
        }
    }

    /**
     * Back finishes this activity directly.
     */
    public void onBackPressed () {
        finish();
    }
    
}
