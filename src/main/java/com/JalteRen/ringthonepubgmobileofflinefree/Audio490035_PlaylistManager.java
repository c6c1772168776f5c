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
 * An IntentService dedicated to loading, expanding and saving playlists, and
 * sending status messages using an instance of LocalBroadcastManager to
 * indicate when an operation is complete; it also stores the current status
 * of playlist operations in shared preferences so that such information is
 * available to all UI code, and accepts cancellation requests
 */
public class Audio490035_PlaylistManager extends IntentService {
	
	// String constants for actions, extras and shared preferences
	private static final String ACTION_PREFIX =
		"com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	// extras use a prefix without the "Audio490035" part
	private static final String EXTRA_PREFIX =
			"com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Drops the trailing dot, so the preferences file is
	 * "com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(
			0, ACTION_PREFIX.length() - 1);
	private static final String STATUS_PREF = "STATUS";
	
	
	// Instance variables
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread. Once true it stays
	 * true for this instance; a new service instance starts at false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	
	/**
	 * Static action prefix accessor so that client code can build the keys
	 * necessary to use this class with its LocalBroadcastManager
	 * 
	 * @return
	 *   the Intent action prefix that this class uses
	 */
	public static String getActionPrefix() {
		
		return (ACTION_PREFIX);
		
	} // end getActionPrefix method
	

	/**
	 * Default, no-argument constructor required by IntentService base
	 * class
	 */
	public Audio490035_PlaylistManager() {
		
		super("Audio490035_PlaylistManager");
		
	} // end no-arg constructor
	
	
	/**
	 * Build an intent that asks this service to load the saved playlist
	 * with the given filename regardless of its age
	 * 
	 * @param context
	 * @param filename
	 * @return
	 *   the load intent
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio490035_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check and replaces the one-day default used when the
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (intent);
		
	} // end buildLoadIntent method
	
	
	/**
	 * Override to get a LocalBroadcastManager reference
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(
				this);
		
	} // end onCreate method
	
	
	/**
	 * Override to stop any pending load or expand operation; save
	 * operations are not cancelled
	 */
	@Override
	public void onDestroy() {
		
		// Saves are never interrupted. The same loader field also holds the saving loader, so
		// cancelling it during SAVING would cancel the save.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				
				if (loader.isPending() || loader.isRunning()) {
					loader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // end if loading is pending
				
			} // end if playlist loader's not null
		} // end if we're not saving
		if (expander != null) {
			
			if (expander.isPending() || 
					expander.isRunning()) {
				expander.cancel();
			} // end if expander is cancellable
			
		} // end if expander's not null
		
		// Pending work is cancelled before the base class shuts down the worker thread.
		super.onDestroy();
		
	} // end onDestroy method
	
	
	/**
	 * Handle playlist loading, expanding and saving requests
	 * 
	 * Loading requires a filename that is not null or empty; the optional
	 * maximum age in milliseconds defaults to one day
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				// Without the extra, maxAgeMillis is 86400000 ms (24 × 60 × 60 × 1000). Passing 0
				// loads the file at any age.
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcastError reads the status field, so setStatus must come first; this
					// broadcast carries ERROR_LOADING.
					broadcastError(filename, null);
				} else {
					
					// try to load the playlist from whatever saved version 
					// is available, depending on age
					final Playlist playlist = loadPlaylist(
							filename, maxAgeMillis);
					
					// did a cancel request get received via the
					// onStartCommand method? 
					if (cancelled || 
							(loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						
						// Cancellation is checked after loading finishes. A playlist that finished
						// just before the cancel is thrown away, currentPlaylist is left as it
						// was, and FRESH is overwritten.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
						
						if (playlist != null) {
							
							if (playlist != null) {
								final Intent loadedIntent =
										new Intent();
								loadedIntent.setAction(
										BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								
								// store the loaded playlist as the
								// current one
								currentPlaylist = playlist;
								
								// The loaded broadcast carries no status extra; readers get FRESH
								// from readStatus.
								loadedIntent.putExtra(
										EXTRA_FILENAME, filename);
								loadedIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(
										loadedIntent);
							} // end if loaded playlist exists
							
						} else {
							
							// tell the caller that the load failed
							final Intent notLoadedIntent =
									new Intent();
							notLoadedIntent.setAction(
									BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING. It is still LOADING when the loader reported failure
							// without throwing.
							notLoadedIntent.putExtra(EXTRA_STATUS, 
									status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, 
									filename);
							broadcastManager.sendBroadcast(
									notLoadedIntent);
							
						} // end if loaded playlist exists
						
					} // end if user cancelled activity
					
				} // end if filename missing
				
			} else if (ACTION_EXPAND.equals(action)) {
						
				setStatus(PlaylistStatus.EXPANDING);
				// This local hides the static field of the same name, so assigning the expanded
				// playlist further down has to name the class.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					
					// The id is captured before expansion so every error broadcast names the
					// playlist that was asked for.
					final String playlistId = currentPlaylist.id;
					
					// initialize extras which come with the action
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four resource-ID extras must be supplied. A missing one reads as 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename turns off the save. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					
					// did a cancel request get received via the
					// onStartCommand method? 
					Playlist expanded = null;
					// A cancel that arrived before expansion starts skips building altogether.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						expanded = null;
						
					} else if (currentPlaylist != null) {
						
						// The builder goes into the field, not a local, so a cancel from
						// onStartCommand or onDestroy on the main thread can reach it while
						// addTracks runs.
						final Resources resources = getResources();
						if (resources != null) {
							
							// build the set of tracks for the playlist
							expander = new Playlist.PlaylistBuilder(
									currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								
								// load expansion lists
								final String[] files =
										resources.getStringArray(
												filesResId);
								final String[] titles =
										resources.getStringArray(
												titlesResId);
								final String[] descriptions =
										resources.getStringArray(
												descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(
												trackTypesResId);
								
								// load other playlist-level property values
								expander.rootPath = 
										currentPlaylist.rootPath;
								expander.mediaType = 
										currentPlaylist.mediaType;
								expander.sortOrder =
										currentPlaylist.sortOrder;
								expander.options =
										currentPlaylist.options;
								
								// add the tracks and build the expanded playlist
								expanded = expander.addTracks(
										files, titles, descriptions, trackTypes).build();
								
							} // end if builder could be created
							
						} // end if we have resources object
						
					}
					
					// did the expander get cancelled?
					if (expander != null && expander.isCancelled()) {
						
						// A cancelled expander wins even if build returned a playlist; that result
						// is discarded and currentPlaylist is not replaced.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (expanded != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// let the AudioService know that this playlist
						// has been expanded
						AudioService.onPlaylistExpanded(
								expanded);
						
						// notify intent receivers
						if (expanded != null) {
							// The expanded playlist is stored before the broadcast, so a receiver
							// calling getCurrentPlaylist already sees it.
							final Intent expandedIntent =
									new Intent();
							expandedIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							
							// store the expanded playlist as the
							// current one
							Audio490035_PlaylistManager.currentPlaylist = expanded;
							
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
									expanded.id);
							broadcastManager.sendBroadcast(
									expandedIntent);
						} // end if we have an expanded playlist
						
						// save the expanded playlist under the given filename
						if (saveAfterExpanding) {
							// Saving moves the status on from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING.
							savePlaylist(expanded, filename);
						} // end if we want to save the expanded playlist
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} // end if we don't have an expanded playlist
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // end if there is a current playlist
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// SAVING is set first so that a concurrent onDestroy leaves the loader alone.
				setStatus(PlaylistStatus.SAVING);
				
				// Source playlist and filename must not be null
				final Playlist playlist =
						getCurrentPlaylist();
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist, or a null or empty filename, produces ERROR_SAVING and
				// an error broadcast.
				savePlaylist(playlist, filename);
				
			} // ignore other intents
			
		} // ignore if no intent specified
		
	} // end onHandleIntent method
	
	
	/**
	 * Handle cancellation requests by setting the cancelled flag
	 * and then stopping the service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// This runs on the main thread before the intent is queued. A cancel therefore takes
		// effect at once instead of waiting behind the job that is running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // end if loader's not null
				if (expander != null) {
					expander.cancel();
				} // end if expander's not null
				// Stopping the service runs onDestroy, and intents still waiting in the queue are
				// not handled.
				stopSelf();
			} // ignore non-cancels
		} // ignore if no intent specified
		
		// Cancel intents still reach the base class and get queued; onHandleIntent ignores their
		// action.
		return (super.onStartCommand(intent, flags, startId));
		
	} // end onStartCommand method
	
	
	/**
	 * Helper method that handles common saving and error reporting concerns
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			
			setStatus(PlaylistStatus.SAVING);
			// build a loader around the playlist to save it
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				
				try {
					
					loader.save(this, filename);
					
					// SAVED is set only after save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					
					// tell receivers that the playlist was saved
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(
							savedIntent);
					
				} catch (IOException e) {
					
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					
				} // end try/catch block to save playlist
				
			} // end if we have a saving loader
			
		} // end if any argument missing
		
	} // end savePlaylist method
	

	/**
	 * @param context
	 * @return
	 *   the saved status of the most recent playlist loading/
	 *   saving/expanding operation
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Returns UNKNOWN when no status has been stored yet. A stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus retVal =
				PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(SHARED_PREFS_NAME,
					Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(STATUS_PREF)) {
			retVal = PlaylistStatus.valueOf(
					prefs.getString(STATUS_PREF,
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return (retVal);
		
	} // end readStatus method
	

	/**
	 * Set the status field and store the status value to shared prefs
	 * 
	 * @param value
	 *   the new status, must not be null
	 */
	private void setStatus(PlaylistStatus value) {
		
		// The field is updated before the preferences. commit writes synchronously on the worker
		// thread, so a readStatus call afterwards sees the new value.
		status = value;
		final SharedPreferences prefs =
				getSharedPreferences(SHARED_PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor =
					prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, value.name());
				editor.commit();
			} // end if editor not null
		} // end if prefs not null
		
	} // end setStatus method
	

	/**
	 * Helper method that broadcasts an error along with the current status
	 * 
	 * @param filename
	 *   optional filename if the error relates to a filename
	 * @param playlistId
	 *   optional playlist id if the error relates to a playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, because the broadcast sends whatever status
		// holds at that moment.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		} // end if filename specified
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} // end if playlist id specified
		broadcastManager.sendBroadcast(
				errorIntent);
		
	}  // end broadcastError method
	

	/**
	 * Helper method that converts the saved playlist file into a Playlist
	 * instance
	 * 
	 * @param filename
	 *   name of the saved playlist file
	 * @param maxAgeMillis
	 *   0 to load the saved playlist regardless of age, otherwise the
	 *   maximum age the saved playlist may have to be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist retVal = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				
				// The time is taken before opening, so time spent in open does not count toward
				// the age.
				final long nowMillis = System.currentTimeMillis();
				loader.loadFile(this, filename);
				
				// Cancel or failure without an exception returns null and leaves the status
				// unchanged.
				if (loader.isCancelled() || loader.isFailed()) {
					// loading was cancelled or failed
				} else {
					
					// get the time when the playlist was saved
					final long savedMillis = loader.lastModified;
					// For example, with maxAgeMillis 86400000 a file saved 90000000 ms ago is
					// STALE. A negative age (saved time ahead of now) is also STALE whenever
					// maxAgeMillis is above 0.
					final long ageMillis =
							(nowMillis - savedMillis);
					
					// reject saved playlists over a certain age
					if (maxAgeMillis > 0 &&
							(ageMillis < 0 ||
							ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// With maxAgeMillis 0 this branch is always taken.
						retVal = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retVal);
					} // end if saved list not too old
					
				} // end if loading was cancelled
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // end try/catch block for loading
			
		} // end if loader not null
		
		return (retVal);
		
	} // end loadPlaylist method
	

	/**
	 * Set the current playlist
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		// Static, so the playlist outlives each service instance and is shared with every caller
		// in the process.
		currentPlaylist = playlist;
		
	} // end setCurrentPlaylist method
	

	/**
	 * Helper method that informs callers of this class if a current
	 * playlist is available
	 * 
	 * @return
	 *   the current playlist, or null if there is no such thing
	 */
	static Playlist getCurrentPlaylist() {
		
		return (currentPlaylist);
		
	} // end getCurrentPlaylist method
	

	/**
	 * Convenience method which allows external classes to check whether
	 * the intent service is in the process of expanding a playlist
	 * 
	 * @param context
	 *   any available ContextWrapper (Activity, Service, Application)
	 *   which can be used to call readStatus
	 * @return
	 *   whether readStatus returned a status value that indicates that
	 *   we're expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		final PlaylistStatus status =
				readStatus(context);
		// These checks read the stored status, so they work from any context without a reference
		// to a running service.
		return (status == PlaylistStatus.EXPANDING);
		
	} // end isExpanding method
	

	/**
	 * Convenience method which allows external classes to check whether
	 * the intent service is in the process of loading or expanding a
	 * playlist
	 * 
	 * @param context
	 *   any available ContextWrapper (Activity, Service, Application)
	 *   which can be used to call readStatus
	 * @return
	 *   whether readStatus returned a status value that indicates that
	 *   we're loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		final PlaylistStatus status =
				readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
		
	} // end isLoadingOrExpanding method
	

	/**
	 * Convenience method which allows external classes to check whether
	 * the intent service is in the process of saving or expanding a
	 * playlist
	 * 
	 * @param context
	 *   any available ContextWrapper (Activity, Service, Application)
	 *   which can be used to call readStatus
	 * @return
	 *   whether readStatus returned a status value that indicates that
	 *   we're saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		final PlaylistStatus status =
				readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
		
	} // end isSavingOrExpanding method
	
	
} // end Audio490035_PlaylistManager class
