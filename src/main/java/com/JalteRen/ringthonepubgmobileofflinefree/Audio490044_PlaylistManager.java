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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus in the field and in SharedPreferences, so other components can read it through
 * getStoredStatus.
 */
public class Audio490044_PlaylistManager extends IntentService {
	
	/**
	 * The prefix ends with a dot. The preferences file name is this prefix with that dot removed.
	 */
	public static String getActionPrefix() {
		return "com.JalteRen.ringthonepubgmobileofflinefree.Audio490044.PlaylistManager.";
	}

	/*
	 * Intents
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final String action = getActionPrefix() + "action.LOAD";
		final Intent i = new Intent(action, null, context, Audio490044_PlaylistManager.class);
		// extras are keyed without the "Audio490044." part of the action prefix
		final String extra = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.";
		i.putExtra(extra + "FILENAME", filename);
		// 0 means no age limit
		i.putExtra(extra + "MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/*
	 * Launch-scoped variables
	 */
	// current playlist
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// current operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The file name must match the one setStatus writes. A stored value that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		SharedPreferences mgrSettings = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if(mgrSettings != null && mgrSettings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(mgrSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// current loader
	private volatile Playlist.PlaylistLoader playlistLoader;
	// current expander
	private volatile Playlist.PlaylistBuilder playlistExpander;
	// broadcast manager
	private LocalBroadcastManager broadcastManager;
	// cancel flag
	private volatile boolean cancelled;
	
	/*
     * Constructor
     */
	public Audio490044_PlaylistManager() {
		// call superconstructor with service tag
		super("Audio490044_PlaylistManager");
    }
	
