/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist to a file. onHandleIntent
 * dispatches on the intent action and routes through loadPlaylist and savePlaylist. Outcomes are
 * sent as local broadcasts and recorded by setStatus, both in the instance field and in private
 * shared preferences, where the static readStatus, isLoading, isSaving and isExpanding read them
 * back. The static currentPlaylist carries a playlist between runs: a load or expansion replaces
 * it, and expand and save act on it. Cancel intents are acted on early, in onStartCommand on the
 * calling thread.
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

public class Audio490041_PlaylistManager extends IntentService {
	////////////////////////////////////////////////////////////////////////////
	// Intent action strings
	////////////////////////////////////////////////////////////////////////////
	private static final String ACTION_CANCEL =
		"com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD =
		"com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.action.SAVE";

	/**
	 * Returns the prefix shared by every ACTION_ and BROADCAST_ string above, so a receiver can
	 * match them by prefix; the EXTRA_ keys lack the Audio490041 segment and do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.";
	}

	////////////////////////////////////////////////////////////////////////////
	// Broadcast action strings
	////////////////////////////////////////////////////////////////////////////
 	private static final String BROADCAST_ERROR =
		"com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.PLAYLIST_SAVED";

	////////////////////////////////////////////////////////////////////////////
	// Intent extra keys
	////////////////////////////////////////////////////////////////////////////
	private static final String EXTRA_FILENAME =
		"com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		"com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared preferences file that holds the last status under KEY_STATUS, so the status outlives
	 * this instance and the static queries can read it without a running service.
	 */
	private static final String PREFS_NAME =
		"com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance: loads and expansions store their result here,
	 * and expand and save read their input from here.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The object used to load a playlist from a file.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept in a field so that onStartCommand and onDestroy can cancel an expansion from another
	 * thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio490041_PlaylistManager() {
		super("Audio490041_PlaylistManager");
	}

