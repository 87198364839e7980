package com.veldalin.util;

/**
 * The support library's LruCache under the app's own name, so the same cache works on every API
 * level. Subclasses override sizeOf to count in their own unit.
 */
public class LruCache<K, V> extends android.support.v4.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