	/*
	 * Service handlers
	 */
	@Override
    public void onCreate() {
		super.onCreate();
		
		// initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
    	// A null intent is ignored and leaves the stored status unchanged.
    	if(intent == null) {
    		return;
    	}
    	
    	final String action = intent.getAction();
    	if((getActionPrefix() + "action.LOAD").equals(action)) {
    		// set status
    		setStatus(PlaylistStatus.LOADING);
    		
    		// get intent data
    		final String filename =
    			intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME");
    		// default maximum age is one day
    		final long maxAgeMillisecs =
        		intent.getLongExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    		
    		// nothing to load without a filename
    		if(filename == null || "".equals(filename)) {
    			// Status is set before broadcasting because broadcastError reads the status field.
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		// load the playlist
    		final Playlist playlist = load(filename, maxAgeMillisecs);

    		// if the loader was cancelled either here or prior to starting a new task, treat as a bad or no load
    		if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				// The cancelled flag is never cleared in this service instance. After a CANCEL,
				// every later LOAD handled by the same instance ends here.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	broadcastError(filename, null);
    			return;
    		}

    		if(playlist != null) {	    		
    			if(playlist != null) {
	    			// broadcast loaded

	        		final Intent loadedIntent = new Intent();
	        		final String category = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	        		loadedIntent.setAction(category);
	        		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		// Assigned before sending, so receivers that call getCurrentPlaylist see the
	        		// new playlist.
	        		currentPlaylist = playlist;
	        		loadedIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", filename);
	        		loadedIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	        		broadcastManager.sendBroadcast(loadedIntent);
    			}
    		}
        	else {
        		// broadcast not loaded
        		
        		final Intent notLoadedIntent = new Intent();
        		final String category = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        		notLoadedIntent.setAction(category);
        		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		// Holds whatever load left behind: STALE, NOT_FOUND, ERROR_LOADING, or still
        		// LOADING when the loader was cancelled or failed inside loadFile.
        		notLoadedIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS", status.name());
        		notLoadedIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", filename);
        		broadcastManager.sendBroadcast(notLoadedIntent);
        	}
    	}
    	else if((getActionPrefix() + "action.EXPAND").equals(action)) {
    		// set status
    		setStatus(PlaylistStatus.EXPANDING);
    		
    		// continuing operations for current playlist, so we need a current playlist
    		if(currentPlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, null);
    			return;    			
    		}
    		
    		// get playlist ID
    		final String playlistId = currentPlaylist.id;
    		
    		// get intent data
    		final int trackFilesResId =
    			intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID", 0);
    		// Missing resource ids default to 0, and getStringArray(0) throws
    		// Resources.NotFoundException.
    		final int trackTitlesResId =
    			intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID", 0);
    		final int trackDescriptionsResId =
    			intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    		final int trackTypesResId =
    			intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		final String filename =
        		intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME");
            	// A null filename passes this check. saveCurrent then rejects it with
            	// ERROR_SAVING.
            	final boolean doSave =
            		!"".equals(filename) &&
            		intent.getBooleanExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

    		// expand the playlist
    		Playlist expandedPlaylist = null;

    		// Checked before reading resources, so a cancel that arrived earlier skips the
    		// expansion.
    		if(cancelled) {
    			// cancelled before expanding
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	broadcastError(null, currentPlaylist.id);
    		}
    		else if(currentPlaylist != null) {
    			final Resources res = getResources();
				if(res != null) {
	            	// expand the playlist
	                playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
	    			if(playlistExpander != null) {
	        			// get arrays for the expansion join
	        			final String[] trackFiles = res.getStringArray(trackFilesResId);
	        			final String[] trackTitles = res.getStringArray(trackTitlesResId);
	        			final String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
	        			final String[] trackTypes = res.getStringArray(trackTypesResId);
	
		    			// cache data from the original playlist
	        			playlistExpander.rootPath = currentPlaylist.rootPath;
	        			playlistExpander.mediaType = currentPlaylist.mediaType;
	        			playlistExpander.sortOrder = currentPlaylist.sortOrder;
	        			playlistExpander.options = currentPlaylist.options;
	        			
	        			// expand the playlist until cancelled
	        			expandedPlaylist = playlistExpander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
	    			}
				}
    		}

    		// if the expander was cancelled either here or prior to starting a new task, treat as a bad or no expansion
    		if((playlistExpander != null && playlistExpander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    	broadcastError(null, playlistId);
    			return;
    		}

    		if(expandedPlaylist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
        		
        		// notify the audio service
    		    AudioService.onPlaylistExpanded(expandedPlaylist);
    		    if(expandedPlaylist != null) {
        			// broadcast expanded

	        		final Intent loadedIntent = new Intent();
	        		final String category = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	        		loadedIntent.setAction(category);
	        		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		currentPlaylist = expandedPlaylist;
	        		loadedIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	        		broadcastManager.sendBroadcast(loadedIntent);
    		    }

    		    // do the save if we want it
        		if(doSave) {
        			// saveCurrent overwrites the EXPANDED status with SAVING and then SAVED or
        			// ERROR_SAVING.
        			saveCurrent(expandedPlaylist, filename);
        		}
        	}
        	else {
                // broadcast error
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, playlistId);
        	}
    	}
    	else if((getActionPrefix() + "action.SAVE").equals(action)) {
    		// set status
    		setStatus(PlaylistStatus.SAVING);
    		
    		// save the current playlist
    		final String filename =
    		intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME");
    		// A null currentPlaylist or filename ends in ERROR_SAVING plus an error broadcast.
    		saveCurrent(currentPlaylist, filename);
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a loader or
	 * expander that onHandleIntent is still running. The CANCEL intent is still passed to super
	 * and matches no branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
        	final String action = intent.getAction();
			
        	// cancel?
        	if((getActionPrefix() + "action.CANCEL").equals(action)) {
            	cancelled = true;
        		if(playlistLoader != null) {
        			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if(playlistExpander != null) {
        			playlistExpander.cancel();
        		}
            	stopSelf();
        	}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override    
    public void onDestroy() {
		// cancel running work; a running loader is left alone while saving
		if(status != PlaylistStatus.SAVING) {
    		if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
    }
	
	/*
	 * Workers
	 */
    private Playlist load(String filename, long maxAgeMill) {
    	// return value
    	Playlist playlist = null;
    	
        // set the loader
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null) {
        	return playlist;
        }
    	
        // load a playlist from local file
    	try {
    		// init timer
    		long nowMill = System.currentTimeMillis();
    		
    		// init buffered reader
    		playlistLoader.loadFile(this, filename);

    		// cancelled or failed before the create could complete, so there's nothing to do
    		if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
    			// Returns null with the status still LOADING.
    			return playlist;
    		}
    		
    		// get timer diffs
    		long fileAgeMill = nowMill - playlistLoader.lastModified;
    		
    		// too old?
    		if(maxAgeMill > 0 && (fileAgeMill < 0l || fileAgeMill > maxAgeMill)) {
    			// too old, status is STALE
    			setStatus(PlaylistStatus.STALE);
    			return null;
    		}
    		
    		// get the playlist
    		playlist = playlistLoader.toPlaylist(this);
    		
    		// status
    		setStatus(PlaylistStatus.FRESH);

			// register this playlist with the service
			AudioService.onPlaylistLoaded(playlist);
    	} catch (FileNotFoundException e) {
    		// not found, status is NOT_FOUND
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		// read failed, status is ERROR_LOADING
    		e.printStackTrace();
    		// FileNotFoundException is caught first because it is a subclass of IOException.
    		// Swapping the catch blocks would report NOT_FOUND as ERROR_LOADING.
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	
    	return playlist;
    }
    
    private void saveCurrent(Playlist playlist, String filename) {
    	// can't save null playlists or blank filenames, broadcast failed save
    	if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
			return;
    	}

    	// refresh status
    	setStatus(PlaylistStatus.SAVING);
		
    	// set the loader
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null) {
        	return;
        }
        	
        // save
        try {
            // A throw here falls through to the ERROR_SAVING broadcast below.
            playlistLoader.save(this, filename);

    		// success, status is SAVED
    		setStatus(PlaylistStatus.SAVED);

            // broadcast saved
    		final Intent savedIntent = new Intent();
    		final String category = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    		savedIntent.setAction(category);
    		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		savedIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", filename);
    		broadcastManager.sendBroadcast(savedIntent);
            // Skips the failure broadcast after a successful save.
            return;
        }
        catch(IOException e) {
            e.printStackTrace();
        }

        // broadcast failed save
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	// commit() writes synchronously, so a getStoredStatus call made after this returns sees
    	// the new value.
    	final SharedPreferences mgrSettings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    	if(mgrSettings != null) {
        	SharedPreferences.Editor editor = mgrSettings.edit();
        	if(editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
    	}
    }
    
    /**
     * FILENAME and PLAYLIST_ID are omitted when null. STATUS comes from the field, so callers set
     * it first.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		final String category = getActionPrefix() + "broadcast.ERROR";
		errorIntent.setAction(category);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			errorIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
    		errorIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
    }
}
