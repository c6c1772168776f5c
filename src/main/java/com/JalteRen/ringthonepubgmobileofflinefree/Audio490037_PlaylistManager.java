/*
 * Runs playlist loading, expansion from resource string arrays, and saving as queued work on the
 * IntentService worker thread, and reports each outcome through local broadcasts. onHandleIntent
 * picks a branch by intent action. The load and save branches go through loadPlaylist and
 * savePlaylist, which wrap Playlist.PlaylistLoader. The expand branch rebuilds the current
 * playlist with Playlist.PlaylistBuilder and may then call savePlaylist. Each step records a
 * PlaylistStatus through setStatus, which also persists it so the static getStatus helpers can
 * read it from any context. The static currentPlaylist links the actions: a successful load or
 * expand replaces it, and expand and save read it, so it must be set by a load or
 * setCurrentPlaylist before either does useful work.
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

public class Audio490037_PlaylistManager extends IntentService
{
	// Playlist broadcasts

	public static final String BROADCAST_PLAYLIST_SAVED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.ERROR";

	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
	 * nothing resets it, so once set it makes later loads and expands on this service instance
	 * report cancellation.
	 */
	private volatile boolean cancelRequested = false;

	// Loader and expander objects

	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Each operation replaces these, and onStartCommand and onDestroy read them on the main thread
	 * to cancel running work, so they are volatile.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// Local broadcast manager

	private LocalBroadcastManager localBroadcastManager;

	// Status

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a new service instance and outside callers using getCurrentPlaylist see the
	 * playlist from an earlier load or expand.
	 */
	private static Playlist currentPlaylist;

	// Actions

	public static final String ACTION_PREFIX = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.";
	public static final String ACTION_CANCEL = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.action.SAVE";

	// Extras

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Read as a long; 0 or a negative value turns off the age check in loadPlaylist, and a LOAD
	 * intent without this extra defaults to 86400000 ms, one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Preferences

	public static final String PREF_STATUS = "STATUS";

	////////////////////////////////////////
	// Static constructors
	////////////////////////////////////////

	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit intent, so it can only start this service class.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio490037_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	////////////////////////////////////////
	// Other methods
	////////////////////////////////////////

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Returns a playlist only when the loader neither cancelled nor failed and the file is young
	 * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * LOADING left unchanged when the loader ends cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Taken before reading, so a slow read does not add to the measured age.
				long currentTimeMillis = System.currentTimeMillis();

				playlistLoader.loadFile(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					// Example: a file modified 7200000 ms ago against a limit of 86400000 is
					// accepted; a lastModified in the future gives a negative age and is rejected
					// as STALE unless the limit is 0 or less.
					long ageMillis = (currentTimeMillis - playlistLoader.lastModified);

					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
					{
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass; a missing file becomes NOT_FOUND without a stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast carrying the filename; a successful write sets SAVED and broadcasts PLAYLIST_SAVED
	 * with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// SAVING must be set before the write so that onDestroy sees it and does not mark this
			// loader cancelled mid-save.
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					// Broadcast message

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					localBroadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The in-memory status feeds the EXTRA_STATUS of later broadcasts; commit writes
	 * synchronously, so getStatus from another component sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Persist status to shared preferences

		SharedPreferences prefs = getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio490037_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored value must be a PlaylistStatus
	 * constant name, as setStatus writes it with name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager", MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * These helpers read the persisted value, so they reflect the last setStatus call of any
	 * instance of this service, not a live check of running work.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return ((getStatus(context) == PlaylistStatus.EXPANDING) ? true : false);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ? true : false);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ? true : false);
	}

	////////////////////////////////////////
	// Inherited methods
	////////////////////////////////////////

	public Audio490037_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio490037_PlaylistManager");
	}

	/**
	 * The broadcast manager must exist before the first intent is handled, since every result path
	 * sends through it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get local broadcast manager

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running load is stopped by writing the cancelled state into the loader directly; a
		// save in progress is left to finish so the file write is not cut off.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Expansion is cancelled whether or not a save is under way.
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy; the CANCEL intent is still handed to super
		// and later reaches onHandleIntent, where no branch matches it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelRequested = true;

			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();

			// Asks the service to stop, which leads to onDestroy cancelling any loader or expander
			// still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, so the load, expand and save
	 * branches never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here; other senders that omit the extra get the
				// one-day limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading returns, so a cancel flag, a cancelled loader, or an
					// expander left cancelled by an earlier expand all report CANCELLED_LOADING
					// even when a playlist came back.
					if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// The status here is whatever loadPlaylist left (STALE, NOT_FOUND,
						// ERROR_LOADING or still LOADING), and it is sent in EXTRA_STATUS so
						// receivers can tell why nothing loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the shared current playlist; without one it ends with
				// ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
				Playlist playlist = Audio490037_PlaylistManager.currentPlaylist;

				if (playlist != null)
				{
					String playlistId = playlist.id;

					// Get parameters from intent extras

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the extra and a filename that is not empty; a null
					// filename still lets save be true, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked once before building; a cancel that arrives during the build is
					// caught by the expander's own cancelled state below.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

							if (playlistExpander != null)
							{
								// Define entries

								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources.getStringArray(trackTypesResId);

								// Copying these settings makes the expanded playlist keep the
								// current one's id, title, root path, media type, sort order and
								// options, with only the tracks added.
								playlistExpander.rootPath = playlist.rootPath;
								playlistExpander.mediaType = playlist.mediaType;
								playlistExpander.sortOrder = playlist.sortOrder;
								playlistExpander.options = playlist.options;

								playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypeNames).build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					else
						playlist = null;

					// A cancel during building wins over any result, and the error carries the id
					// taken before expansion.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// AudioService is told before currentPlaylist is replaced, and the save
						// runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
						// before any save result.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}

						// Save the newly expanded playlist if we're supposed to

						if (save)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// currentPlaylist may be null here, for example before any load, in which case
				// savePlaylist replaces this SAVING with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	////////////////////////////////////////
	// Broadcast utility methods
	////////////////////////////////////////

	private void broadcastError(String filename, String playlistId)
	{
		// Receivers read the reason from EXTRA_STATUS, which holds the status each caller set just
		// before calling; filename and playlist id are added only when non-null.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		// Include filename if given

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		// Include playlist ID if given

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(broadcast);
	}
}
