/*
 * Lets the user pick which accounts a message goes to, from a list of AccountModel objects passed
 * in as an intent extra, and returns the edited list plus a conflict flag when OK is pressed.
 * Check and uncheck actions, the group-selection result and the initial load each adjust two
 * counters of checked public and checked private accounts, and updateUi reads them to enable OK
 * and to show or hide a warning popup. Facebook rows have a gear button that starts
 * AccountSelectorGroups for one account; its result copies the groups back, checks the account and
 * recomputes its privacy. The list, counters and popup-dismissed flag are carried across
 * configuration changes through Holder.
 */
package com.veldalin.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class manages the UI which allows the user to select the account(s) that
 * they wish the message to be sent to.
 * 
 */
public class AccountSelector extends ListActivity {
    public static final String TAG = "ACCOUNT_SELECTOR";

    /**
     * The same key carries the incoming list, the returned list, and the single model sent to and
     * received from the group-selection activity.
     */
    public static final String ACCOUNTS = "accounts";

    /**
     * Only the presence of this extra is checked; its value is never read.
     */
    public static final String AGGREGATE_EXTRA = "aggregate";

    public static final int REQUEST_CODE_GROUPS = 0;

    /**
     * Result extra holding isConflict(), true when at least one public and one private account are
     * checked.
     */
    public static final String ACCOUNT_CONFLICT = "privacyConflict";

    private Button btnOk;

    private View popup;

    private Animation inAni;

    private Animation outAni;

    /**
     * Once the user taps the popup this becomes true and updateUi stops showing or hiding it for
     * the rest of the activity, including after a rotation.
     */
    private boolean stopPopupPester;

    /**
     * Number of checked public accounts; it must stay in step with the models' isChecked and
     * isPrivate flags, since OK enablement and the conflict test use only these counters.
     */
    private int countPub;

    private int countPriv;

    /**
     * 1 when the aggregate extra is present, else 0; in that mode the popup logic is skipped and
     * the gear is never shown.
     */
    public int AGGREGATE = 0;

    /**
     * Backs the list adapter and is returned as-is, so models are edited in place.
     */
    private ArrayList<AccountModel> accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        Utils.enableDump(getApplicationContext());

        setContentView(R.layout.account_selector);

        // initUi must run before updateUi, which dereferences btnOk and popup.
        initUi();

        if (getIntent().hasExtra(AGGREGATE_EXTRA))
            AGGREGATE = 1;
        else
            AGGREGATE = 0;

        Holder saved = (Holder)getLastNonConfigurationInstance();
        // Reusing the retained list keeps the user's edits; reloading from the intent would bring
        // back the original selection.
        if (saved != null) {
            accounts = saved.accounts;
            countPub = saved.countPub;
            countPriv = saved.countPriv;
            stopPopupPester = saved.stopPopupPester;
        } else {
            // The extra is required here, because initAccounts iterates the list directly.
            accounts = (ArrayList<AccountModel>)getIntent().getSerializableExtra(ACCOUNTS);
            Utils.printLogInfo(TAG, "accounts=" + accounts);
            initAccounts();
        }

