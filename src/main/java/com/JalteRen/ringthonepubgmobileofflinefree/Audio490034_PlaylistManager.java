/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks listed in string-array
 * resources, and SAVE writes the current playlist to a file. The static currentPlaylist links
 * these steps, since a successful load or expand replaces it and expand and save start from it.
 * Each status change is committed to shared preferences, so other components can poll it through
 * readStatus and the is* helpers, while results go out as local broadcasts. CANCEL is acted on in
 * onStartCommand, on the main thread, so it can reach work already running in onHandleIntent.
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

public class Audio490034_PlaylistManager extends IntentService {
	public  static final String EXTRA_FILENAME = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME";
	public  static final String EXTRA_STATUS = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public  static final String ACTION_LOAD = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.action.LOAD";
	public  static final String ACTION_SAVE = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.action.CANCEL";

	protected static final String BROADCAST_PLAYLIST_LOADED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	protected static final String BROADCAST_PLAYLIST_SAVED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Written by the worker thread and read in onDestroy on the main thread; volatile makes each
     * write visible there.
     */
    private volatile PlaylistStatus status;

	/**
	 * Set by onStartCommand on the main thread and checked by the worker between steps; nothing
	 * here resets it, so once true it stays true for this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the loader of the latest load or save, so a cancel or onDestroy can mark it cancelled
	 * while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Holds the builder of the latest expand, so a cancel or onDestroy can stop it.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so it outlives each service instance; it is read back through getCurrentPlaylist and
	 * used as the base for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	public  Audio490034_PlaylistManager() {
		// The name given to the superclass is used for its worker thread.
		super(Audio490034_PlaylistManager.class.getSimpleName());

		// UNKNOWN is not persisted here, so readStatus keeps returning whatever an earlier
		// instance committed until the first setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used however
	 * old it is; an intent without this extra gets 86400000 ms (24 hours) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent expansionIntent = new Intent(ACTION_LOAD, null, context, Audio490034_PlaylistManager.class);
		expansionIntent.putExtra(EXTRA_FILENAME, filename);
		expansionIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return expansionIntent;
	}

    /**
     * Returns null whenever no playlist is produced, and the status left behind tells the caller
     * why; if the loader ends cancelled or failed, the status stays at the LOADING set by
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long loadTime = System.currentTimeMillis();
                loader.loadFile(this, filename);
                if ((loader.isCancelled()) || (loader.isFailed()))
                    return playlist;

                // Example: the load starts at 10000 and the file was modified at 4000, so the age
                // is 6000; with a max age of 5000 the result is STALE, and with 0 the check is
                // skipped. A negative age, meaning a modification time after the load started, is
                // also treated as stale.
                long lastModifiedAge = loadTime - loader.lastModified;
                if ((maxAgeMilliSec > 0L) && ((lastModifiedAge < 0L) || (lastModifiedAge > maxAgeMilliSec))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent broadcasts the result.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static, so any component can read the last committed status without binding to the service;
     * it gives UNKNOWN when nothing is stored. setStatus stores the enum name, which valueOf maps
     * back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager", 0);
        if ((sp != null) && (sp.contains("STATUS")))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
     * lack the Audio490034 segment.
     */
    public static String getActionPrefix() {
        return "com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.";
    }

	/**
	 * Lets other code set the base playlist that the next EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Only success returns early; a null playlist, a null or empty filename, or an IOException all
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist so it can write it, and it is kept in the field so
            // onStartCommand can reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(i);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Commits synchronously, so a readStatus call made right after sees the new value; the field
     * copy is what broadcastError and onDestroy read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString("STATUS", status.name());
                spEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status before calling; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(i);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as loading and, in isSaving, as saving; an expand can itself end with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needs the service as a Context, which it only is once created.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
            // While saving, the loader is not marked cancelled; otherwise a running or pending
            // loader is. The expander is cancelled in either case.
            if (this.status != PlaylistStatus.SAVING) {
                if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }

            if ((this.expander != null) &&
                    ((this.expander.isRunning()) || (this.expander.isPending())))
                this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so an empty or missing filename moves
            // it straight on to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
            // Cancellation is checked before the result, so a cancel that arrives after a
            // successful read still ends as CANCELLED_LOADING, and the playlist is neither stored
            // in currentPlaylist nor broadcast.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(i);
                }
            } else {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory("android.intent.category.DEFAULT");
                // The status here is the reason left by loadPlaylist: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader failed.
                i.putExtra(EXTRA_STATUS, this.status.name());

                i.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(i);
            }

        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String filename = null;
            Playlist playlist = null;
            // A snapshot of the shared playlist; without one there is nothing to expand, and the
            // result is ERROR_EXPANDING with no id.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist != null) {
                String basePlaylistId = basePlaylist.id;
                // Resource ids missing from the intent read as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean doSave = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                } else if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder gets the base id and title and copies the root path, media
                        // type, sort order and options; the base playlist's tracks are not passed
                        // in, so tracks come from the four arrays.
                        this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.rootPath = basePlaylist.rootPath;
                            this.expander.mediaType = basePlaylist.mediaType;
                            this.expander.sortOrder = basePlaylist.sortOrder;
                            this.expander.options = basePlaylist.options;
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during building wins over any result, as in the load branch.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expansion before the broadcast, and any requested
                    // save runs after it, so the status moves from EXPANDED to SAVING, then to
                    // SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(i);
                    }
                    if (doSave)
                        savePlaylist(playlist, filename);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist; a null currentPlaylist ends as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the superclass queues it, so a
        // cancel reaches the load or expand that onHandleIntent is running now instead of waiting
        // behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }

            // The CANCEL intent is still passed on below and reaches onHandleIntent, which ignores
            // it.
            stopSelf(); //stopping the service
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
