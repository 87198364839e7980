package com.veldalin;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The content resolver's change notices as Android delivers them. Robolectric's resolver tells an
 * observer only of changes at or below its own URI; Android also tells it of a change of a URI
 * above it (a change of content://com.veldalin.twitter/dm reaches the cursors of .../dm/-1).
 * Registered for every test in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        for (Object entry : ReflectionHelpers.<List<?>>getStaticField(ShadowContentResolver.class, "contentObservers")) {
            Uri own = ReflectionHelpers.getField(entry, "uri");
            ContentObserver each = ReflectionHelpers.getField(entry, "observer");
            if (each != observer && uri.getAuthority().equals(own.getAuthority())
                    && own.getPath().startsWith(uri.getPath() + "/")) {
                each.dispatchChange(false, uri);
            }
        }
    }
}
