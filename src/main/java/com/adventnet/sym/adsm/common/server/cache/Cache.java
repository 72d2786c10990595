package com.adventnet.sym.adsm.common.server.cache;

/**
 * A bounded key-value cache. get counts as a use of the entry, peek does not.
 */
public interface Cache<K, V> {

    void put(K key, V value) throws Exception;

    V get(K key);

    V peek(K key) throws Exception;

    boolean containsKey(K key);

    V remove(K key);

    int size();

    int getCapacity();

    void clear();
}
