/*
 * Keeps the audio cache map for the current cache file in memory and runs the services that
 * download into it, load it and save it. Requests come in as intent actions through onStartCommand
 * or as AudioCacheApi calls through the binder. Four inner receivers, registered on the local
 * broadcast manager in onCreate and removed in onDestroy, take the results from FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, update the map and pass them on under
 * the AudioCache broadcast actions. Each started download raises a counter and keeps the service
 * in the foreground until its finish, cancel or error broadcast brings the counter back to zero. A
 * save is started whenever lastChangeTime is later than lastSaveTime.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that holds the audio cache map and runs the downloads, loads and saves for it.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    // Cache maps handed to the loader and saver services, keyed by cache file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose map is held in cacheMap. It is empty until setCurrentFile runs,
     * and downloads tag their intents with it so that later broadcasts can be matched to the
     * active cache.
     */
    private String currentFile = "";
    /**
     * When non-empty, this file is loaded once the save in flight ends; startLoader and the loader
     * receiver clear it once that file is handled.
     */
    private String queuedFile = "";
    /**
     * Name last sent to AudioCacheLoader. startLoader skips a second request for the same name,
     * and loader replies for any other name are ignored. It is null until onCreate registers the
     * loader receiver, and equals on a null field gives false.
     */
    private String loadingFile;
    /**
     * Name last sent to AudioCacheSaver; it works like loadingFile but for saves. It is cleared on
     * SAVED, CANCELLED or ERROR so that the same file can be saved again.
     */
    private String savingFile;
    /**
     * Set to the current time whenever a status changes or a load is merged in; hasChanged
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms SAVED, not when a save starts. A cancelled or failed save
     * leaves it older than lastChangeTime, so the next saveIfChanged tries again.
     */
    private long lastSaveTime;

    /**
     * Number of downloads started by download() and not yet finished. Example: two downloads give
     * 2; the first finish drops it to 1 and the notification stays; the second drops it to 0,
     * which starts a save and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URLs whose download is in flight. It is created lazily by addPending and set back to null
     * when emptied, so null means nothing is pending; ArraySet collapses a URL added twice.
     */
    private Set<String> pendingUrls;

    /**
     * Set first in onCreate because every receiver registers with it and every broadcast goes
     * through it, keeping the traffic inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    // Optional listener to be notified of status changes.
    private StatusListener listener;

    // This receiver listens for statuses from the background downloader
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The receiver fields are created and registered once in onCreate; onDestroy unregisters them
     * and sets them to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // This notification is used to update the foreground notification during downloads.
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Used to repost the download notification under the same id as startForeground, so progress
     * updates replace it rather than add a second one.
     */
    private NotificationManager notificationManager;


    // This receiver listens to messages from the AudioCacheLoader and sends broadcasts
    // to other interested activities.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED has two modes: merge-and-delete replies for files asked for by
            // mergeAndDelete, and normal loads, which only count for the current file.
            if ("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge mode adopts the map the loader stored and folds the current changes
                    // into it; LOADED is passed on only when mergeLoadedFile found that map.
                    if (intent.getBooleanExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.MERGE_AND_DELETE", false)) {
                        if (mergeLoadedFile(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {  // Only handle the current file.
                        // A reply for a file that is no longer current is dropped, for example
                        // when switchCache moved on while the load was running.
                        if (fileName.equals(currentFile)) {
                            // With true, setCurrentFile merges the in-memory map into the one the
                            // loader stored under this name. If no map was stored, it makes an
                            // empty one instead.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // A load counts as a change, so the merged result is written back at
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Clearing loadingFile lets a later startLoader for the same name go
                            // through.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME");
                // Only a cancel for the file being loaded is passed on; a cancel for any other
                // name is dropped.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME");
                if (intent.getBooleanExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.MERGE_AND_DELETE", false)) {
                    // In merge mode a missing file is only recorded in preferences, so
                    // mergeAndDelete will not ask for it again; markNotFound returns at once for a
                    // null or empty name.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    // The file being loaded was not found, so report an error.
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Only errors for the file being loaded are reported.
                String fileName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME");
                // Errors in merge mode are dropped without any broadcast, and loadingFile is left
                // as it is.
                if (!intent.getBooleanExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }

    }

    // This receiver listens to messages from the AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each of the three outcomes clears savingFile and then starts any queued load, so a
            // load waiting for the save is not left behind whether the save succeeds or not.
            if ("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // If the current file is saved, then pass on notice, and load any queued cache.
                String fileName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME");
                // Replies for any name other than the one last sent to the saver are ignored.
                if (fileName != null && fileName.equals(savingFile)) {
                    // Record the save time so that later changes can be detected.
                    lastSaveTime = System.currentTimeMillis();
                    // Passed on under the AudioCache SAVED action so that activities do not need
                    // to listen to the saver directly.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared before the queued load starts so that a new save of the same file is
                    // accepted straight away.
                    savingFile = "";
                    // Load any queued file that was not loaded due to the saver.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // lastSaveTime is not touched here, so hasChanged stays true and the next
                // saveIfChanged retries the save.
                String fileName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    // Load any queued file that was not loaded due to the saver.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // As with a cancel, a failed save leaves the cache marked as changed.
                String fileName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // Load any queued file that was not loaded due to the saver.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

    }

    /**
     * Cuts a path at its last '/' or, when there is none, at its last '\\'. Example:
     * "/data/files/a.mp3" gives "a.mp3", "a.mp3" stays as it is, and null gives "". It supplies
     * the notification text during progress.
     */
    private static String getFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        int n = fileName.lastIndexOf('/');
        if (n < 0) {
            n = fileName.lastIndexOf('\\');
        }
        if (n >= 0) {
            fileName = fileName.substring(n+1);
        }
        return fileName;
    }

    /**
     * Lazily creates the shared ConcurrentHashMap on first use. A null map removes the entry, and
     * a null or empty name is ignored. Being static, the table outlives any one service instance.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was stored, or when nothing is stored
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Installed on each map that becomes current. When the references were removed it broadcasts
     * DELETED; otherwise it broadcasts an error message built from the unable_to_delete_file
     * string with the file name filled in.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String fileName, boolean deletedReferences) {
            if (deletedReferences) {
                broadcastDeleted(url, fileName);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    // Main map for information about the cached files and statuses.
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Installed in onCreate, setCurrentFile and mergeLoadedFile so that whichever map is current
     * reports here. The state goes out as its enum name string, so receivers can turn it back with
     * CacheState.valueOf.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChange(String fileUri, CacheItem.CacheState state) {
            // Any change of state marks the cache as changed so that it gets saved.
            lastChangeTime = System.currentTimeMillis();
            // Now broadcast a changed status.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILE", fileUri);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Broadcast to local listener
            if (listener != null) {
                listener.onStatusChange(fileUri, state);
            }
        }
    };


    /**
     * A new ServiceBinder wrapping this instance is returned on each bind, so bound clients call
     * the AudioCacheApi methods on the live service directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        ServiceBinder<AudioCacheApi> binder = new ServiceBinder<AudioCacheApi>(this);
        return binder;
    }

    /**
     * The order matters: broadcastManager must exist before any receiver is registered, and the
     * notification channel must exist before download() can call startForeground.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel, as necessary (API level 26 and up)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one used by getNotificationBuilder. Low
            // importance, hidden on the lock screen and with no badge, lights or vibration keeps
            // download progress quiet.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create map if not set yet.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Ensure listener is active.
        cacheMap.statusListener = statusListener;

        // Add downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Add saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from "" means a save of any name is accepted by startSaver.
                savingFile = "";
            }
        }

        // Add loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Replaces the initial null so that equals checks against loadingFile compare with
                // an empty name.
                loadingFile = "";
            }
        }

        // Add updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so that no broadcast changes state during teardown. Then
     * saveIfChanged runs while cacheMap is still set; startSaver puts that map in the static
     * table, so the saver can still read it after this instance drops its reference.
     */
    @Override
    public void onDestroy() {

        // Clean up downloader receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Ensure final change saved.
        saveIfChanged();

        // The map may stay in the static table after this instance is gone, so its listeners are
        // detached to keep it from calling into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Expects a non-null intent with a non-null action, since equals is called on the action;
        // an action that matches no branch does nothing.
        String action = intent.getAction();
        if (action.equals("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.START")) {

            // Nothing to do here.

        } else if (action.equals("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED true saves only when hasChanged; false saves anyway, unless a save
            // of the same name is already in flight.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }

        } else if (action.equals("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME");
            // Same fallback as for saving; startLoader then drops a request whose name is empty or
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);

        } else if (action.equals("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.SET_ITEM")) {
            // Not used at present.

        } else if (action.equals("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD")) {
            // A missing OVERWRITE or AUTOPLAY extra reads as false, and a missing AUTOPLAY_INTENT
            // as null.
            download(
                    intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI"),
                    intent.getBooleanExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI"));
        }

        // Not restarted if the system kills the service.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Ensures onRebind is called instead of onBind
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Created on first use and emptied back to null by removePending, so the set only exists while
     * something is pending.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Removing a URL that is not in the set does nothing. Nulling the set when it empties keeps
     * isPending a cheap null check when idle.
     */
    private void removePending(String fromUri) {
        if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * The count is clamped at zero, so a finish broadcast for a download this instance did not
     * count, such as one started by an earlier instance, cannot drive it negative. At zero the
     * cache is saved if changed before the notification goes.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();

            // Leave the foreground state and remove the notification.
            stopForeground(true);
        }
    }

    /**
     * Always saves under currentFile; when that is empty, startSaver ignores the call.
     */
    private void saveIfChanged() {
        // If caches have changed, write them out for next time.
        if (hasChanged()) {
            long changedTime = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    private boolean hasChanged() {
        // True only when something changed after the last confirmed save. Example: change at 1000
        // ms and save at 900 ms gives true; once SAVED sets lastSaveTime later than 1000, it gives
        // false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Does nothing for an empty name, a null map or a save already in flight for the same name.
     * The map is stored under the name before the saver starts so that the saver can fetch it, and
     * savingFile is set first so that the reply matches. Started with startForegroundService, the
     * saver has to call startForeground itself on Android 8 and later.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME", fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under whatever name is given, even when that name differs from
     * currentFile; switchCache relies on this just before it swaps maps.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * When a map is already stored under the name, it gets this service's listeners back and, with
     * useCurrentForChanges, absorbs the in-memory map's entries. When none is stored, an empty map
     * is registered and a load is requested. Either way it becomes the current map. The loader's
     * LOADED passes true; switchCache passes false, so the old file's entries are not copied into
     * the new one.
     */
    private void setCurrentFile(String fileName, boolean useCurrentForChanges) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);

            // Nothing to load yet, so start a new loader request.
            startLoader(fileName);
        } else {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = statusListener;

            // Merge in any current changes.
            if (useCurrentForChanges && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
        }

        this.cacheMap = cacheMap;
        this.currentFile = fileName;
    }

    /**
     * Needs the loader to have stored a map under fileName, and fileName must differ from
     * currentFile. Example: with current "a", merging "b" folds a's entries into b's map, stores
     * the result as "a", deletes file "b", flags "b" as not found and drops "b" from the static
     * table. It returns true only when b's map was found, whatever the file deletion does.
     */
    private boolean mergeLoadedFile(String fileName) {
        // Merge the current changes into the loaded map, then delete the loaded file.
        boolean success = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
            AudioCacheMap mapToLoad = getCacheMap(fileName);
            if (mapToLoad != null) {
                if (mapToLoad != null) {
                    mapToLoad.deleteListener = mapListener;
                    mapToLoad.statusListener = statusListener;

                    // Merge in any current changes before swapping to new file
                    if (mapToLoad != cacheMap && cacheMap != null) {
                        // The identity check avoids merging a map into itself when the loader
                        // stored the current map under the other name.
                        mapToLoad.merge(cacheMap);
                    }

                    cacheMap = mapToLoad;

                    // Store the merged map under the current file name so that
                    // the next save writes it there.
                    putCacheMap(currentFile, cacheMap);
                }

                // Delete the merged file.
                File file = getFileStreamPath(fileName);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    // Ignore file if it cannot be deleted.
                                }
                            });
                    // The delete runs in FileDeleteTask and its result is ignored; the not-found
                    // flag set next stops further merge attempts even if the file stays.
                    task.execute(filePath);
                }
                success = true;

                // Mark as not found to prevent further attempts.
                markNotFound(this, fileName);

                // Remove merged map from in-memory files.
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    // Removing the entry keeps the static table from holding the merged map under
                    // its old name as well as under currentFile.
                    cacheMaps.remove(fileName);
                }
            }
        }
        return success;
    }

    /**
     * Stores "notfound_" plus the name as true in the private preferences file
     * "AudioCacheService", the same key mergeAndDelete reads. apply writes in the background, and
     * nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        android.content.SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        fileName = "notfound_" + fileName;
        editor.putBoolean(fileName, true);
        editor.apply();
    }

    /**
     * Skips an empty name or one already loading. The request has no MERGE_AND_DELETE flag, so its
     * reply takes the normal LOADED branch. If the name was queued, it is taken off the queue
     * since it is now being loaded.
     */
    void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Needs a non-null name. Example: current "a" switching to "b" stores a's map under "a", saves
     * it and then makes "b" current without merging. With no current file yet, the in-memory map
     * is merged into b's so entries gathered before any file was chosen are kept. With no map at
     * all, it goes straight to setCurrentFile.
     */
    public void switchCache(String fileName) {
        // Only do something if filename is correct.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }

                // Save the current file to its cache map, then switch in the new cache map.
                putCacheMap(currentFile, cacheMap);

                saveCache(currentFile);
            }

            // And set a reference to the new cache.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Skips files flagged as not found and the current file. The MERGE_AND_DELETE extra routes the
     * loader's reply to the merge branch. These requests do not set loadingFile, so they do not
     * block or wait for a normal load.
     */
    @Override
    public void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            // Don't merge notfound files.
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    boolean notFound = prefs.getBoolean("notfound_" + fileName, false);
                    if (notFound) {
                        return;
                    }
                }
            }

            if (!fileName.equals(currentFile)) {
                // Start loader so that it can merge files.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME", fileName);
                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A null URL or an empty set gives false.
     */
    boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Returns true when the URL is already pending, when a cached file already exists, or when a
     * download was started; it returns false when there is no map, the URL is empty or caching is
     * disabled. The notification is built first with empty text but is only shown when a download
     * starts.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pi) {

        // Check if URL is already active.
        if (isPending(fromUri)) {
            // If so, let's not trigger again.
            return true;
        }

        // Show the notification while any downloads are ongoing.
        NotificationCompat.Builder builder = getNotificationBuilder();
        String statusMessage = "";
        Notification notification = builder
                .setContentText(statusMessage)
                .build();

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cache entry whose file is missing on disk falls through and is downloaded again;
            // OVERWRITE true skips this check entirely.
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                String fileName = cacheMap.getFilePath(fromUri);
                File file = new File(fileName);
                if (file.exists()) {
                    // If not overwriting the file then just update status to ready to play.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", fromUri);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TO_PATH", fileName);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Without this check no status changes and the method returns false, so callers can
            // tell the URL was not queued.
            if (CachePrefs.isCacheEnabled()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // The result of mkdirs is not checked; it returns false when the directory already
                // exists, which is the usual case.
                new File(cacheMap.getDirectory()).mkdirs();
                // The file name is stored in the map before the intent is built, so getFilePath
                // returns the target path used for TO_PATH.
                String fileName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);

                // Create downloader intent
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", fromUri);
                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TO_PATH", cacheMap.getFilePath(fromUri));

                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", autoplay);
                // Tagging the request with the current cache file lets FileDownloaderReceiver tell
                // whether a result belongs to the current map after a switch.
                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TIMESTAMP", System.currentTimeMillis());

                if (pi != null) {
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT", pi);
                }

                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.OVERWRITE", false);
                // Asks the downloader to reject HTML responses, for example an error page served
                // in place of audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Only a download that really starts raises the count and enters the foreground,
                // so every return above leaves the notification as it was.
                activeDownloads++;
                // Each call uses the same notification id, so later downloads update the existing
                // foreground notification rather than post new ones.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPending(fromUri);
                return true;
            }
        }

        // Return false if URL was not queued for download.
        return false;
    }

    /**
     * Never overwrites and never autoplays, so a URL whose file is already cached just gets its
     * status set to READY and an ALREADY_IN_CACHE broadcast.
     */
    public boolean downloadIfNeeded(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", fromUri);
                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCachedFile(String key) {
        if (cacheMap == null || key == null || key.length() <= 0 || !CachePrefs.isCacheEnabled()) {
            return false;
        }

        // Only delete files known to the cache map.
        if (!cacheMap.isInCache(key)) {
            return false;
        }

        String path = cacheMap.getFilePath(key);
        if (path == null || path.length() <= 0) {
            return true;
        }

        File file = new File(path);
        // A file already gone is unmarked at once without any broadcast, leaving the item READY to
        // be downloaded again.
        if (!file.exists()) {
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.CacheState.READY);
            return true;
        }

        FileDeleteTask task = new FileDeleteTask(
                new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        // The callback reads the cacheMap field when the delete finishes, so it
                        // updates whichever map is current at that moment.
                        if (deleted) {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
        task.execute(path);

        return true;
    }

    @Override
    public void setProgress2(String fileUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileUri, progress);
        }
    }

    @Override
    public void setStatus(String fileUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileUri, status);
        }
    }

    @Override
    public void setCached(String fileUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fileUri, cached);
        }
    }

    @Override
    public CacheItem getCacheItem(String fileUri) {
        return cacheMap != null ? cacheMap.getItem(fileUri) : CacheItem.empty();
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return cacheMap != null ? cacheMap.isDownloaded(fromUri) : false;
    }

    @Override
    public boolean isInCache(String fromUri) {
        return cacheMap != null ? cacheMap.isInCache(fromUri) : false;
    }

    @Override
    public String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    /**
     * The builder is made once and reused, so PROGRESS updates and download() change the same
     * instance. The channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Note that caller should call setContentText(statusMessage) and build() to get final notification.
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory("service")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Takes the results of AudioCacheUpdater, which records finished downloads in a cache file
     * other than the current one. AUTOPLAY and AUTOPLAY_INTENT are read from the updater's reply.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PATH");
                    if (intent.getBooleanExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key that is still pending finishes a download here, so one already
                    // finished by FileDownloaderReceiver is not counted twice; DOWNLOADED is
                    // passed on either way.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.KEY");
                // A cancel or error from the updater only releases the download count; no status
                // is set, since the entry belongs to another cache file.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Each broadcast is matched to a map by comparing its AUDIO_CACHE_FILENAME with currentFile.
     * Results for another cache file are applied to the current map only when that map already has
     * the URL downloaded; otherwise they just release the download count or go to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentAudioCacheFileName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUDIO_CACHE_FILENAME");
            boolean isActiveCache = intentAudioCacheFileName != null && intentAudioCacheFileName.equals(currentFile);
            if ("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isActiveCache && !cacheMap.isDownloaded(fromUri)) {
                        return;
                    }
                    String toPath = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TO_PATH");

                    // Setting the status goes through statusListener, which marks the cache
                    // changed and sends STATUS_CHANGE before the DOWNLOADING broadcast below.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // Add to set of pending urls.
                    addPending(fromUri);

                    // Let activities know that the download has started.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // setCached and setStatus each go through statusListener, so one finished
                    // download sends two STATUS_CHANGE broadcasts.
                    if (isActiveCache || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri,CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", false)) {
                            // Call autoplay intent if that's what was asked for.
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Finish the download if it was pending or belongs to the current cache.
                        boolean processNotification = isActiveCache || isPending(fromUri);

                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (processNotification) {
                            onDownloadFinished();
                        }
                    } else if (isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }

                    // If the download belongs to another cache file, let the updater record it there.
                    if (!isActiveCache) {
                        String toPath = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TO_PATH");
                        if (intentAudioCacheFileName != null && !intentAudioCacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            // Send to updater service.
                            Intent updaterIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copy the extras from the downloader in.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUDIO_CACHE_FILENAME", intentAudioCacheFileName);
                            updaterIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PATH", toPath);

                            // Send as a foreground service.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Progress for another cache file is only shown when the current map has the
                    // URL downloaded; otherwise it is dropped without updating the notification.
                    if (!isActiveCache && !cacheMap.isDownloaded(fromUri)) {
                        return;
                    }

                    long progressBytes = intent.getLongExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TO_PATH");

                    // Show the notification while any downloads are ongoing.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // Only the last path segment is shown; a null path shows empty text.
                    String statusMessage = toPath != null ? getFileName(toPath) : "";
                    Notification notification = builder
                            .setContentText(statusMessage)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Using the id passed to startForeground replaces the foreground notification
                    // rather than adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancel for another cache file only releases the count, and only if the URL
                    // was pending here.
                    if (!isActiveCache && !cacheMap.isDownloaded(fromUri)) {
                        if (isPending(fromUri)) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                        return;
                    }
                    // Setting CANCELLED goes through statusListener, so activities learn of the
                    // cancel from STATUS_CHANGE; no separate cancel broadcast is sent.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    // Finish the download if it was pending or belongs to the current cache.
                    if (isActiveCache || isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }

            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Same filtering as for a cancel: an error for another cache file only
                    // releases the count.
                    if (!isActiveCache && !cacheMap.isDownloaded(fromUri)) {
                        if (isPending(fromUri)) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                        return;
                    }
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the message text goes out in the FILE extra, while
                        // broadcastErrorMessage puts its text in ERROR_MESSAGE, so ERROR listeners
                        // have to check both.
                        broadcastIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    } else {
                        // Send out a generic error.
                        broadcastError();
                    }

                    // Finish the download if it was pending or belongs to the current cache.
                    if (isActiveCache || isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * A generic error with FILE set to "" and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The text goes in ERROR_MESSAGE and the URL or file it concerns in FILE; used for failed
     * deletes.
     */
    final void broadcastErrorMessage(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The cache key goes out as FROM_URI and the deleted path as TO_PATH, matching the extras of
     * DOWNLOADED.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", key);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads finished in the current map and for those the updater recorded in another
     * cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", fromUri);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a successful merge-and-delete.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves; the name in FILENAME is the only thing that
     * tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

}
