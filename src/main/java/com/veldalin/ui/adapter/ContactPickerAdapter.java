/*
 * Feeds an autocomplete contact picker from a cursor of authors, in a mode chosen at construction:
 * Twitter authors only, or Twitter and Facebook authors merged under aggregate column aliases.
 * Filtering goes through runQueryOnBackgroundThread, which builds a prefix-match selection and
 * queries the matching content URI, and convertToString turns a picked row into its screen name.
 * Column indices are cached in fields on first use by getItem, newView or convertToString and
 * reused afterwards. bindView reads them without resolving, so it depends on newView having run
 * for the cursor first.
 */
package com.veldalin.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.util.Utils;

public class ContactPickerAdapter extends CursorAdapter implements Filterable {
    public static final int TYPE_ONLY_TWITTER = 0;
    public static final int TYPE_TWITTER_AND_FB = 1;

    /**
     * Columns read from the Twitter authors URI in TYPE_ONLY_TWITTER mode; _id is included because
     * CursorAdapter requires an _id column.
     */
    public static final String[] PICKER_PROJECTION = new String[]{
            "_id",
            "screen_name",
            "full_name",
            "avatar_url"
    };

    /**
     * Aliased column names produced by getUnionAuthorsQuery, resolved by name in
     * TYPE_TWITTER_AND_FB mode.
     */
    public static final String[] PICKER_FULL_USERS_PROJECTION = new String[]{
            "aggregate_authors_full_name",
            "aggregate_authors_screen_name",
            "aggregate_authors_avatar_url",
            "aggregate_authors_type"
    };

    public static final String PICKER_SORT_ORDER = "screen_name ASC";
    public static final String PICKER_FULL_USERS_SORT_ORDER = "aggregate_authors_screen_name"
            + " ASC";

    /**
     * Cached column positions, -1 until first resolved. Once set they are never recomputed, so
     * every cursor given to this adapter must keep the same column layout.
     */
    private int mScreenNameIdx = -1;
    private int mFullNameIdx = -1;
    private int mPreviewIdx = -1;

    private static final String TAG = "Contact Picker Adapter";

    private final LayoutInflater mInflater;
    private final ContentResolver mContent;
    private final float mDensity;
    private int mType;

    public ContactPickerAdapter(Context context, Cursor c, int type) {
        super(context, c);

        mContent = context.getContentResolver();
        mInflater = LayoutInflater.from(context);
        Resources res = context.getResources();
        mDensity = res.getDisplayMetrics().density;
        mType = type;
    }

