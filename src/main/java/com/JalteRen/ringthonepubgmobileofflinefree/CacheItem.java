/*
 * A plain mutable record of one uri's cache entry that starts empty: not cached, no file, state
 * NONE, position 0.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

/**
 * What the audio cache knows about one uri.
 */
public class CacheItem {

    /**
     * Persisted and broadcast by name(), so the names must not change.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // True while the downloaded file is kept in the cache.
    public boolean cached;
    // File name relative to the cache directory, "" if none.
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    // Saved play position in milliseconds.
    public int progress;

    /**
     * Returns a new instance on each call.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
