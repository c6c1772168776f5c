package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand or save playlists from specified resource IDs to specified filename.
 * Access status via static methods
 * ContextWrapper - SharedPreferences
 */
public class Audio490033_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.";
    /**
     * Action strings that receivers register for. Extras use their own EXTRA_PREFIX, which differs
     * from ACTION_PREFIX.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    /**
     * Volatile because the worker thread in onHandleIntent writes these fields, while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, so every send below depends on the service having been created first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance. An expand request needs it to be
     * set first, either by a load or by setPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio490033_PlaylistManager() {
        super("Audio490033_PlaylistManager");
    }

    /**
     * Create intent for the service to load a cached playlist file.
     *
     * @param fileName Name of playlist file
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio490033_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero makes the maxAgeMillis > 0 test in loadPlaylist false, so a file of any age is
        // accepted. When this extra is missing, onHandleIntent falls back to 86400000 ms (24
        // hours).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore age
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed, leaving a
     * status that tells the caller which case happened. On success it sets FRESH and hands the
     * playlist to AudioService before returning it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // The time is taken before the file is read, so the file's own read time is not
            // counted in its age.
            long currentTime = System.currentTimeMillis();
            playlistLoader.loadFile(this, fileName);
            // If the loader was cancelled or failed, no status is set here and the status stays
            // LOADING. onHandleIntent then reports either the cancel or a NOT_LOADED broadcast
            // carrying LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                long cacheFileAge = currentTime - playlistLoader.lastModified;
                // A negative age means the file's modification time is later than now, and that
                // also counts as stale. Example: with the 24-hour default and a file modified two
                // days ago, the age is 172800000, which is more than 86400000, so the result is
                // STALE and null.
                if (maxAgeMillis > 0L && (cacheFileAge < 0L || cacheFileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Get current status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the status that setStatus last committed, using the same preference file and key,
        // so both names must stay in sync. The stored string must be a PlaylistStatus name,
        // because valueOf rejects any other value.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty or null file name skips the write entirely and falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist currentPlaylist, String fileName) {
        if (currentPlaylist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
                // This return is what keeps a successful save from reaching the error lines below.
                // An IOException also ends up there.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The in-memory field feeds broadcastError and the NOT_LOADED extra. The preference copy
        // feeds the static checks.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Adds the current status name so receivers can tell which failure happened. The file name and
     * playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check to see if we are expanding playlist.
     */
    static boolean isExpanding(ContextWrapper activity) {
        // Each check reads the persisted status, so it works from any ContextWrapper, even when
        // the service is not running.
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check to see if we are expanding or loading a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus busyStatus = getStatus(activity);
        return busyStatus == PlaylistStatus.LOADING || busyStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Check to see if we are expanding or saving a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus busyStatus = getStatus(activity);
        return busyStatus == PlaylistStatus.SAVING || busyStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write in progress is not flagged as
        // cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used only when the intent has no max-age extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty file name fails at once with ERROR_LOADING and no load
                // attempt.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over any result: even a playlist that loaded successfully is
                // reported as CANCELLED_LOADING if the cancel flag or either worker's cancelled
                // state is set.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so a receiver
                        // calling getPlaylist gets the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the static field once, so the rest of this request works on one snapshot
                // even if setPlaylist runs in between.
                Playlist currentPlaylist = Audio490033_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // All four resource IDs must be supplied. The fallback 0 is not a valid resource
                // ID, so getStringArray cannot resolve it.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name still passes this test, so save can become true. savePlaylist
                // then rejects the null and reports ERROR_SAVING.
                boolean save = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The ID and title go through the constructor, and the lines below copy
                        // rootPath, mediaType, sortOrder and options, so the rebuilt playlist
                        // keeps the original's settings.
                        playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title); // hook up new expander
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] fileTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.rootPath = currentPlaylist.rootPath;
                            playlistExpander.mediaType = currentPlaylist.mediaType;
                            playlistExpander.sortOrder = currentPlaylist.sortOrder;
                            playlistExpander.options = currentPlaylist.options;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, fileTypes).build();
                        }
                    }
                }
                // A cancel that arrives while tracks are being added is checked before the result
                // is used, so a built playlist is discarded as CANCELLED_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded result; the static field is replaced with
                    // it just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio490033_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist as it stands, whether it came from a load, an expand
                // or setPlaylist.
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Nothing in this class sets this flag back to false, so it stays set for the rest
                // of this service instance.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
