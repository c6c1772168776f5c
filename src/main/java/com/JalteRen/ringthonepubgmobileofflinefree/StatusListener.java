/*
 * Callback through which a cache reports each new CacheItem state for a file uri.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

/**
 * Told of every status change in an AudioCacheMap; may be called on a background thread.
 */
public interface StatusListener {
    void onStatusChange(String fileUri, CacheItem.CacheState state);
}
