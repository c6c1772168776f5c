/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. onHandleIntent dispatches each
 * action intent. A load goes through loadPlaylist. A save goes through savePlaylist. An expand
 * rebuilds the current playlist with tracks from string-array resources. setStatus writes progress
 * both to a field and to SharedPreferences, so the static helpers can read it through any Context.
 * The last loaded or expanded playlist sits in a static field that later save and expand requests
 * read, and a cancel intent handled in onStartCommand flags the running loader or builder from the
 * main thread.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio490054_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.";
    private static final String SHARED_PREFS_NAME = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager";
    /**
     * Single preference key holding a PlaylistStatus constant name; getStatus reads it and only
     * setStatus writes it.
     */
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    /**
     * Request actions dispatched by onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.action.CANCEL";

    /**
     * Result actions, each sent with CATEGORY_DEFAULT through the local broadcast manager, so only
     * receivers registered in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request and result intents; FILENAME is read from requests and echoed
     * back in loaded, saved and error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives a single service instance: a successful load or expand sets it, and
     * later SAVE and EXPAND requests read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent in onStartCommand; checked after a load and before an expand
     * starts building.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the last status, used for the STATUS extra of broadcasts; the static
     * helpers read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio490054_PlaylistManager() {
        super("Audio490054_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check, so any existing file loads;
     * without this extra, onHandleIntent would apply its 24-hour default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio490054_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness or an exception, leaving the status set for
     * the caller to report; only a successful read sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) { return playlist; }
        try {
            // timestamp at beginning of load attempt
            long currentTimeMillis = System.currentTimeMillis();

            // check update timestamp
            loader.loadFile(this, playlistFilename);
            // The loader can end cancelled or failed without throwing, in which case the status
            // stays LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                return playlist;
            }
            // Age is measured from when this attempt began. Example: start at 10,000, file
            // modified at 4,000, age 6,000 ms; with maxAgeMillis 5,000 the result is STALE.
            long millisSinceLastUpdate = currentTimeMillis - loader.lastModified;

            // A negative age means the file's timestamp is ahead of the clock, and it is treated
            // as stale too; a maxAgeMillis of 0 or less disables both checks.
            if (maxAgeMillis > 0L &&
                (millisSinceLastUpdate < 0L ||
                 millisSinceLastUpdate > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so components other than this service can query it; returns
     * UNKNOWN when nothing is stored, and expects the stored string to be a constant name as
     * setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Every caller runs on the worker thread, so the blocking commit stays off the main thread,
     * and once it returns the static helpers see the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }



    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING before anything is
     * written; otherwise a loader wrapping the playlist writes the file and PLAYLIST_SAVED carries
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so onDestroy can see this loader, which it leaves alone while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) { return; }
        try {
            loader.save(this, playlistFilename);

            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(ACTION_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            localBroadcastManager.sendBroadcast(savedIntent);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the failing status first.
     * Example: an empty LOAD filename sets ERROR_LOADING, and this broadcast then reports that
     * name.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the manager exists for every
        // broadcast sent there.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked cancelled, except while the status is
        // SAVING, when that loader is the one writing the file.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // the request at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent this is 86,400,000 ms (24 × 60 × 60 × 1000);
            // createLoadIntent always supplies 0 instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L); // default 24 hours
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading, so a cancel that arrives mid-load ends with CANCELLED_LOADING
            // and leaves currentPlaylist unchanged, even if a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A loaded playlist becomes the shared current playlist before the broadcast goes out,
            // so receivers can fetch it through getCurrentPlaylist.
            if (playlist != null) { // broadcast playlist loaded
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
            } else { // broadcast playlist not loaded
                // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                // LOADING when the loader failed without throwing.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) { // can only expand existing Playlist object
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            // Ids default to 0, which is never a valid resource id, so an EXPAND intent must
            // supply all four array ids or getStringArray throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off here; a null filename passes this check, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The new builder takes the current id and title, and rootPath, mediaType,
                    // sortOrder and options are copied onto it before the resource tracks are
                    // added.
                    builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (builder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(typesResId);
                        Playlist.PlaylistBuilder playlistBuilder = builder;
                        playlistBuilder.rootPath = playlist.rootPath;
                        playlistBuilder.mediaType = playlist.mediaType;
                        playlistBuilder.sortOrder = playlist.sortOrder;
                        playlistBuilder.options = playlist.options;
                        expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }
            // A cancel sent through onStartCommand during the build shows up in the builder's
            // state, and then nothing is reported as expanded.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // AudioService hears of the expansion first, then receivers; any requested save runs
            // last, so its saved or error broadcast follows the expanded one.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it for the
        // worker, so a cancel reaches a loader or builder the worker is still running; the queued
        // cancel intent then does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy cancelling any loader
            // or builder still pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
