/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) on the
 * IntentService worker thread, one intent at a time. Each step writes a PlaylistStatus both to a
 * volatile field and to SharedPreferences, so the static getStatus helpers can report progress
 * without a running service. Results and failures go out as local broadcasts carrying the
 * filename, playlist id or status. The loaded or expanded playlist is kept in a static field, so
 * EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there. CANCEL is handled in
 * onStartCommand on the main thread, because the queue would otherwise hold it behind the job it
 * has to stop.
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

public class Audio490036_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MS = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS";
	public static final String PREF_STATUS = "STATUS";
	public static final String PREFNAME = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager";

	/**
	 * Every ACTION_ and BROADCAST_ constant starts with this string; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used however
	 * old it is. An intent without this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio490036_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0l);
		return intent;
	}

	/**
	 * Static so it outlives each service instance, which stops once its queue is empty. It is
	 * written by LOAD and EXPAND and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread after a load or
	 * before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the load or save in progress, so onStartCommand and onDestroy can mark
	 * it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Holds the builder of the expand in progress, so onStartCommand and onDestroy can cancel it
	 * mid-build.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads the persisted status. It returns UNKNOWN when nothing has been stored yet. The stored
	 * string has to be a PlaylistStatus name, which is what setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,	PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio490036_PlaylistManager() {
		super("Audio490036_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A running save is left alone because savePlaylist also uses playlistLoader. Marking it
		// CANCELLED could cut a file write short. A pending or running builder is always
		// cancelled.
		if (status != PlaylistStatus.SAVING
				&& null != playlistLoader
				&& (playlistLoader.isPending() || playlistLoader.isRunning()) ) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != playlistBuilder
				&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistBuilder) {
					playlistBuilder.cancel();
				}
				// Asks the service to stop. The onDestroy that follows repeats the cancellation
				// for anything still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 h × 3600 s × 1000 ms, one day.
				final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MS,  86400000l);
				if (null != filename && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMs);
					// Cancellation is checked before the result, so a playlist that was finished
					// before the cancel landed is thrown away and reported as CANCELLED_LOADING.
					if (cancelled ||
						(null != playlistLoader && playlistLoader.isCancelled()) ||
						(null != playlistBuilder && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist) {
						if (null != playlist) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist left by an earlier LOAD or by setCurrentPlaylist.
				// Without one the expand fails with no id.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (null != playlist) {
					final String playlistId = playlist.id;
					final Resources resources = getResources();
					boolean saveAfterExpanding = false;
					// Callers must supply all four array ids. 0 is not a valid resource id, and
					// getStringArray throws for an id it cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename gets past this test. A later save then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (null != playlist && null != resources) {
						// The builder is stored in the field before the build so a CANCEL can
						// reach it. Root path, media type, sort order and options are copied so
						// the expanded playlist keeps them.
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (null != playlistBuilder) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							final Playlist.PlaylistBuilder builder = playlistBuilder;
							builder.rootPath = playlist.rootPath;
							builder.mediaType = playlist.mediaType;
							builder.sortOrder = playlist.sortOrder;
							builder.options = playlist.options;
							expandedPlaylist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
					// A build cancelled from onStartCommand or onDestroy ends the job here, even
					// if build() still returned a playlist. Nothing is broadcast as expanded or
					// saved.
					if (null != playlistBuilder && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist. currentPlaylist is only replaced
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast and moves the status on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}

					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. A null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Replaces playlistLoader, returns a playlist only when it is fresh, and leaves the reason in
	 * the status otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (null != playlistLoader) {
			try {
				// Taken before reading, so the time spent loading is not counted in the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.loadFile(this, filename);
				// If the loader was cancelled or failed, this returns null with the status still
				// LOADING. onHandleIntent sorts out the cancel case.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long timestamp = playlistLoader.lastModified;
					final long age = now - timestamp;
					// Example: max age 86400000 and a file modified 25 h ago give an age of
					// 90000000, which is above the limit, so the status becomes STALE and null is
					// returned. A future timestamp (negative age) is stale too. A max age of 0 or
					// less skips the check.
					if (maxAgeInMs > 0l
							&& (age < 0 || age > maxAgeInMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is told about the new playlist before onHandleIntent stores
						// it and broadcasts.
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a loader and writes it to the named file. On success it broadcasts
	 * SAVED with the filename, and on any failure it broadcasts an error.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			// SAVING has to be set before playlistLoader is replaced, so that an onDestroy in
			// between leaves the save running.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null != playlistLoader) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes the preferences synchronously, so a getStatus call made right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status, so callers set the failure status first. The
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
