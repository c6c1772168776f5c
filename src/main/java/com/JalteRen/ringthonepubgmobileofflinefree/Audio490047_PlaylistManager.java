/*
 * Runs playlist work on a single background worker: one action loads a playlist file, one expands
 * the current playlist with track lists from string-array resources, and one writes the current
 * playlist to a file. A fourth action cancels work in progress. All outcomes go out as in-process
 * local broadcasts, and each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static query methods can report progress without a service instance. The
 * playlist is kept in the static currentPlaylist: LOAD and EXPAND replace it, and EXPAND and SAVE
 * read it. Either LOAD or setCurrentPlaylist must therefore run before EXPAND or SAVE.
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

/**
 * A background-thread Service for loading, expanding and saving playlists, called
 * via {@code Intent}s. Communicates results using local broadcasts.
 */
public class Audio490047_PlaylistManager extends IntentService {

    /**
     * The name given to super names the IntentService worker thread, which handles queued intents
     * one at a time in arrival order.
     */
    public Audio490047_PlaylistManager() {
        super("Audio490047_PlaylistManager");
    }

    /** Action for loading a new playlist. */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Prefix of the intent extras, which differs from the action prefix. */
    private static final String EXTRA_PREFIX =
            "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.";

    /**
     * The same extra keys serve both incoming intents and outgoing broadcasts: FILENAME,
     * PLAYLIST_ID and STATUS are read by broadcast receivers.
     */
    public static final String EXTRA_FILENAME          =
            EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID      =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID     =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID       =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /** Object for loading and saving a Playlist file. */
    private volatile Playlist.PlaylistLoader loader;

    /** Object for expanding a Playlist with track data from resources. */
    private volatile Playlist.PlaylistBuilder expander;

    /** Flag to indicate cancelling an ongoing loading or expanding operation */
    private volatile boolean cancelled;

    /**
     * The status is stored under this preferences file so that readStatus and the isXxx helpers
     * can see the last value written by any instance, even after the service has been destroyed.
     */
    private static final String PREFS_NAME =
            "com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Each new instance starts as UNKNOWN in memory, while the stored preference keeps its old
     * value until the next setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is assigned in onCreate, and every send below depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /** Reference to the current Playlist object */
    private static Playlist currentPlaylist;

    /**
     * Passes 0 as the maximum age, which turns the staleness check off. An intent built without
     * this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null,
                                         context, Audio490047_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // The maximum age of a playlist file that's still considered valid,
        // specified in milliseconds (0 disables the age check)
        final long maxAgeMillisecs = 0;
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return result;
    }

    /**
     * Returns UNKNOWN when the key was never written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(
                    sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Loads a playlist file.
     * @return The loaded Playlist, or null if it is stale, missing, cancelled or unreadable
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before loadFile() so onStartCommand and onDestroy can cancel it from the
        // main thread.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before the file is read, and the age is measured from it.
                // Example with the one-day limit of 86,400,000 ms: a file modified 90,000,000 ms
                // earlier is STALE. A lastModified later than the time also gives a negative
                // difference and is STALE.
                final long time = System.currentTimeMillis();
                loader.loadFile(this, filename);
                final long lastModified = loader.lastModified;
                // A cancelled or failed load sets no status here, so the status stays at the
                // LOADING that onHandleIntent set. The caller then decides between
                // CANCELLED_LOADING and the NOT_LOADED broadcast.
                if (loader.isCancelled() || loader.isFailed()) {
                    // canceled
                } else if (maxAgeMillisecs > 0
                        && ((time - lastModified < 0L)
                        || (time - lastModified > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The ACTION_ and BROADCAST_ constant initializers call this method during class
     * initialization.
     */
    public static String getActionPrefix() {
        return "com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.";
    }

    /**
     * This and the next two helpers read the persisted status, so they answer correctly even from
     * components that hold no service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Lets a caller supply the input for EXPAND or SAVE without running LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio490047_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by LOAD and EXPAND after their work. The loader is stopped
                // by setting its state directly, and the expander through cancel().
                cancelled = true;
                if (loader != null)
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Cancel the ongoing loading operation if possible without affecting
            // any playlist file that's being written.
            loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel the ongoing expander operation if possible.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Intent broadcastIntent;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The maximum age of a playlist file that's still considered valid,
                // specified in milliseconds (default value is set to one day)
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist tempPlaylist = null;
                // A null or empty name fails at once. With a null name the error broadcast carries
                // no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                tempPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // skip possible updating from incomplete objects
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (tempPlaylist != null) {
                    if (tempPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A single statement both publishes the result in the static
                        // currentPlaylist and keeps a local reference for the broadcast.
                        final Playlist loadedPlaylist =
                                currentPlaylist = tempPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // NOT_LOADED carries the status name so receivers can tell STALE, NOT_FOUND
                    // and ERROR_LOADING apart, or see LOADING when the loader failed without an
                    // exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once, so a later change to currentPlaylist does not affect this
                // expansion.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = inputPlaylist.id;
                    Intent broadcastIntent;
                    // Each resource id defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so the sender
                    // must supply all four ids.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. In that case savePlaylist
                    // below reports ERROR_SAVING instead of saving.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist tempPlaylist = null;
                    if (cancelled) {
                        // just skip the rest of this block
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    } else if (inputPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks() so a CANCEL can reach it.
                            expander = new Playlist.PlaylistBuilder(
                                    inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the input's root path, media type,
                                // sort order and options. Only the tracks come from the resources.
                                expander.rootPath =
                                        inputPlaylist.rootPath;
                                expander.mediaType =
                                        inputPlaylist.mediaType;
                                expander.sortOrder =
                                        inputPlaylist.sortOrder;
                                expander.options =
                                        inputPlaylist.options;
                                tempPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // skip updating from an incomplete new playlist
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (tempPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(tempPlaylist);

                        if (tempPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            final Playlist expandedPlaylist =
                                    currentPlaylist = tempPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs in the same worker call, so the status moves from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                             savePlaylist(tempPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds at this moment, and a null playlist
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Replaces the loader with one that wraps the playlist. Because the status is SAVING while the
     * write runs, onDestroy leaves this loader alone and the file is not interrupted.
     */
    private void savePlaylist(Playlist inputPlaylist, String filename) {
        if (inputPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(inputPlaylist);
            if (loader != null) {
                Intent savedIntent;
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every error broadcast includes the current status name so receivers can identify the failed
     * step. The filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit() writes synchronously on the worker thread, so readStatus returns the new value as
     * soon as this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

}