 	/**
	 * createLoadIntent
	 * Create an intent for creating an instance of this service, preloaded
	 * with the playlist loading parameters.
	 * @param context a Context into which the service will be instantiated.
	 * @param filename the name of the playlist file to load
	 * @return an intent for creating an instance of this service.
 	 */
	static Intent createLoadIntent(Context context,
		String filename) {

		Intent intent = new Intent(ACTION_LOAD, null,
			context, Audio490041_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 turns off the staleness check in loadPlaylist, so a file of any age loads; an
		// intent without this extra gets the one-day default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * loadPlaylist
	 * Load a playlist.
	 * @param filename the name of the file to load.
	 * @param maxAgeInMilliseconds the maximum age in milliseconds that the last
	 * modification date of the playlist file is allowed to be, above which the
	 * playlist is ignored and null is returned. If this value is less than or
	 * equal to zero, age is ignored.
	 * @return Playlist. The loaded playlist, or null if the file was not found,
	 *   an error occurred, or the playlist file is too old.
	 */
 	private Playlist loadPlaylist(String filename,
 		long maxAgeInMilliseconds) {
 		Playlist playlist = null;
 		loader = new Playlist.PlaylistLoader();
 		if (loader == null) {
 			return playlist;
 		}
		try {
 			// Age is measured from before the read started, so a slow read does not make the file
 			// look older.
 			long startTime = System.currentTimeMillis();
 			loader.loadFile(this,
				filename);
 			// A cancelled or failed loader returns null without changing status, so onHandleIntent
 			// still sees LOADING in those cases.
 			if ((loader.isCancelled()) 
 				|| (loader.isFailed())) {
 				return playlist;
 			}
 			// Example: startTime 1,000,000 and lastModified 900,000 give an age of 100,000 ms,
 			// well under the 86,400,000 one-day default, so the file is fresh; a lastModified
 			// later than startTime gives a negative age, which is also treated as stale.
 			long age = startTime - loader.lastModified;
 			if ((maxAgeInMilliseconds > 0)
 				&& ((age < 0) || (age > maxAgeInMilliseconds))) {
 				// File date lies in the future or file is too old.
 				setStatus(PlaylistStatus.STALE);
 				return playlist;
 			}
 			// The fresh playlist is converted, marked FRESH and handed to AudioService before
 			// onHandleIntent broadcasts it and stores it as currentPlaylist.
 			playlist = loader.toPlaylist(this);
 			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
 			// FileNotFoundException extends IOException, so it has to be caught first for a
 			// missing file to map to NOT_FOUND rather than ERROR_LOADING.
 			setStatus(PlaylistStatus.NOT_FOUND);
 		} catch (IOException e) {
 			// Error loading or parsing playlist.
			e.printStackTrace();
 			setStatus(PlaylistStatus.ERROR_LOADING);
 		}
 		return playlist;
 	}

    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(
    		PREFS_NAME,
    		Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(KEY_STATUS))) {
			// valueOf needs the stored text to be the exact name of a PlaylistStatus constant,
			// which setStatus provides by writing status.name(); any other stored text makes
			// valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(settings.getString(
				KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING with an error broadcast, as does an IOException from save.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, which onStartCommand may mark cancelled; onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is committed before the broadcast, so a receiver that calls isSaving
				// already sees the save as finished.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * The field is set first because broadcastError and the broadcasts in onHandleIntent read
     * status.name() right after this call; commit writes synchronously, so a readStatus call that
     * follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences settings = getSharedPreferences(
    		PREFS_NAME,
    		Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(KEY_STATUS, status.name());
		editor.commit();
    }

    /**
     * Sends a failure carrying the current status, which callers set just before; filename and
     * playlist id are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so while an expansion runs,
	 * isLoading, isSaving and isExpanding all return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
 		return ((status == PlaylistStatus.LOADING)
 		  || (status == PlaylistStatus.EXPANDING));
 	}
	
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
 		return ((status == PlaylistStatus.SAVING)
 		  || (status == PlaylistStatus.EXPANDING));
 	}
	
 	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so that every handler and broadcastError has a manager to send local
		// broadcasts through.
		broadcastManager =
			LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written and is left to finish;
		// otherwise a pending or running load is stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			// If loading, stop it from loading
			if ((loader != null) && ((loader.isPending())
				|| (loader.isRunning()))) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	 		}
		}
		// If expanding, stop it
		if ((expander != null) && ((expander.isPending()
			|| (expander.isRunning())))) {
			expander.cancel();
 		}
 		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		String action = null;
		Playlist playlist = null;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoading reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(
					EXTRA_FILENAME);
				// Default maximum age is one day.
				long maxAgeInMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				if ((filename == null) || ("".equals(filename))) {
					// Filename is missing; cannot load playlist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeInMilliseconds);
				// The expander is checked too, because a cancel intent cancels both; any of the
				// three checks marks the load cancelled even when a playlist was returned.
				if (cancelRequested
    				|| ((loader != null) && loader.isCancelled())
    				|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					// Load failed.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
					// or still LOADING when the loader reported failure.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// Notify listeners that playlist has been loaded.
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast is sent, so receivers
						// that call getCurrentPlaylist get this playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from currentPlaylist, so a successful LOAD or a
				// setCurrentPlaylist call has to come first.
				playlist = currentPlaylist;
		    	if (playlist == null) {
		    		// Unexpanded playlist is invalid.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Expand an unexpanded playlist.
				int trackFilesRESID = 0;
				int trackTitlesRESID = 0;
				int trackDescriptionsRESID = 0;
				int trackTypesRESID = 0;
				String saveFilename = null;
				boolean saveAfterExpanding = false;
				Playlist playlistExpanded = null;
				Resources res = null;
				String[] trackFiles = null;
				String[] trackTitles = null;
				String[] trackDescriptions = null;
				String[] trackTypes = null;
				String playlistId = null;
				// Save ID of unexpanded playlist.
				playlistId = playlist.id;
				// Retrieve references for contents of playlist
				trackFilesRESID = intent.getIntExtra(
					EXTRA_FILES_RES_ID,
					0);
				trackTitlesRESID = intent.getIntExtra(
					EXTRA_TITLES_RES_ID,
					0);
				trackDescriptionsRESID = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID,
					0);
				trackTypesRESID = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID,
					0);
				saveFilename = intent.getStringExtra(
					EXTRA_FILENAME);
				// saveAfterExpanding is true only when the flag extra is true and the filename is
				// not empty; a null filename still passes this check and is then rejected by
				// savePlaylist with ERROR_SAVING.
				if (("".equals(saveFilename))
					|| !intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING,
						false)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = true;
				}
				if (cancelRequested) {
					// Reported as cancelled; the missing expanded playlist is
					// then reported below as well.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					res = getResources();
		    		if (res != null) {
						// The builder starts with the source playlist's id and title, copies
						// rootPath, mediaType, sortOrder and options from it, and gets its tracks
						// from the four resource arrays passed together to addTracks.
						expander = new Playlist.PlaylistBuilder(
							playlist.id,
							playlist.title);
						if (expander != null) {
							trackFiles = res.getStringArray(trackFilesRESID);
							trackTitles = res.getStringArray(trackTitlesRESID);
							trackDescriptions = res.getStringArray(trackDescriptionsRESID);
							trackTypes = res.getStringArray(trackTypesRESID);
							expander.rootPath = playlist.rootPath;
							expander.mediaType = playlist.mediaType;
							expander.sortOrder = playlist.sortOrder;
							expander.options = playlist.options;
							playlistExpanded = expander.addTracks(
								trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
		    	if ((expander != null) && (expander.isCancelled())) {
		    		// Expansion cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Order on success: status EXPANDED, AudioService notified,
						// currentPlaylist replaced and broadcast, then the optional save, which
						// moves status on to SAVING and then SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlistExpanded);
						// Notify listeners that the playlist has been expanded.
						if (playlistExpanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistExpanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlistExpanded, saveFilename);
						}
						return;
					} else {
						// Playlist expansion error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Serialize the playlist to a file.
				filename = intent.getStringExtra(
					EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; with none set, savePlaylist reports
				// ERROR_SAVING.
				playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
 		// This runs on the main thread before the intent is queued for the worker, so a cancel
 		// reaches work already running instead of waiting behind it; the CANCEL intent still goes
 		// to super and later reaches onHandleIntent, which does nothing with it.
 		if (intent != null) {
			String action = intent.getAction();
 			if (ACTION_CANCEL.equals(action)) {
 				cancelRequested = true;
 				if (loader != null) {
 					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		 		}
				if (expander != null){
					expander.cancel();				
 				}
 				stopSelf();
 			}
 		}
 		return super.onStartCommand(intent, flags, startId);
	};
}
