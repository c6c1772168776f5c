/*
 * Runs on the IntentService worker thread. It looks up the map that AudioCacheService holds under
 * the requested file name, writes it to that private file and sends a local broadcast whose action
 * ends in SAVED or ERROR. Each request first puts the service in the foreground with a small sync
 * notification, which buildNotification also supplies to AudioCacheUpdater.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService.getCacheMap(FILENAME) to the private file FILENAME and
 * answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    // Apart from the service's download notification, so stopping this one leaves that one up.
    private static final int NOTIFICATION_ID = 1001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered before the request is queued, so the work that follows runs with
        // the notification already up. IntentService stops itself when its queue empties, which
        // also ends the foreground state.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // ERROR stands unless a map was found and written; with no registered map the file is left
        // untouched.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The small notification that the saver and the updater show while they run, on the cache
     * service's channel.
     */
    static Notification buildNotification(Service service) {
        String channelName = service.getString(R.string.audio_manager_notification_channel);
        // Channels exist only from Android O. Creating one again with the same id updates it, so
        // repeating this for each request still leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(
                    new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(channelName)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }
}
