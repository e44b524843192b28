package com.Dordatra.dirchihaja;

/**
 * Told of every state change of a cache item.
 */
public interface StatusListener {
    /**
     * Called for each change, with the cache item's key and its new state.
     */
    void onStatusChanged(String key, CacheItem.State status);
}
