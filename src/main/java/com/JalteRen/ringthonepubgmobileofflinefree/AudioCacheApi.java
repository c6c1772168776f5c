/*
 * Each call works on one entry named by its uri or key: asking whether it is known, downloaded or
 * cached and where its file lies, setting its status, flag and progress, or cancelling and
 * deleting.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

/**
 * What a bound client may ask of the audio cache service.
 */
public interface AudioCacheApi {
    void mergeAndDelete(String fileName);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String key);

    void setProgress2(String fileUri, int progress);

    void setStatus(String fileUri, CacheItem.CacheState status);

    void setCached(String fileUri, boolean cached);

    CacheItem getCacheItem(String fileUri);

    boolean isDownloaded(String fromUri);

    boolean isInCache(String fromUri);

    String getFilePath(String fromUri);
}
