/*
 * Evicts entries in access order. The third argument to the superclass constructor makes every get
 * and put move an entry to the end. LinkedHashMap then calls removeEldestEntry after each
 * insertion, and that method reports the eldest entry to onEvict before the entry is removed.
 */
package com.melvatro.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxSize entries and drops the least recently used one beyond that,
 * telling onEvict about it.
 */
public class LruMap extends LinkedHashMap<Object, Object> {

    private int maxSize;

    public LruMap(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    /**
     * Lowering the limit drops nothing at once. At most one entry is removed per later insertion,
     * so the map shrinks by one entry per put.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        if (size() > maxSize) {
            onEvict(eldest.getKey(), eldest.getValue());
            return true;
        }
        return false;
    }

    /** Called for an entry that is being dropped. */
    protected void onEvict(Object key, Object value) {
    }
}
