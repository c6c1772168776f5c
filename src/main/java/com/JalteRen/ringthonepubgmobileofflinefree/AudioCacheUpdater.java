/*
 * Handles one request at a time on the worker thread. It finds the map for the named cache file,
 * either the one AudioCacheService holds or one read from disk. It then marks the key as cached
 * and DOWNLOADED with the path's file name, writes the whole map back and broadcasts SAVED or
 * ERROR. The reply carries every extra of the request.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one, and answers SAVED or ERROR with the extras it was given. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Differs from the saver's 1001, so both services can be in the foreground together, each with
     * its own notification.
     */
    private static final int NOTIFICATION_ID = 1002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.KEY");
        String path = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PATH");
        String result = "ERROR";
        try {
            // A map held in memory for that file is updated in place, so a later save keeps this.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // No file yet means an empty map, so the first update creates the file.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // Every map shares one cache directory, so the file name alone is kept.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setCached(key, true);
            // The status is set last because setStatus is the only call that notifies the map's
            // status listener. A registered map may have one; a freshly read one never does.
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