        setListAdapter(new AccountListAdapter());
        updateUi();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The Holder keeps references to the same list and models, so the next instance sees every
        // in-place change.
        Holder saved = new Holder();
        saved.accounts = accounts;
        saved.countPriv = countPriv;
        saved.countPub = countPub;
        saved.stopPopupPester = stopPopupPester;
        return saved;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The tag is the wrapper set in getView, so a row click goes through the same check() path
        // as tapping the checkbox.
        AccountViewWrapper wrapper = (AccountViewWrapper)v.getTag();
        check(wrapper.getCheck());
    }

    private void check(CheckBox check) {
        // Update the model
        int myPosition = (Integer)check.getTag();
        AccountModel model = getRowModel(myPosition);
        // wasChecked keeps the old state for the counter update: unchecked to checked adds one to
        // the matching counter, checked to unchecked subtracts one.
        model.wasChecked = model.isChecked;
        model.isChecked = !model.wasChecked;
        check.setChecked(model.isChecked);

        if (model.isChecked) {
            if (model.isPrivate) {
                countPriv++;
            } else {
                countPub++;
            }
        } else {
            if (model.wasChecked) {
                if (model.isPrivate) {
                    countPriv--;
                } else {
                    countPub--;
                }
            }
        }

        updateUi();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Super fast, easy no-op
        if (resultCode == RESULT_CANCELED)
            return;

        switch (requestCode) {
        // The group screen returns one edited AccountModel, which is matched to the list entry by
        // id.
        case REQUEST_CODE_GROUPS:
            if (data == null)
                break;
            AccountModel account = (AccountModel)data.getSerializableExtra(ACCOUNTS);
            for (int i = 0; i < accounts.size(); i++) {
                AccountModel model = accounts.get(i);
                if (!model.id.equals(account.id))
                    continue;

                // Choosing groups also checks the account, whatever its previous state.
                model.groups = account.groups;
                model.wasChecked = model.isChecked;
                model.isChecked = true;

                model.wasPrivate = model.isPrivate;
                // Privacy is recomputed from the new groups, and the counters move by transition:
                // a checked public account that turns private gives countPub-1 and countPriv+1; an
                // unchecked one that turns private gives only countPriv+1; an unchanged privacy
                // changes a counter only if the account was unchecked.
                model.isPrivate = Composer.getAccountPrivacy(model);
                buildAccountDetails(model);
                if (!model.wasPrivate && model.isPrivate) {
                    if (model.wasChecked) {
                        countPub--;
                    }
                    countPriv++;
                } else if (model.wasPrivate && !model.isPrivate) {
                    countPub++;
                    if (model.wasChecked) {
                        countPriv--;
                    }
                } else if (!model.wasChecked) {
                    if (model.isPrivate) {
                        countPriv++;
                    } else {
                        countPub++;
                    }
                }
                updateUi();
                // This break only leaves the loop, so the adapter refresh below still runs.
                break;
            }
            ((AccountListAdapter)getListAdapter()).notifyDataSetChanged();
            break;
        default:
            break;
        }
    }

    /**
     * Starting counters come from each model's preset isChecked and isPrivate; details are built
     * once here and later only rebuilt after a group change.
     */
    private void initAccounts() {
        for (AccountModel model : accounts) {
            // Build the username display string and the details string (if
            // applicable)
            buildAccountName(model);
            buildAccountDetails(model);
            if (model.isChecked) {
                if (model.isPrivate) {
                    countPriv++;
                } else {
                    countPub++;
                }
            }
        }
    }

    private void initUi() {
        findViewById(R.id.titlebar_logo).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Go to the home screen if the title bar logo is pressed
                Intent iHome = new Intent(AccountSelector.this, Space.class);
                startActivity(iHome);
                finish();
            }
        });

        btnOk = (Button)findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // All done - return the selected accounts to the caller
                Intent iResult = new Intent();
                // The full list is returned, checked and unchecked alike, so the caller must read
                // each model's isChecked.
                iResult.putExtra(ACCOUNT_CONFLICT, isConflict());
                iResult.putExtra(ACCOUNTS, accounts);
                setResult(RESULT_OK, iResult);
                finish();
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // No result is set, so the caller receives RESULT_CANCELED and onActivityResult's
                // cancel path applies.
                finish();
            }
        });

        popup = findViewById(R.id.popup);
        popup.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hidePopup();
                // Dismissal is permanent for this selection session because the flag is saved in
                // Holder.
                stopPopupPester = true;
            }
        });
        // Visibility only flips when an animation ends: glide_out ends with the popup VISIBLE and
        // glide_in with it INVISIBLE, which is the state showPopup and hidePopup test.
        outAni = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.glide_out);
        outAni.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                popup.setVisibility(View.VISIBLE);
            }
        });

        inAni = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.glide_in);
        inAni.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                popup.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showPopup() {
        // Pester the user if we aren't in popup
        if (popup.getVisibility() == View.INVISIBLE)
            popup.startAnimation(outAni);
    }

    private void hidePopup() {
        // only dismiss if we are in popup
        if (popup.getVisibility() == View.VISIBLE)
            popup.startAnimation(inAni);
    }

    /**
     * Builds the display name; Twitter accounts get a leading @.
     * 
     * @param model
     */
    private void buildAccountName(AccountModel model) {
        StringBuilder builder = new StringBuilder();
        switch (model.type) {
        case DB.Accounts.TYPE_TWITTER:
            builder.append("@").append(model.name);
            break;
        default:
            builder.append(model.name);
            break;
        }
        model.display = builder.toString();
    }

    /**
     * Build a string showing the details regarding the account, i.e. its
     * privacy status or, for Facebook, the selected groups.
     * 
     * @param model
     */
    private void buildAccountDetails(AccountModel model) {
        StringBuilder builder = new StringBuilder();
        switch (model.type) {
        case DB.Accounts.TYPE_TWITTER:
            // Twitter details always show a privacy line, private or public.
            builder.append(getString(R.string.account_selector_privacy_status)).append(": ");
            if (model.isPrivate) {
                builder.append(getString(R.string.service_private));
                break;
            }
            builder.append(getString(R.string.service_public));
            break;
        case DB.Accounts.TYPE_FACEBOOK:
            // Facebook details are empty for public accounts; for private ones the groups list
            // must be non-null, since it is read without a check.
            if (model.isPrivate) {
                builder.append(getString(R.string.account_selector_privacy_status))
                        .append(": ");
                // isFirst suppresses the separator before the first checked group. For example,
                // groups A (checked), B (unchecked), C (checked) give "A, C".
                boolean isFirst = true;
                for (int i = 0; i < model.groups.size(); i++) {
                    GroupModel group = model.groups.get(i);
                    if (!group.isChecked)
                        continue;

                    if (isFirst)
                        isFirst = false;
                    else
                        builder.append(", ");
                    builder.append(group.title);
                }
            }
            break;
        case DB.Accounts.TYPE_FACEBOOK_PAGE:
            // For pages, data holds the owning account's _id, and its full name is read from the
            // accounts table.
            if (model.data != null) {
                // Look up the full name of the account that owns the page.
                String accountName = null;
                StringBuilder sbQuery = new StringBuilder(100);

                sbQuery.append("SELECT ");
                sbQuery.append("fullname");
                sbQuery.append(" FROM ");
                sbQuery.append("accounts");
                sbQuery.append(" WHERE ");
                sbQuery.append("_id");
                sbQuery.append("='");
                // Single quotes are doubled to fit an SQL string literal, so O'x is written as
                // O''x.
                sbQuery.append(model.data.replace("'", "''"));
                sbQuery.append("'");

                try {
                    Utils.printLogInfo(TAG, sbQuery.toString());
                    accountName = DbProvider.queryForString(
                            sbQuery.toString(), null);
                } catch (Exception e) {
                    // A failed query is only logged and leaves accountName null.
                    e.printStackTrace();
                }

                // With no matching name the details string stays empty.
                if (accountName != null)
                    builder.append(String.format(getString(R.string.facebook_account_selector_page), accountName));
            } else {
                Utils.printLogInfo(TAG, "model.data is null");
            }
            break;
        default:
            // Any other account type is always shown as public, whatever isPrivate says.
            builder.append(getString(R.string.account_selector_privacy_status)).append(": ");
            builder.append(getString(R.string.service_public));
            break;
        }
        model.details = builder.toString();
    }

    private AccountModel getRowModel(int position) {
        return ((AccountListAdapter)getListAdapter()).getItem(position);
    }

    private boolean isConflict() {
        // Both counts must be at least one: pub=2, priv=0 is no conflict, while pub=1, priv=1 is.
        return countPub >= 1 && countPriv >= 1;
    }

    private void updateUi() {
        Utils.printLogInfo(TAG, "Update privacy conflict: pub=" + countPub
                + " priv=" + countPriv);

        // OK is disabled only when no account is checked, and re-enabled as soon as either counter
        // is non-zero.
        if (countPub == 0 && countPriv == 0) {
            btnOk.setEnabled(false);
        } else if (!btnOk.isEnabled()) {
            btnOk.setEnabled(true);
        }
        // We almost never need a pester when we are in aggregate mode
        // as that means that we are definitely a valid choice
        if (AGGREGATE == 1)
            return;

        if (!stopPopupPester) {
            if (isConflict()) {
                showPopup();
            } else {
                hidePopup();
            }
        }
    }

    /**
     * Plain carrier for the state kept across a configuration change.
     */
    private static class Holder {
        ArrayList<AccountModel> accounts;

        int countPub;

        int countPriv;

        boolean stopPopupPester;
    }

    /**
     * Group entry edited by the group-selection activity; only checked groups are listed in a
     * private Facebook account's details.
     */
    public static class GroupModel implements Serializable {
        static final long serialVersionUID = 4323051675996627995L;

        String id;

        public boolean isChecked;

        String title;

        @Override
        public String toString() {
            return "GroupsModel: " + id + " " + title + " " + isChecked;
        }
    }

    /**
     * Serializable so it can travel in intent extras; the was* fields hold the previous value so
     * counter changes can be worked out.
     */
    public static class AccountModel implements Serializable {
        private static final long serialVersionUID = 1L;

        public String display;

        public String details;

        public boolean isPrivate;

        public boolean wasPrivate;

        public boolean wasChecked;

        public boolean isChecked;

        public int type;

        public String id;

        public String name;

        public String data;

        public ArrayList<GroupModel> groups;

        /**
         * True only for a non-null, non-empty group list.
         */
        public boolean hasGroups() {
            return groups != null && groups.size() > 0;
        }

        @Override
        public String toString() {
            StringBuilder build = new StringBuilder();
            build.append("AccountModel: ").append(id).append("(")
            .append(name).append(") ").append("isc=").append(
                    isChecked).append(" ").append("wsc=").append(wasChecked)
                    .append(" isp=").append(isPrivate)
                    .append(" wsp=").append(wasPrivate);
            if (groups != null && groups.size() > 0) {
                for (GroupModel g : groups) {
                    build.append("G:").append(g).append("-");
                }
            }
            return build.toString();
        }
    }

    /**
     * Adapter over the shared accounts list, so getItem returns the same model objects that
     * check() and onActivityResult edit.
     */
    private class AccountListAdapter extends ArrayAdapter<AccountModel> {
        public AccountListAdapter() {
            super(AccountSelector.this, R.layout.account_selector_item,
                    accounts);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccountViewWrapper wrapper;
            View row = convertView;
            AccountModel model = getRowModel(position);
            // Recycled rows keep their AccountViewWrapper in the tag, so view lookups are done
            // once per row view.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater
                        .inflate(R.layout.account_selector_item, parent, false);
                wrapper = new AccountViewWrapper(row);
                row.setTag(wrapper);
            } else {
                wrapper = (AccountViewWrapper)row.getTag();
            }

            View gear = wrapper.getGear();
            // Tags and listeners are reset on every bind because a recycled row may now show a
            // different position.
            gear.setTag(Integer.valueOf(position));
            gear.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Launch the group-selecting activity
                    Integer myPosition = (Integer)v.getTag();
                    AccountModel model = getRowModel(myPosition);
                    Intent iGroups = new Intent(AccountSelector.this,
                            AccountSelectorGroups.class);
                    iGroups.putExtra(ACCOUNTS, model);
                    startActivityForResult(iGroups, REQUEST_CODE_GROUPS);
                }
            });

            CheckBox check = wrapper.getCheck();
            check.setChecked(model.isChecked);
            check.setTag(Integer.valueOf(position));
            check.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    check((CheckBox)v);
                }
            });

            // -1 clears the logo view.
            int logoRes = -1; // Default is no logo
            // The gear is hidden first so recycled rows do not keep it, then shown only for
            // Facebook accounts outside aggregate mode.
            gear.setVisibility(View.GONE);
            switch (model.type) {
            case DB.Accounts.TYPE_TWITTER:
                logoRes = R.drawable.ic_logo_twitter;
                break;
            case DB.Accounts.TYPE_FACEBOOK:
                logoRes = R.drawable.ic_logo_facebook;
                if (AGGREGATE == 0)
                    gear.setVisibility(View.VISIBLE);
                break;
            case DB.Accounts.TYPE_FACEBOOK_PAGE:
                logoRes = R.drawable.ic_logo_facebook_page;
                break;
            }

            if (logoRes != -1) {
                wrapper.getLogo().setImageDrawable(
                        (AccountSelector.this.getResources()
                                .getDrawable(logoRes)));
            } else {
                wrapper.getLogo().setImageDrawable(null);
            }

            wrapper.getTheName().setText(model.display);
            wrapper.getDetails().setText(model.details);
            return row;
        }
    }

    /**
     * Looks up each child view on first use and caches it for later binds of the same row.
     */
    private static class AccountViewWrapper {
        private final View base;

        private TextView theName;

        private TextView details;

        private CheckBox check;

        private View gear;

        private ImageView logo;

        public AccountViewWrapper(View base) {
            this.base = base;
        }

        public CheckBox getCheck() {
            if (check == null) {
                check = (CheckBox)base.findViewById(R.id.account_check);
            }
            return check;
        }

        public ImageView getLogo() {
            if (logo == null) {
                logo = (ImageView)base.findViewById(R.id.account_logo);
            }
            return logo;
        }

        public TextView getTheName() {
            if (theName == null) {
                theName = (TextView)base.findViewById(R.id.account_name);
            }
            return theName;
        }

        public TextView getDetails() {
            if (details == null) {
                details = (TextView)base.findViewById(R.id.account_details);
            }
            return details;
        }

        public View getGear() {
            if (gear == null) {
                gear = base.findViewById(R.id.account_gear);
            }
            return gear;
        }
    }
}
