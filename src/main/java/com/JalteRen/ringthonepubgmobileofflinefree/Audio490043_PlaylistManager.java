/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and cancels them from the main thread. Each request updates a status that setStatus mirrors into
 * shared preferences, so the static getStatus helpers can read it from any component. Each outcome
 * is then reported as a local broadcast. Loading reads a file and, if it is fresh enough, stores
 * the result in the static currentPlaylist. Expanding rebuilds that playlist with tracks from four
 * string-array resources and can then save it, and saving writes currentPlaylist to a file. CANCEL
 * is acted on in onStartCommand, which flags the loader and builder so the handler reports
 * cancellation.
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
 * An {@link IntentService} subclass for managing audio playlists as background tasks.
 * <p/>
 * Loads, expands and saves playlists in a background thread.
 */
public class Audio490043_PlaylistManager extends IntentService {

  /**
   * IntentService needs a name for its worker thread; this passes the class name.
   */
  public Audio490043_PlaylistManager() {
    super("Audio490043_PlaylistManager");
  }

  /**
   * Shared prefix of the four action strings; it ends with a dot so each action reads as prefix
   * plus "action.X".
   */
  public static String getActionPrefix() {
    return "com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.";
  }

  // Loading
  public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  public static final String EXTRA_FILENAME = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME";
  /**
   * Milliseconds a loaded file may age; zero or less turns the check off, and an intent without
   * this extra is treated as 24 hours (86,400,000 ms) in onHandleIntent.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // Expanding
  public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  /**
   * Saving happens only when this is true and the filename extra is not the empty string.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * This and the next three hold resource ids of string arrays read as track URLs, titles,
   * descriptions and types; EXPAND needs all four, since an absent extra yields id 0.
   */
  public static final String EXTRA_FILES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Saving (the current playlist)
  public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

  // Cancelling the currently running action
  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  /**
   * Last status set by this instance; volatile because it is written on the worker thread and read
   * by onDestroy on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the current load or save so onStartCommand and onDestroy can cancel it
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Builder of the current expansion, kept for the same cancellation paths as the loader.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set to true only by a CANCEL intent in onStartCommand; no shown code clears it, so later LOAD
   * and EXPAND requests handled by this instance report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Static so the playlist outlives the service instance; LOAD and EXPAND replace it, EXPAND and
   * SAVE read it.
   */
  private static Playlist currentPlaylist;

  // Preference and broadcast keys

  static final String PLAYLIST_SHARED_PREFS = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager";
  /**
   * Key inside PLAYLIST_SHARED_PREFS that stores the status enum name.
   */
  static final String PLAYLIST_STATUS = "STATUS";
  /**
   * Sent after a successful load with EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
   */
  static final String PLAYLIST_LOADED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String PLAYLIST_SAVED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String PLAYLIST_EXPANDED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /**
   * Sent when a load returns no playlist without being cancelled; EXTRA_STATUS tells why: STALE,
   * NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported failure without throwing.
   */
  static final String PLAYLIST_NOT_LOADED = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Error broadcast whose EXTRA_STATUS holds the failing status; it carries a filename or playlist
   * id only when one is known.
   */
  static final String ERROR_BROADCAST = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.ERROR";

  static final String EXTRA_PLAYLIST_ID = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS";

