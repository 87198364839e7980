package com.veldalin;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAsyncQueryHandler;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test-side stand-in for what Robolectric lacks, named in a test's {@code @Config(shadows = ...)}:
 * the platform's AsyncQueryHandler hands on a null cursor when its worker's query throws, where
 * Robolectric's lets the exception through.
 */
@Implements(AsyncQueryHandler.class)
public class QueryHandlerStandIn extends ShadowAsyncQueryHandler {

    @RealObject
    private AsyncQueryHandler handler;

    @Override
    @Implementation
    protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        try {
            super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
        } catch (RuntimeException e) {
            ReflectionHelpers.callInstanceMethod(handler, "onQueryComplete", ClassParameter.from(int.class, token),
                    ClassParameter.from(Object.class, cookie), ClassParameter.from(Cursor.class, null));
        }
    }
}
