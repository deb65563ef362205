/*
 * Counts errors per key in a concurrent map, from any thread, and drains the counts into one
 * metric per key. add builds each key from the tag and the exception class, and sendErrorMetric
 * removes each key as it reports it, so a count is sent once and counting for that key starts
 * again from zero.
 */
package com.ctrip.ubt.mobile.metric;

import com.ctrip.ubt.mobile.UBTMobileAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the errors the SDK logs (by tag and exception) and sends the counts as metrics.
 */
public class ErrorCollection {
    private static final ErrorCollection INSTANCE = new ErrorCollection();
    private final ConcurrentHashMap<String, AtomicInteger> errors = new ConcurrentHashMap<String, AtomicInteger>();

    private ErrorCollection() {
    }

    public static ErrorCollection getInstance() {
        return INSTANCE;
    }

    public void add(String tag, Throwable t) {
        // Example: tag "Db" with an IOException gives "Db:java.io.IOException"; a null throwable
        // gives just "Db".
        String key = t == null ? tag : tag + ":" + t.getClass().getName();
        AtomicInteger count = errors.get(key);
        if (count == null) {
            AtomicInteger fresh = new AtomicInteger();
            // putIfAbsent returns the counter another thread stored first, so concurrent first
            // adds for the same key share one counter instead of one increment being lost.
            count = errors.putIfAbsent(key, fresh);
            if (count == null) {
                count = fresh;
            }
        }
        count.incrementAndGet();
    }

    /**
     * Sends "fx.ubt.mobile.error" per error kind counted since the last call.
     */
    public void sendErrorMetric() {
        for (String key : new ArrayList<String>(errors.keySet())) {
            AtomicInteger count = errors.remove(key);
            if (count != null) {
                Map<String, String> tags = new HashMap<String, String>();
                tags.put("error", key);
                UBTMobileAgent.getInstance().sendMetric("fx.ubt.mobile.error", count.get(), tags);
            }
        }
    }
}
