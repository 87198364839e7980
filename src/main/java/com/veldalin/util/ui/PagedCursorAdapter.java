package com.veldalin.util.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.veldalin.data.DbProvider;

/**
 * An AltCursorAdapter that keeps the query of its cursor, so a list can page by re-issuing the
 * same query with a larger LIMIT. The stored sort order carries no LIMIT; runQuery appends one.
 */
public class PagedCursorAdapter extends AltCursorAdapter {

    private Uri mUri;
    private String[] mProjection;
    private String mSelection;
    private String[] mSelectionArgs;
    private String mSortOrder;
    /**
     * The column that names a row (screen_name, full_name), or null.
     */
    private final String mNameColumn;

    public PagedCursorAdapter(Context context, int[] layouts, Cursor c, String[] from, int[] to,
            Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, String nameColumn) {
        super(context, layouts, c, from, to);
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
        mNameColumn = nameColumn;
    }

    /**
     * Runs the stored query with limitClause appended to the sort order, for example
     * runQuery("LIMIT 0,100").
     */
    public Cursor runQuery(String limitClause) {
        return DbProvider.contentResolver.query(mUri, mProjection, mSelection, mSelectionArgs,
                mSortOrder + " " + limitClause);
    }

    /**
     * Replaces the stored query; later runQuery calls use it.
     */
    public void updateMe(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    /**
     * A row reads as its name, for filters and accessibility.
     */
    @Override
    public CharSequence convertToString(Cursor cursor) {
        if (mNameColumn != null && cursor != null) {
            return cursor.getString(cursor.getColumnIndex(mNameColumn));
        }
        return super.convertToString(cursor);
    }
}
