package com.veldalin.common;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs queries off the UI thread and hands each cursor to the listener on the UI thread.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {

    public interface NotifyingAsyncQueryListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    private final NotifyingAsyncQueryListener mListener;

    public NotifyingAsyncQueryHandler(ContentResolver resolver, NotifyingAsyncQueryListener listener) {
        super(resolver);
        mListener = listener;
    }

    /**
     * startQuery without a cookie.
     */
    public void startQuery(int token, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        startQuery(token, null, uri, projection, selection, selectionArgs, orderBy);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        mListener.onQueryComplete(token, cookie, cursor);
    }
}
