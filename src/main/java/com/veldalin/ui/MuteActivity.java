/*
 * Manages mute entries: a MuteFragment fills the placeholder, and an edit field with an add button
 * inserts a new user or keyword mute. On a click, the add button trims the text, picks the type
 * from a leading "@" and restarts the ASYNC_INSERT_MUTE loader. The loader bulk-inserts one row in
 * the background, and onLoadFinished clears the field on success. As the user types, a TextWatcher
 * runs performFiltering, which finds the "@" token before the cursor, filters a contact Gallery by
 * it and stores its bounds in mStart and mEnd. Picking a contact then replaces that range in the
 * field.
 */
package com.veldalin.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Gallery;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.adapter.ContactPickerAdapter;
import com.veldalin.ui.util.LoaderIds;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.AsyncLoader;
import com.veldalin.util.ui.LoaderPayload;

public class MuteActivity extends BaseActivity {

    private static final String TAG = "MUTE";

    private Gallery gPicker;
    private View mContactPicker;
    private EditText vEdit;

    /**
     * Whether the picker was visible just before the current edit, set in doBeforeTextChanged.
     */
    private boolean mOpenBefore = false;
    /**
     * True while a token filter is applied, so the reset branch runs only once per filtering
     * spell.
     */
    private boolean isFilter = false;
    /**
     * Bounds of the last filtered token in the edit text, end exclusive; until the first filtering
     * both are 0, so a pick inserts at the very start.
     */
    private int mStart = 0;
    private int mEnd = 0;

    //------------- ASYNC CALLBACKS -------------\\

