/*
 * Canonicalizes strings so that equal values share one instance while that instance is still
 * reachable elsewhere; unique goes through one global cache under its lock.
 */
package com.tibco.tibems.tibemsd.internal.security;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class StringCache {
    private static StringCache globalCache = new StringCache();

    public static String unique(String s) {
        synchronized (globalCache) {
            return globalCache.get(s);
        }
    }

    /**
     * Keys are weak and values are WeakReferences, so an entry never keeps its own string alive.
     */
    Map<String, WeakReference<String>> cache;

    public StringCache() {
        cache = new WeakHashMap<String, WeakReference<String>>();
    }

    public String get(String s) {
        if (s == null) {
            return null;
        }
        String ret = null;
        WeakReference<String> ref = cache.get(s);
        // A cleared reference counts as a miss, and the argument becomes the new canonical
        // instance.
        if (ref == null || (ret = ref.get()) == null) {
            ref = new WeakReference<String>(s);
            cache.put(s, ref);
            ret = s;
        }
        return ret;
    }
}
