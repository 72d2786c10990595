package com.adventnet.sym.adsm.common.server.cache;

import java.util.HashMap;

/**
 * The product's named caches: each name has one cache, made on first use, that keeps its
 * DEFAULT_CAPACITY most recently used entries.
 */
public class CacheFactory {

    private static final int DEFAULT_CAPACITY = 100;
    private static final CacheFactory INSTANCE = new CacheFactory();

    private final HashMap<String, Cache> caches = new HashMap<>();

    public static CacheFactory getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public synchronized <K, V> Cache<K, V> getCache(String name) {
        Cache cache = caches.get(name);
        if (cache == null) {
            cache = new LRUCache<K, V>(DEFAULT_CAPACITY);
            caches.put(name, cache);
        }
        return (Cache<K, V>) cache;
    }
}
