/*
 * Caches resolved resources per context object, and each stored result expires CHECK_INTERVAL
 * milliseconds after it is set. A null from getCachedResource is a miss, whether the entry is
 * absent, expired or stored as null.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/**
 * Caches resolved resources per context, each entry valid for the configured check interval.
 */
public class ResourceCache {

    private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

    /**
     * Contexts are weak keys, so a context's inner map can be dropped once nothing else references
     * that context. The synchronized wrapper locks on itself, which is the same monitor
     * setCachedResource takes.
     */
    private final Map<Object, Map<String, CachedResults>> cache = Collections.synchronizedMap(new WeakHashMap<Object, Map<String, CachedResults>>());

    public Object getCachedResource(Object context, String resource) {
        Map<String, CachedResults> inner = cache.get(context);
        if (inner == null) {
            return null;
        }

        CachedResults r = inner.get(resource);
        if (r == null) {
            return null;
        }

        return r.get();
    }

    public void setCachedResource(Object context, String resource, Object data) {
        Map<String, CachedResults> inner;
        // One lock for the look-up and the put, so two threads of a new context share one map.
        synchronized (cache) {
            inner = cache.get(context);
            if (inner == null) {
                inner = Collections.synchronizedMap(new HashMap<String, CachedResults>());
                cache.put(context, inner);
            }
        }
        // The put runs outside the outer lock because the inner map has its own lock. Setting an
        // existing resource replaces its entry and restarts its timer.
        inner.put(resource, new CachedResults(data));
    }

    private static final class CachedResults {

        final Object data;
        final long timeout;

        CachedResults(Object data) {
            this.data = data;
            timeout = System.currentTimeMillis() + CHECK_INTERVAL;
        }

        /**
         * With an interval of 2000 set at time 1000, the timeout is 3000, so a read at 2999
         * returns the data and one at 3000 returns null. An expired entry stays in the map until
         * it is overwritten.
         */
        Object get() {
            if (System.currentTimeMillis() < timeout) {
                return data;
            }
            return null;
        }
    }
}