  /**
   * Creates an intent to load a playlist.
   * 
   * @param context the current Context
   * @return an Intent for the IntentService
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    // Explicit intent naming this service, so startService queues it for onHandleIntent.
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio490043_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the freshness check, so a load started from here accepts a file of
    // any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the file loads without cancellation or failure and passes the
   * age check. Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or
   * left at LOADING when the loader reports failure or cancellation.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistLoader != null) {
      try {
        // Time is taken before reading, so age is measured from the start of the load: with a
        // 24-hour limit, a file modified 2 hours earlier has age 7,200,000 ms and is FRESH, one
        // modified 30 hours earlier is STALE.
        final long now = System.currentTimeMillis();
        playlistLoader.loadFile(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
          // A lastModified in the future gives a negative age, which fails the check below
          // whenever a limit is set.
          long age = now - playlistLoader.lastModified;
          // If a max age is set, skip the file if its age is negative or too old.
          if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
            // Either there is no age limit, or the file age maximum hasn't been exceeded.
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist in currentPlaylist
            // and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            // Playlist file is too old to be considered 'fresh'.
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // A missing file gets its own status, distinct from other read errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Get the status of PlaylistManager.
   *
   * @param context Context for settings.
   * @return playlist status enum.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    // Static and preference-based, so any component can read the status without a service
    // instance; it is UNKNOWN until setStatus has written once.
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_SHARED_PREFS, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
      final String status = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored string is not the name of an enum
      // constant.
      playlistStatus = PlaylistStatus.valueOf(status);
    }
    return playlistStatus;
  }

  /**
   * Check status of playlist expansion.
   *
   * @param context Context for settings.
   * @return true if playlist is expanding; otherwise false.
   */
  static boolean isExpanding(final ContextWrapper context) {
    // Reads the persisted status, not the live field of a running instance.
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Check status of playlist save/load.
   *
   * @param context Context for PlaylistManager.
   * @return true if playlist is loading or expanding; otherwise false.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Check status of playlist save.
   *
   * @param context Context for settings.
   * @return true if playlist is saving or expanding; otherwise false.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Replaces the current playlist.
   *
   * @param newPlaylist New playlist to use
   */
  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
   * error broadcast with the filename. Success ends in SAVED and a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the playlistLoader field, so a CANCEL arriving now targets the saving loader;
      // onDestroy leaves it alone because status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
        // Return skips the error path below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates both the in-memory field and the persisted copy; commit writes synchronously, so
   * getStatus sees the new value before any broadcast that follows.
   */
  private void setStatus(final PlaylistStatus playlistStatus) {
    status = playlistStatus;
    final SharedPreferences prefs = getSharedPreferences(PLAYLIST_SHARED_PREFS, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor prefEditor = prefs.edit();
      if (prefEditor != null) {
        prefEditor.putString(PLAYLIST_STATUS, playlistStatus.name());
        prefEditor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Status is read from the field, so callers set it before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts stay within this app's process; the manager is created here because the handler
    // paths send through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is skipped here, letting the write run on; a pending or running load is
    // marked CANCELLED directly.
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 24-hour default applies only when the extra is absent; createLoadIntent always sets
        // 0.
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        playlist = loadPlaylist(filename, maxAgeMilliSecs);
        // Cancellation wins over any result: even a loaded playlist is dropped and reported as
        // CANCELLED_LOADING.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Not cancelled and no playlist, so the status set in loadPlaylist tells listeners why.
        if (playlist == null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        if (playlist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        // Expansion works on the playlist left by an earlier load or expansion; with none, it ends
        // in ERROR_EXPANDING below.
        final Playlist playlist = Audio490043_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          playlistId = playlist.id;
          Playlist expandedPlaylist = null;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving even if saving was requested; a null filename passes
          // this test and is rejected in savePlaylist.
          boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A CANCEL received before this intent was handled skips building, so expandedPlaylist
          // stays null.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if (playlist != null) {
            Resources res = getResources();
            if (res == null) {
              expandedPlaylist = null;
            } else {
              // The new builder keeps the current playlist's id and title, and the next lines copy
              // its other settings so only the track list changes.
              playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (playlistExpander != null) {
                final String[] urls = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] types = res.getStringArray(trackTypesResId);
                final Playlist.PlaylistBuilder builder = playlistExpander;
                builder.rootPath = playlist.rootPath;
                builder.mediaType = playlist.mediaType;
                builder.options = playlist.options;
                builder.sortOrder = playlist.sortOrder;
                expandedPlaylist = builder.addTracks(urls, titles, descriptions, types).build();
              } else {
                expandedPlaylist = null;
              }
            }
          }
          // Checked after building, so a CANCEL that arrives during the build discards the result.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService hears of the expansion before currentPlaylist is replaced and
            // PLAYLIST_EXPANDED is sent.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (save) {
              // Saves under the intent's filename; any save failure is reported separately by
              // savePlaylist, after EXPANDED has already been broadcast.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist the id is null, so broadcastError omits it.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Set early so getStatus shows SAVING while currentPlaylist is read; savePlaylist sets it
        // again if it proceeds.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = Audio490043_PlaylistManager.getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so CANCEL reaches a load or expansion
    // that is still running instead of waiting behind it.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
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
    // super still queues CANCEL, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

}