    /**
     * Returns the screen name at pos as a String, or null when the cursor cannot move there; the
     * screen-name column is resolved by mode on the first call.
     */
    public Object getItem(int pos) {
        Cursor c = getCursor();

        String str = null;
        if (c.moveToPosition(pos)) {
            if (mScreenNameIdx < 0) {
                mScreenNameIdx = mType == TYPE_ONLY_TWITTER ? c
                        .getColumnIndex("screen_name") : c.getColumnIndex(
                        "aggregate_authors_screen_name");
            }

            str = c.getString(mScreenNameIdx);
        }

        return str;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        RelativeLayout contactPicker = (RelativeLayout) mInflater.inflate(R.layout.contact_picker,
                parent, false);

        ImageView mPreview = (ImageView) contactPicker.findViewById(R.id.contact_preview);
        TextView mScreenName = (TextView) contactPicker.findViewById(R.id.contact_screen_name);
        TextView mFullName = (TextView) contactPicker.findViewById(R.id.contact_name);

        // Each index is resolved only while still -1, using plain or aggregate column names by
        // mode; any other mode leaves them unset and only logs.
        if (mType == TYPE_ONLY_TWITTER) {
            mScreenNameIdx = mScreenNameIdx < 0 ? cursor
                    .getColumnIndex("screen_name") : mScreenNameIdx;
            mFullNameIdx = mFullNameIdx < 0 ? cursor.getColumnIndex("full_name")
                    : mFullNameIdx;
            mPreviewIdx = mPreviewIdx < 0 ? cursor.getColumnIndex("avatar_url")
                    : mPreviewIdx;
        } else if (mType == TYPE_TWITTER_AND_FB) {
            mScreenNameIdx = mScreenNameIdx < 0 ? cursor.getColumnIndex(
            		"aggregate_authors_screen_name") : mScreenNameIdx;
            mFullNameIdx = mFullNameIdx < 0 ? cursor.getColumnIndex(
            		"aggregate_authors_full_name") : mFullNameIdx;
            mPreviewIdx = mPreviewIdx < 0 ? cursor.getColumnIndex(
            		"aggregate_authors_avatar_url") : mPreviewIdx;
        } else {
            Utils.printLogInfo(TAG, "type not set!");
        }

        // get the user's profile pic
        ImageDownloader.getInstance().getPicture(mPreview, cursor.getString(mPreviewIdx),
                48, 48, mDensity,
                "/Android/data/com.veldalin/cache/avatars/", R.drawable.john_doe_small, 0);

        // The screen name is shown with a leading @, so alice becomes @alice; the full name goes
        // unchanged into its own view.
        final StringBuilder buffer = new StringBuilder(20);
        buffer.append('@');
        buffer.append(cursor.getString(mScreenNameIdx));
        mScreenName.setText(buffer.toString());
        mFullName.setText(cursor.getString(mFullNameIdx));

        return contactPicker;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final RelativeLayout layout = (RelativeLayout) view;

        // Children are taken by position, so the contact_picker layout must keep preview, screen
        // name and full name as its first three children in that order.
        final ImageView preview = (ImageView) layout.getChildAt(0);
        final TextView screenName = (TextView) layout.getChildAt(1);
        final TextView fullName = (TextView) layout.getChildAt(2);

        // get the user's profile pic
        ImageDownloader.getInstance().getPicture(preview, cursor.getString(mPreviewIdx),
                48, 48, mDensity,
                "/Android/data/com.veldalin/cache/avatars/", R.drawable.john_doe_small, 0);

        final StringBuilder buffer = new StringBuilder(20);
        buffer.append('@');
        buffer.append(cursor.getString(mScreenNameIdx));
        screenName.setText(buffer.toString());
        fullName.setText(cursor.getString(mFullNameIdx));
    }

    @Override
    public String convertToString(Cursor cursor) {
        // Resolved here too because the filter can convert a row before any view has been created.
        if (mScreenNameIdx < 0) {
            mScreenNameIdx = mType == TYPE_ONLY_TWITTER ? cursor
                    .getColumnIndex("screen_name") : cursor.getColumnIndex(
                    "aggregate_authors_screen_name");
        }

        // The trailing space ends the inserted name, so picking alice yields "alice ".
        final StringBuilder buffer = new StringBuilder(20);
        buffer.append(cursor.getString(mScreenNameIdx));
        buffer.append(' ');
        return buffer.toString();
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Cursor c = null;
        // A filter query provider set by a caller takes precedence over both built-in queries.
        if (getFilterQueryProvider() != null) {
            c = getFilterQueryProvider().runQuery(constraint);
        } else if (mType == TYPE_ONLY_TWITTER) {
            // A null constraint leaves buffer null, so no selection is passed and all Twitter
            // authors come back sorted by screen name.
            final StringBuilder buffer = constraint != null ? new StringBuilder(128) : null;
            if (buffer != null) {
                // quotes are doubled so the constraint stays inside the SQL literal
                final String escaped = constraint.toString().replace("'", "''");
                // Three alternatives: the screen name starts with the text, the full name starts
                // with it, or a later word of the full name starts with it ('% ' needs a space
                // before it). For example, smi matches full name "john smith" through the third.
                buffer.append("screen_name");
                buffer.append(" LIKE '");
                buffer.append(escaped);
                buffer.append("%' OR ");
                buffer.append("full_name");
                buffer.append(" LIKE '");
                buffer.append(escaped);
                buffer.append("%' OR ");
                buffer.append("full_name");
                buffer.append(" LIKE '% ");
                buffer.append(escaped);
                buffer.append("%'");
            }

            c = mContent.query(DB.Twitter.Authors.URI, PICKER_PROJECTION,
                    buffer == null ? null : buffer.toString(), null, PICKER_SORT_ORDER);
        } else if (mType == TYPE_TWITTER_AND_FB) {
            // The whole union statement is passed as the selection string with no projection, and
            // rows come back sorted by the aggregate screen-name alias.
            final String authorsQuery = getUnionAuthorsQuery(constraint);
            c = mContent.query(DB.Aggregate.Authors.URI, null, authorsQuery, null,
                    PICKER_FULL_USERS_SORT_ORDER);
        } else {
            // An unrecognised type only logs, and null is returned as the cursor.
            Utils.printLogInfo(TAG, "type not set!");
        }
        
        return c;
    }

