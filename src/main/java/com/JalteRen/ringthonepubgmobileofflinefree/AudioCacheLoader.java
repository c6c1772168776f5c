/*
 * Runs one request at a time on the IntentService worker thread. It reads the named cache file
 * into a new map, registers that map with AudioCacheService, then reports the outcome as a local
 * broadcast whose action ends in the result word. The request's FILENAME and MERGE_AND_DELETE flag
 * go back in the reply so the receiver can tie it to what it asked for.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its private file, publishes it with AudioCacheService.putCacheMap and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME");
        String result;
        try {
            // The map is published before the LOADED broadcast, whose receiver looks it up.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME", fileName);
        // The flag defaults to false when the request did not carry it.
        broadcastIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
