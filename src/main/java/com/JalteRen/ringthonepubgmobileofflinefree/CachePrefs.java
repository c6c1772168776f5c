/*
 * Derives both cache switches from the external storage state, which is read again on every call
 * rather than stored.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.os.Environment;

/**
 * Cache switches. The cache directory is on external storage, so they follow its state.
 */
public class CachePrefs {

    /**
     * Cached files can be kept and used while external storage is mounted.
     */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts, because files already cached can be read but not
        // written.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued files can be downloaded while external storage is writable.
     */
    public static boolean isAutoDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