    /**
     * Builds one SQL statement that unions Twitter and Facebook authors under shared aggregate
     * column aliases, tagging each row with a literal type column.
     */
    public static String getUnionAuthorsQuery(CharSequence constraint) {
        final StringBuilder rawQuery = new StringBuilder(100);
        // quotes are doubled so the constraint stays inside the SQL literal
        final String escaped = constraint != null ? constraint.toString().replace("'", "''") : null;

        rawQuery.append("SELECT ").append("authors").append(".");
        rawQuery.append("screen_name").append(" AS ").append("aggregate_authors_screen_name");
        rawQuery.append(", ").append("authors").append(".");
        rawQuery.append("full_name").append(" AS ").append("aggregate_authors_full_name");
        rawQuery.append(", ").append("authors").append(".");
        rawQuery.append("avatar_url").append(" AS ").append("aggregate_authors_avatar_url");
        // The type is embedded as a quoted literal, so every row from this half carries the
        // Twitter type.
        rawQuery.append(", '").append(DB.Aggregate.Authors.TYPE_TWITTER).append("'");
        rawQuery.append(" AS ").append("aggregate_authors_type");
        rawQuery.append(", ").append("authors").append(".");
        rawQuery.append("_id").append(" AS ").append("_id");
        rawQuery.append(" FROM ").append("authors");
        // Same three prefix tests as the Twitter-only filter, written against the aliases; a null
        // constraint drops the WHERE and selects every row of this table.
        if (constraint != null) {
            rawQuery.append(" WHERE ").append("aggregate_authors_screen_name").append(" LIKE '");
            rawQuery.append(escaped).append("%' OR ");
            rawQuery.append("aggregate_authors_full_name").append(" LIKE '");
            rawQuery.append(escaped).append("%' OR ");
            rawQuery.append("aggregate_authors_full_name").append(" LIKE '% ");
            rawQuery.append(escaped).append("%' ");
        }

        // UNION removes duplicate rows across both halves, and each half must list the same number
        // of columns in the same order.
        rawQuery.append(" UNION ");

        rawQuery.append("SELECT ").append("facebook_authors").append(".");
        // Facebook rows have no screen name, so full_name fills both name aliases and the picker
        // shows it after an @.
        rawQuery.append("full_name").append(" AS ").append("aggregate_authors_screen_name");
        rawQuery.append(", ").append("facebook_authors").append(".");
        rawQuery.append("full_name").append(" AS ").append("aggregate_authors_full_name");
        rawQuery.append(", ").append("facebook_authors").append(".");
        rawQuery.append("avatar_url").append(" AS ").append("aggregate_authors_avatar_url");
        rawQuery.append(", '").append(DB.Aggregate.Authors.TYPE_FB).append("'");
        rawQuery.append(" AS ").append("aggregate_authors_type");
        rawQuery.append(", ").append("facebook_authors").append(".");
        rawQuery.append("_id").append(" AS ").append("_id");
        rawQuery.append(" FROM ").append("facebook_authors");
        // The filter is repeated for this half because a WHERE clause applies only to its own
        // SELECT.
        if (constraint != null) {
            rawQuery.append(" WHERE ").append("aggregate_authors_screen_name").append(" LIKE '");
            rawQuery.append(escaped).append("%' OR ");
            rawQuery.append("aggregate_authors_full_name").append(" LIKE '");
            rawQuery.append(escaped).append("%' OR ");
            rawQuery.append("aggregate_authors_full_name").append(" LIKE '% ");
            rawQuery.append(escaped).append("%' ");
        }

        return rawQuery.toString();
    }
}