    private final LoaderManager.LoaderCallbacks<LoaderPayload> asyncCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, final Bundle data) {
            // Any id other than ASYNC_INSERT_MUTE yields a null loader.
            AsyncLoader loader = null;

            switch (id) {
                // insert a new mute entry
                case LoaderIds.ASYNC_INSERT_MUTE : {
                    loader = new AsyncLoader<LoaderPayload>(MuteActivity.this) {

                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload = null;

                            // title is trimmed and non-empty, and the user type is set only when
                            // it starts with "@".
                            String title = data.getString("title");
                            int type = data.getInt("type");

                            ContentValues values[] = {
                                new ContentValues(8)
                            };
                            // For a user mute the "@" is dropped, e.g. "@alice" is stored as
                            // "alice"; keywords are stored as typed.
                            values[0].put("mute_title",
                                    type == DB.Mute.TYPE_USER ? title.substring(1) : title);
                            values[0].put("mute_description", MuteActivity.this.getResources().getString(type == DB.Mute.TYPE_USER ? R.string.mute_user : R.string.mute_keyword));
                            values[0].put("mute_type", type);
                            // bulkInsert takes an array, hence the one-element values; the
                            // returned count decides the status.
                            int count = DbProvider.contentResolver.bulkInsert(DB.Mute.URI, values);

                            if (count > 0) {
                                // Observers of the mute URI are notified in both branches.
                                DbProvider.contentResolver.notifyChange(DB.Mute.URI, null, false);
                                payload = new LoaderPayload(0);
                            } else {
                                DbProvider.contentResolver.notifyChange(DB.Mute.URI, null, false);
                                payload = new LoaderPayload(1);
                            }

                            return payload;
                        }
                    };
                    break;
                }
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {

            switch (loader.getId()) {
                case LoaderIds.ASYNC_INSERT_MUTE : {
                    // Only status 0 (at least one row inserted) clears the field; on failure the
                    // text is kept.
                    if (payload.getStatus() == 0) {
                        // cleanup the text
                        ((TextView) findViewById(R.id.edit_add)).setText(null);
                    }
                    break;
                }
            }

        }

        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {
            // nothing here
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareCheck(Bundle savedInstanceState) {
        setContentView(R.layout.mute);
    }

    @Override
    public void onCheckFinished(Bundle savedInstanceState, boolean loggedIn) {
        if (savedInstanceState == null) {
            Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
        }

        initActionBar();
        initUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    private void initActionBar() {
        findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go to home page and clean the backstack above it
                Intent iHome = new Intent(MuteActivity.this, Space.class);
                // CLEAR_TOP finishes any activities stacked above an existing Space instance, so
                // it comes back to the top.
                iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(iHome);
            }
        });

        ((TextView) findViewById(R.id.titlebar_spring)).setText(R.string.mute_title);
    }

    private void initUI() {
        // create the fragment and pass the intent extras
        Bundle args = new Bundle();
        // All launch extras are handed on to the fragment as its arguments.
        if (getIntent().getExtras() != null) {
            args.putAll(getIntent().getExtras());
        }
        Fragment fragment = new MuteFragment();
        fragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.placeholder, fragment);
        ft.commit();

        vEdit = (EditText) findViewById(R.id.edit_add);
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = vEdit.getText().toString();
                // The trim check also rejects input made only of whitespace.
                if (!TextUtils.isEmpty(txt) && !TextUtils.isEmpty(txt.trim())) {

                    // hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(vEdit.getWindowToken(), 0);

                    txt = txt.trim();

                    Bundle args = new Bundle();
                    args.putString("title", txt);
                    // The "@" prefix selects TYPE_USER, and loadInBackground then strips it.
                    args.putInt("type",
                            (txt.startsWith("@") ? DB.Mute.TYPE_USER : DB.Mute.TYPE_KEYWORD));
                    // restartLoader, rather than initLoader, makes each click run a new insert
                    // even after a previous one has finished under the same id.
                    getSupportLoaderManager().restartLoader(LoaderIds.ASYNC_INSERT_MUTE, args,
                            asyncCallbacks);
                }
            }
        });

        vEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                doBeforeTextChanged(vEdit);
            }

            @Override
            public void afterTextChanged(Editable s) {
                doAfterTextChanged(vEdit);
            }
        });

        initPickerUI();
    }

    private void initPickerUI() {
        mContactPicker = findViewById(R.id.contact_picker);
        gPicker = (Gallery) findViewById(R.id.picker_gallery);

        // managedQuery ties the cursor to the activity lifecycle; authors come sorted by screen
        // name ascending.
        Cursor c = managedQuery(DB.Aggregate.Authors.URI,
                ContactPickerAdapter.PICKER_FULL_USERS_PROJECTION,
                ContactPickerAdapter.getUnionAuthorsQuery(null),
                null, "aggregate_authors_screen_name ASC");
        ContactPickerAdapter adapter = new ContactPickerAdapter(this, c, 1);
        gPicker.setAdapter(adapter);

        gPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StringBuilder contact = new StringBuilder(30);
                // The item's string form plus a space replaces the token, so typing can go on
                // straight after it.
                contact.append(parent.getItemAtPosition(position));
                contact.append(' ');
                Editable text = vEdit.getText();
                // setTextKeepState ensures that the start & end positions of the cursor will be kept on text changed
                vEdit.setTextKeepState(text.replace(mStart, mEnd, contact));
            }
        });

        findViewById(R.id.picker_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int crtPos = gPicker.getSelectedItemPosition();
                // The left and right handlers step the selection one item at a time and stop at
                // the first and last items.
                if (crtPos > 0) {
                    gPicker.setSelection(crtPos - 1, true);
                }
            }
        });
        findViewById(R.id.picker_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int crtPos = gPicker.getSelectedItemPosition();
                if (crtPos < gPicker.getCount() - 1) {
                    gPicker.setSelection(crtPos + 1, true);
                }
            }
        });

        Utils.printLogInfo(TAG, "Finished init picker ui.");
    }

    private void doBeforeTextChanged(EditText editText) {
        // remember the picker status
        mOpenBefore = (mContactPicker.getVisibility() == View.VISIBLE);
    }

    private void doAfterTextChanged(EditText editText) {

        // Filtering is skipped only when the picker was visible before the change and is hidden
        // after it.
        if (!mOpenBefore || mContactPicker.getVisibility() == View.VISIBLE) {
            performFiltering(editText);
        }

    }

    private void performFiltering(EditText editText) {
        CharSequence text = editText.getText();

        ContactPickerAdapter myAdapter = (ContactPickerAdapter) gPicker.getAdapter();
        Filter myFilter = myAdapter.getFilter();

        // A selection end of 0 or less means there is no text before the cursor to match, so the
        // filter is reset.
        int cursor = editText.getSelectionEnd();
        if (cursor > 0) {
            int start = findTokenStart(text, cursor);

            // At least one character must follow the "@"; a lone "@" has start equal to cursor and
            // resets the filter.
            if (start >= 0 && ((cursor - start) >= 1)) {
                isFilter = true;
                myFilter.filter(text.subSequence(start, cursor));

                mStart = start;
                mEnd = cursor;

                mContactPicker.setVisibility(View.VISIBLE);
            } else {
                // do something to reset the adapter
                if (isFilter) {
                    isFilter = false;

                    mContactPicker.setVisibility(View.GONE);
                    // reset filter
                    myFilter.filter(null);
                    // After clearing the filter, the adapter's views are invalidated so the full
                    // list is rebuilt.
                    myAdapter.notifyDataSetInvalidated();
                }
            }
        } else {
            // do something to reset the adapter
            if (isFilter) {
                isFilter = false;

                mContactPicker.setVisibility(View.GONE);
                // reset filter
                myFilter.filter(null);
                myAdapter.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Returns the index just past an "@" that begins the run of letters, digits and underscores
     * ending at the cursor, or -1 if there is none.
     */
    private int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        char c = 0;

        // c is assigned only when the character is not '_', so at loop exit with i > 0 it holds
        // the character that stopped the scan.
        while (i > 0 && (text.charAt(i - 1) == '_' || Character.isLetterOrDigit(c = text.charAt(i - 1)))) {
            i--;
        }

        if (i > 0 && c == '@') {
            // An "@" preceded by a letter or digit counts as an address such as "a@b" (cursor 3, i
            // 2), so the result is -1.
            if (i > 1 && Character.isLetterOrDigit(text.charAt(i - 2))) {
                // that's an email
                i = -1;
            }
        } else {
            // The run did not begin with "@", or it reached the start of the text, so there is no
            // token.
            i = -1;
        }

        return i;
    }
}
