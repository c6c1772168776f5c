/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, and saving it to a file. The current
 * playlist is kept in the static loadedPlaylist. It is set by a successful load or expand and read
 * by expand and save, so an expand or save needs an earlier load or a setLoadedPlaylist call. Each
 * step records a PlaylistStatus both in memory and in SharedPreferences, where the static is*
 * helpers read it. Results go out as local broadcasts. Cancel intents are caught in onStartCommand
 * on the main thread, which sets flags that the worker checks.
 */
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

public class Audio490038_PlaylistManager extends IntentService {
    /**
     * The prefix ends in a dot, and dropping that last character gives the SharedPreferences file
     * name, so changing the prefix also moves the stored status.
     */
    private static final String ACTION_PREFIX = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a different prefix from the actions, so senders should use these constants
     * rather than build key strings themselves.
     */
    private static final String EXTRA_PREFIX = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which setStatus stores the status enum's name.
     */
    private static final String STATUS = "STATUS";
    /**
     * Static, so the playlist outlives a single intent and service instance and is shared with any
     * code calling getLoadedPlaylist or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read
     * this field, not the preferences.
     */
    private volatile PlaylistStatus status;

    public Audio490038_PlaylistManager() {
        super("Audio490038_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because 0 is not greater than
     * 0, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio490038_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read; the
     * status then tells these apart. On cancel or failure without an exception, the status stays
     * as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                long requestedAt = System.currentTimeMillis();
                this.playlistLoader.loadFile(this, fileName);
                if (!this.playlistLoader.isCancelled()) {
                    if (!this.playlistLoader.isFailed()) {
                        // A playlist older than maxAgeMillisecs is reported as stale and not used.
                        if (maxAgeMillisecs > 0) {
                            // Example: with maxAge 86400000 and lastModified 90000000 ms before
                            // requestedAt, the age is 90000000, which exceeds the limit, so STALE.
                            // A negative age, from a file dated after the request, is also treated
                            // as stale.
                            long ageMillisecs = requestedAt - this.playlistLoader.lastModified;
                            if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                                setStatus(PlaylistStatus.STALE);
                                return null;
                            }
                        }
                        playlist = this.playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
                setStatus(playlistStatus);
            } catch (IOException ex) {
                ex.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(playlistStatus);
            }
        }
        return playlist;
    }

    /**
     * Lets other components query progress through the persisted value without reaching the
     * service; it gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
        return (prefs == null || !prefs.contains(STATUS)) ? status : PlaylistStatus.valueOf(prefs.getString(STATUS, status.name()));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that a later expand or save will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING with an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a SAVED broadcast, or ERROR_SAVING if the
     * write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus from another component sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports this.status, so callers must call setStatus with the failure status before calling
     * this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, not an instance field, so any ContextWrapper can
     * call them without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs; every result path sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, an unfinished loader is marked cancelled when the service is
        // destroyed, so a save is left to run to the end. An unfinished expander is cancelled in
        // every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age is 86400000 ms (24 hours); createLoadIntent
                // passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // The cancel flag is checked only after loadPlaylist returns, so a cancel during
                // loading is reported here as CANCELLED_LOADING.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if ((this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The playlist is stored before the broadcast, so receivers can read
                            // it at once through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // Reached when loadPlaylist returned null. The status extra shows why, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed
                    // without an exception.
                    Intent broadcastIntent2 = new Intent();
                    broadcastIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent2.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent2.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent2.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(broadcastIntent2);
                    return;
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on loadedPlaylist; without one the code falls through to the
                // ERROR_EXPANDING at the end of this branch.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after expanding happens only when the flag extra is true and the
                    // output name is not the empty string.
                    boolean saveAferExpanding = (!"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies id, title, rootPath, mediaType, options and
                            // sortOrder from the loaded playlist. The tracks come from the four
                            // resource arrays.
                            this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.playlistExpander != null) {
                                this.playlistExpander.rootPath = sourcePlaylist.rootPath;
                                this.playlistExpander.mediaType = sourcePlaylist.mediaType;
                                this.playlistExpander.options = sourcePlaylist.options;
                                this.playlistExpander.sortOrder = sourcePlaylist.sortOrder;
                                // addTracks receives the four arrays in the order files, titles,
                                // descriptions, track types.
                                expandedPlaylist = this.playlistExpander.addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                    // A cancelled expander wins over any result it produced.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent3 = new Intent();
                            broadcastIntent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent3.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent3.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent3);
                        }
                        if (saveAferExpanding) {
                            // The save runs in the same worker call after the EXPANDED broadcast,
                            // so the status moves from EXPANDED to SAVING to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, outputFilename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when no playlist was loaded, so the error carries neither file name
                // nor playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if its arguments are
                // missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel has already been handled in onStartCommand; the queued intent needs
                // no more work.
                return;
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before they reach the worker queue.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stopping triggers onDestroy, which cancels any unfinished loader or expander as
            // well.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
