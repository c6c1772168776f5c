/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one queued request at a time, and reports each outcome as a local broadcast
 * carrying the filename, playlist id or status name. Each step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so the static isLoadingOrExpanding-style
 * queries can read progress from any ContextWrapper. The playlist last loaded or expanded sits in
 * a static field that later EXPAND and SAVE requests act on. CANCEL is caught in onStartCommand,
 * flagging the loader and builder the worker is using.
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

public class Audio490050_PlaylistManager extends IntentService {
	private static final String PREFIX =
			"com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.";
	
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = 
			"com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.";
	
	/**
	 * Every broadcast that carries a filename uses this same key, including error broadcasts.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name(), sent on error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Broadcast Actions
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public Audio490050_PlaylistManager() {
		super("Audio490050_PlaylistManager");
	}
	
	/**
	 * Only builds an explicit LOAD intent; the caller still has to pass it to startService.
	 */
	static Intent loadPlaylist (Context context, String filename) {
		Intent i = new Intent(
				Audio490050_PlaylistManager.ACTION_LOAD, null, context,
				Audio490050_PlaylistManager.class);
		
		i.putExtra (Audio490050_PlaylistManager.EXTRA_FILENAME, filename);
		
		// A max age of 0 disables the staleness check.
		i.putExtra (Audio490050_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}
	
	// Keeps track of the status of loading/expanding/saving.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Created in onCreate, before any intent is handled, so every broadcast here stays inside the
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Playlist loader/expander/saver that can be cancelled before 
	// its work is done.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile like the loader.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never reset in this instance, so any LOAD or
	 * EXPAND it handles afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	// The playlist most recently loaded or expanded.
	private static Playlist currentPlaylist;
	
	/**
	 * Returns null on every path except a fresh, successful load. For cancelled or failed loads it
	 * leaves the status as the caller set it, LOADING. Stale, missing and unreadable files get
	 * their own status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loadFile, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
		
				loader.loadFile(this, fileName);
				
				if (loader.isCancelled() || loader.isFailed())
					return playlist;
				
				// With maxAgeMillis 86400000 and a file modified 25 hours ago, ageMillis is
				// 90000000, which is too old, so the result is STALE and null. A negative age,
				// meaning a modification time in the future, is also treated as stale.
				long ageMillis = now - loader.lastModified;
				
				// If a max age was specified and the playlist is too old, 
				// get outta' dodge.
				if (maxAgeMillis > 0)
					if (ageMillis < 0 || ageMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				
				playlist = loader.toPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
	
				// AudioService is told here, before the caller stores the playlist in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the status of this service. 
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when setStatus has never written this preferences file.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager", 
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio490050_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name reports ERROR_SAVING without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The loader field is reused for saving, so a CANCEL arriving now also marks this
			// saver CANCELLED.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILENAME, fileName);

				broadcastManager.sendBroadcast(intent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call right after this returns the new value.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager", 
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field, so callers must call setStatus before this, and each one here does.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding (ContextWrapper context) {
		PlaylistStatus status = Audio490050_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio490050_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio490050_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so destroying the service does not
		// flag a save in progress. Otherwise any pending or running loader or builder is
		// cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 

		if (expander != null &&
				(expander.isPending() ||
						expander.isRunning()))
			expander.cancel(); 
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so isLoadingOrExpanding
				// reports true at once.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = 
							loadPlaylist(fileName, maxAgeMillis);

					// Cancellation is checked before the result, so a playlist from a load that
					// raced a CANCEL is thrown away. A cancelled builder left over from an earlier
					// EXPAND also counts.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(Audio490050_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced only on success, so a failed load leaves
							// the previous playlist for EXPAND and SAVE.
							Audio490050_PlaylistManager.currentPlaylist = playlist;
							responseIntent.putExtra(Audio490050_PlaylistManager.EXTRA_FILENAME, fileName);
							responseIntent.putExtra(Audio490050_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(responseIntent);
						}
					} else {
						// STATUS here tells listeners why, for example STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader reported failure.
						Intent intent2 = new Intent();
						intent2.setAction(Audio490050_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, fileName);

						broadcastManager.sendBroadcast(intent2);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands whatever playlist the last successful LOAD, EXPAND or setCurrentPlaylist
				// call stored.
				final Playlist playlistToExpand = 
						Audio490050_PlaylistManager.currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					
					// Each resource id defaults to 0. Resources.getStringArray throws
					// NotFoundException for an id with no string array, so all four extras must be
					// supplied.
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final  int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null fileName passes this test when the flag is true. savePlaylist then
					// reports ERROR_SAVING.
					final boolean save = 
							!"".equals(fileName) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
							
								// The id and title go through the constructor. These four settings
								// are copied so the expanded playlist keeps the source's
								// configuration.
								expander.rootPath = playlistToExpand.rootPath;
								expander.mediaType = playlistToExpand.mediaType;
								expander.sortOrder = playlistToExpand.sortOrder;
								expander.options = playlistToExpand.options;
								
								expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// Cancellation wins over a successfully built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService hears of the expanded playlist before any broadcast is sent
						// or the optional save runs.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(Audio490050_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio490050_PlaylistManager.currentPlaylist = expandedPlaylist;
							responseIntent.putExtra(Audio490050_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(responseIntent);
						}
						
						// Runs in the same request after the EXPANDED broadcast, so listeners see
						// PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or an error.
						if (save)
							savePlaylist(expandedPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist then replaces this status with its outcome.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(
						Audio490050_PlaylistManager.currentPlaylist, 
						intent.getStringExtra (EXTRA_FILENAME)); 
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			} 
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy. The CANCEL intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If a "cancel" has been requested, stop any 
		// ongoing playlist loading/expanding/saving.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 

				if (expander != null)
					expander.cancel(); 
					
				// Stops the service, which leads to onDestroy.
				stopSelf();
			} 
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
