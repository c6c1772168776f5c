/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * straight from resource arrays or requested from Audio490038_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. Player state reaches the screen through
 * AudioServiceReceiver broadcasts and the once-a-second progressUpdater. A row's context menu can
 * set a track as ringtone, notification or alarm sound after a write-settings check and a storage
 * permission step, share it, show track info in a dialog, or manage its cached download through
 * AudioCacheService. onStart binds the player and registers the receivers, and onStop undoes both,
 * so callbacks only arrive between those two calls.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio playlist; it takes row clicks and row context menus from PlaylistAdapter
 * and button clicks from the music controls, all routed back into the methods below.
 */
public class Audio490038 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, 
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Starts at -1 and is filled once in onCreate from AppInfo.getAppId; it is later passed to
	 * AppInfo.getAppName when share text needs the app name as a fallback.
	 */
	int accentColor = -1;
	/**
	 * Which sound type is waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1
	 * for none; it is set and cleared together with pendingPermissionArg.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index that the pending sound request applies to, or -1; onActivityResult and
	 * onRequestPermissionsResult read it after the user returns from a permission screen.
	 */
	private int pendingPermissionArg = -1;

	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ReachabilityChecker appHelper = new AndromoActivity.ReachabilityChecker();

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

    private int toolbarColor;

	/**
	 * Set when playerConnection connects and cleared in onDestroy; most UI paths check it for null
	 * because the binding is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onStop's unbind; onServiceDisconnected also clears it.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService returns so that a second onStart before the connection arrives does
	 * not bind again; onStop clears it with serviceBound.
	 */
	private boolean serviceStarted = false;
	/**
	 * Asks the connection callback or refreshPlaylistView to start track 0; onCreate clears it.
	 */
	private boolean resumePending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once by whichever of onServiceConnected or refreshPlaylistView gets to it first.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    /**
     * Last text put in the title view, including the "no track" placeholder and error messages; it
     * is saved in the instance state and compared against the placeholder before overwriting.
     */
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item; true only for playlists the manager can
     * expand.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean refreshProgressShown;
    private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; saved across recreation so
     * the dialog contents can be rebuilt.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and restored by a
     * post in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); non-null means a fetch is
     * outstanding or must be restarted after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URL of the last stream whose metadata fetch failed; volatile because the fetch task's error
     * callback writes it and the UI thread reads it in isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the manager service rather than straight from resource
     * arrays; this decides loading, saving on stop and refresh on restart.
     */
    private boolean playlistExpandable;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set only by cacheConnection; the context menu's download, cancel and delete actions fall
     * back to starting AudioCacheService with an intent when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi ringtoneTask;

    private CacheSyncTask syncTask;

    private Toast toast = null;
    /**
     * Tint for active controls; applyTheme replaces this default from the theme or the toolbar
     * swatch.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators; applyTheme derives it from the theme text
     * colour and activeColor.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Which visibility the next blinker tick applies to the current time view; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity so that callbacks from background info tasks can post dialog work
     * back to the thread that created it.
     */
    private final Handler handler = new Handler();

    /**
     * On connect, takes the service from the binder, refreshes the player UI and reconciles the
     * activity's playlist with the one the service already holds before any pending auto-play
     * runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The service comes through the binder's serviceRef; the null checks that follow cover
			// a reference that yields no service.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

		    refreshPlayerUi();

			// Reconnecting while this playlist is paused starts the time display blinking again,
			// matching what the Paused broadcast does.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
                startBlink();
			}

			// An idle service (no playlist or an empty one) is given this playlist without
			// auto-play; if it already holds the same playlist, the activity switches to the
			// service's instance so both share current index and state; any other playlist in the
			// service is left alone.
			if (playlist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                if (playlist1 == null || playlist1.size() == 0) {
                    // Player isn't playing anything. Hand it this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playlist1)) {
					// Same playlist: use the service's copy.
					playlist = playlist1;
                    audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// The adapter is pointed at the service's instance too, so list row highlights
					// follow the service.
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null) adapter.setPlaylist(playlist1);
				}

                // An explicit track from the launching intent wins over a generic resume; both are
                // cleared once used so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
			}

            // Shuffle and repeat indicators are redrawn after the service is known, since
            // getShuffleMode and getRepeatMode can fall back to the service's modes.
            updateModeIndicators();
        }

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

    /**
     * On connect, the cache service first switches to the shared "audio_cache.dat" file and then
     * receives "Audio490038_cache.dat" through mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490038_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // The ringtone task depends on the cache service, so it is dropped when the service
            // goes away.
            ringtoneTask = null;
        }
    };

    /**
     * Each tick of the blinker shows or hides the current time view in turn; startBlink runs it
     * while paused and resetBlink stops it and leaves the time visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run()
		{
			// The current time view is looked up lazily by setCurrentTime, so ticks before that
			// lookup do nothing.
			if (currentTimeView == null) return;

			if (blinkVisible)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);

			blinkVisible = !blinkVisible;
		}
	});

    /**
     * Copies the service's position into the seek bar and time label, then reschedules itself 1000
     * ms later for as long as the service reports playing, so the loop stops by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops the loop once onStop has cleared seekBar or the service is gone.
            if (audioService == null || seekBar == null) return;

            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00"); // Invalid streams can report a time of -1
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

	/**
	 * Builds the controls and list, restores saved dialog and menu state, then either builds the
	 * playlist from resources or asks the playlist manager for it; playback itself waits for the
	 * service binding in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio490038_activity_title);

        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
        // it has in music_controls, which onToolbarSwatchReady later looks up as
        // R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View musicControls = stub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (musicControls == null) stub.setVisibility(View.GONE);
        }

        // Buttons are cached in fields only if not already set, and each listener is this
        // activity's onClick, which dispatches on the view id.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // The recycler is required: it is used without a null check here and in later adapter
        // refreshes.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1) accentColor = AppInfo.getAppId(this);

        boolean resumeTrackInfo = false;

		// Keys read here match those written in onSaveInstanceState; the misspelt-looking
		// "LastBad7Html" key must stay identical on both sides.
		if (savedInstanceState != null)
		{
            resumeTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = resumeTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still outstanding counts as restoring track info, which forces a
            // fresh playlist load below.
            if (pendingItem != null) resumeTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text immediately, before the service binding can refresh it.
            if (statusText != null) setTrackTitle(statusText);
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        // Only a fresh launch reads the auto-play extra, so recreation after rotation does not
        // restart a track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh activity never resumes by default; only autoPlayTrack can start playback
        // automatically.
        resumePending = false;

		// Unless the manager is already loading or expanding, an expandable playlist is requested
		// from it and any other playlist is built straight from the resource arrays.
		if (!Audio490038_PlaylistManager.isLoadingOrExpanding(this)) {

            // When the manager is idle, the playlist source is chosen from the resource arrays:
            // expandable lists are loaded through the manager service, others are built here
            // synchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio490038_track_types, R.array.Audio490038_track_files);

            if (playlistExpandable) {
                // 86400000 ms is 24 × 60 × 60 × 1000, so a stored playlist up to one day old is
                // accepted.
                long maxAgeMillis = 86400000; // 24 hours

                // Restoring track info: don't accept a cached copy of the playlist
                if (showingTrackInfo || resumeTrackInfo) {
                    maxAgeMillis = 0;
                }

                // Expandable playlists get a refresh menu item; loadPlaylist's result arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                refreshNeeded = true;
                loadPlaylist(maxAgeMillis);
            } else {
                // The same folder string appears in expandPlaylist and in the asset lookup of
                // onPrepareDialog; all three must agree for asset paths to resolve.
                String defaultId = "Audio490038/playlist_923303_417767_490038";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = defaultId;
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio490038_track_files,
                        R.array.Audio490038_track_titles, R.array.Audio490038_track_descriptions,
                        R.array.Audio490038_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences so the built playlist starts
                // in the user's last modes.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id used when the service or manager compares
                // playlists.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Attaches the adapter right away; with the service still unbound, the auto-play
                // part of refreshPlaylistView is skipped and left to onServiceConnected.
                refreshPlaylistView();
            }
		}
        else {

            // With the manager busy, the playlist arrives later by broadcast; expandability is
            // recomputed only on a fresh launch because recreation restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio490038_track_types, R.array.Audio490038_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If an expansion is already running, the refresh spinner is requested now (or
            // deferred until the menu exists).
            if (Audio490038_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The ad view is filled into contentAdLayout; onDelayedAdLoad repeats this call.
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyTheme to take colours from the toolbar theme because no swatch colour is
        // known yet.
        applyTheme(-1);
	}

	/**
	 * Binds the player service if neither bound nor already binding, and registers the three local
	 * receivers; each step is guarded so repeated onStart calls do not double-register.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
            // The START action and PLAYER_TYPE 0 are what the service receives when
            // BIND_AUTO_CREATE creates it.
            Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

		// Receivers are registered through LocalBroadcastManager, so only broadcasts sent inside
		// this process with these actions reach them.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

        // Ringtone results come from SetRingtoneService, started in startSetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
		
		// Results of loadPlaylist, savePlaylist and expandPlaylist all arrive through this
		// receiver.
		if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Shows the player state right away; if the service is not yet bound, the controls show
        // the stopped placeholders until onServiceConnected refreshes them.
        refreshPlayerUi();
	}
	
	@Override
	protected void onResume()
	{		
		super.onResume();
	}
	
	/**
	 * Saves list scroll and playback position whenever the screen loses focus, and clears the
	 * retention flag.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

        savePlaybackState();

		retainingInstance = false;
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Skipping the save while the manager is busy keeps this copy from overwriting the one it
		// is producing.
		if (playlistExpandable && !Audio490038_PlaylistManager.isSavingOrExpanding(this))
		    savePlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

		// Both flags are cleared together so the next onStart binds again.
		if (serviceBound) 
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        // Clearing these views makes the next refreshPlayerUi and setTrackTitle look them up again
        // in the current layout, and stops progressUpdater on its next run.
        titleView = null;
        seekBar = null;
        // Drops the spinner from the refresh item; refreshProgressShown is cleared too, so a
        // restart does not bring it back unless an expansion is still running.
        hideRefreshProgress();
	}
	
	/**
	 * Cancels any running track info fetch and forgets the pending item so no dialog is shown
	 * after destruction.
	 */
	@Override
	protected void onDestroy()
	{
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

		super.onDestroy();
	}
	
	/**
	 * Writes the track info dialog contents and menu flags under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);

        // Only an outstanding fetch is saved; its presence later forces a fresh playlist load and
        // reopens the progress dialog.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is only read while the dialog is showing, since trackInfoView can be
        // left over from an earlier dialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * On return to a stopped expandable playlist, the manager's status decides the refresh:
	 * EXPANDED reruns the expansion, SAVED reloads with a one-day limit, and any other status
	 * leaves the playlist alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

        if (playlistExpandable) {
            // Ad state is reset before the playlist refresh on restart.
            AdManager.reset();

            PlaylistStatus status = Audio490038_PlaylistManager.readStatus(this);

            // Refresh playlist to check for updates
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000l); // 24 hours
            }
        }
	}

	/**
	 * Supplies the layout that the base class inflates.
	 */
	@Override
    protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Asks the shared checker, with the "material" key, whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return appHelper.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Audio490038_activity_title);
    }
    
    @Override
	protected String getActivityTypeForAnalytics()
    {
    	return "Audio";
    }
    
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    /**
     * The music controls take the toolbar's primary colour when one exists, and the controls are
     * retinted from the light vibrant colour, which may itself be -1 and then means theme colours.
     */
    @Override
	protected void onToolbarSwatchReady(int primaryColor, int lightVibrantColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(lightVibrantColor);
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
    	// Parent class names come from a string array resource.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position, which onContextItemSelected decodes; invalid positions
     * get no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);
        // Only rows with a real item get a title header and the track info entry.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone radio, since a ringtone needs
        // telephony.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Inflates the options menu, pins the share item to the action bar or removes it, and keeps
     * the refresh item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is stored so showRefreshProgress can put a spinner on it; a spinner
        // requested before the menu existed is applied now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu together with a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        // Update shuffle state
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                shuffleMenuItem = subMenu.findItem(id);
                if (shuffleMenuItem != null) shuffleMenuItem.setChecked(true);
            }
        }

        // Update repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // OFF and any other value leave the "off" entry checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                repeatMenuItem = subMenu.findItem(id);
                if (repeatMenuItem != null) repeatMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles action bar items; unhandled items go to the base class, while context menu items are
     * handled in onContextItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		int itemId = item.getItemId();
		boolean handled = false;
		
		switch (itemId) // Note this covers the ActionBar items. Context menu click in onContextItemSelected(item)
        {
            case R.id.stop:
                // Stop is sent as an intent to the running service rather than a direct call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service's current title, skipping the "no track"
                // placeholder, and appends the URI for streams; without a service track it uses
                // the playlist's current item; if both give nothing, the app name fills the
                // listening-to text.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String title = AppInfo.getAppName(this, accentColor);
                    shareText = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
                break;
            // Repeat entries act only when a playlist exists; each stores the mode and updates the
            // indicator through setRepeatMode.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The scroll and playback state are saved before the manager rebuilds the playlist, so
            // refreshPlaylistView can restore the scroll once the new list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
        }
		
		if (!handled)
		{
			if (super.onOptionsItemSelected(item)) return true;
			else return false;
		}
		else return true;
    }

	/**
	 * Decodes a row's context menu choice: the item id is the track index and the group id picks
	 * the action; a menu item id of -1 goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
    {
        int menuItemId = item.getItemId();

        if (menuItemId == -1) { // Quit this method immediately
            return super.onContextItemSelected(item);
        }

        int audioItemIndex = menuItemId;

        // Handle context menu selections
        switch (item.getGroupId())
        {
            // Sound entries (groups 1 to 3) either proceed to the storage permission step or first
            // ask for write-settings access; both paths count as handled.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, audioItemIndex);
                    else
                        requestWriteSettingsPermission(1, audioItemIndex);

                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, audioItemIndex);
                    else
                        requestWriteSettingsPermission(2, audioItemIndex);

                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, audioItemIndex);
                    else
                        requestWriteSettingsPermission(3, audioItemIndex);

                    return true;
                }
                break;
            // Share builds the text from the chosen row rather than the current track, with the
            // app name as fallback for empty text.
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);

                            if (shareText.length() == 0) {
                                String title = AppInfo.getAppName(this, accentColor);
                                shareText = getString(R.string.listening_to, title);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Track info only records the item and opens the progress dialog; onPrepareDialog for
            // dialog 3 starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3); // "Getting track info"
                    }
                }
                break;
            // Download-and-play: a PendingIntent that tells AudioService to play this index,
            // carrying the playlist id, manager prefix, title and a second PendingIntent that
            // reloads the saved playlist file, is handed to the cache service to fire after the
            // download.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Set up callback intent for when the item is downloaded
                        int requestCode = IdGenerator.next();
                        Playlist queryPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", audioItemIndex);
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                        if (queryPlaylist != null) {
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_ID",
                                    queryPlaylist.id);
                        }
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio490038_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TITLE", title);
                        Intent localLoadIntent =
                                Audio490038_PlaylistManager.createLoadIntent(this, "Audio490038_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                localLoadIntent, 0);
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", true);
                                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);

                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
            }
                break;
            // Queues a download without auto-play, again through the bound service or a DOWNLOAD
            // intent; live streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadIfNeeded(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection falls through
            // unhandled.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(audioItemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both play groups start the chosen row through playTrackAt.
            case 14:
            case 15: // Play track
                playTrackAt(audioItemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause applies only when the row is the current track of the playlist the service
            // holds; the service is told to pause through an intent.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isTheCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(audioItemIndex);

                    if (isTheCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Stop follows the same current-track rule as pause.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isTheCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(audioItemIndex);

                    if (isTheCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Restart rewinds the service to 0 if the row is current and resets the stored
            // progress for the row's URL in the cache service; the list is redrawn so progress
            // indicators update.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isTheCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(audioItemIndex);

                    boolean restartAudioService = false;
                    if (isTheCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(audioItemIndex), 0);
                        }
                        restartAudioService = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(audioItemIndex), 0);
                        restartAudioService = true;
                    }

                    if (restartAudioService) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file through the bound cache service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioItemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
		
		return true;
	}
	
	@Override
    public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Reloads the ad into the same layout after the base class handles the delayed load.
     */
    @Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * Shuffle and repeat modes live in their own named preferences file, separate from the
     * activity preferences used by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode by enum name, defaulting to SEQUENTIAL; the playlist, then the
     * service, are consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from the
                // activity's; when both fields hold the same object, isSameOrder is true, so the
                // shared list is shuffled once, not twice.
                if (playlist != null ? !audioServicePlaylist.isSameOrder(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before getShuffleMode is
                // next read.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL shows the plain icon in the inactive colour, SHUFFLE keeps the icon with the
     * active colour, and any other value is drawn inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) return;

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reads the stored repeat mode by enum name, defaulting to OFF, with the same fallbacks and
     * valueOf behaviour as getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, redraws the indicator
     * and stores the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain icon inactive, ONE_TRACK the single-repeat icon active, ALL_TRACKS the
     * plain icon active; the last setColorFilter sets the tint for the first three cases.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton == null) return;

        int color;
        switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this activity's
     * by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M the answer is true; from M on, Settings.System.canWrite reports whether the
     * user granted write-settings access.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // You can't write to Settings until this permission is granted.
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * OK and Cancel share one listener that switches on the button id; dismissing the dialog calls
     * the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending sound request, then on OK opens the system write-settings screen for this
     * package with request code 50; onActivityResult continues from there, and Cancel or dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = itemId;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.JalteRen.ringthonepubgmobileofflinefree"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * Request code 50 is the write-settings screen; if access is now granted, the stored request
     * moves on to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1)
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionArg);
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // requestCode: 1 ringtone, 2 notification, 3 alarm
    // itemId: context menu item
    private void setSoundWithPermission(int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = itemId;

        int permissionCheck;
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains it first and OK
            // issues the actual permission request with the stored type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int button)
                            {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio490038.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending request is consumed once the service has been started.
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm; the track index comes from
     * pendingPermissionArg because the callback carries only the code; the pending state is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1: // WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Returns true for a non-null URL that differs from the last one whose metadata fetch failed;
     * null returns false, and a URL equal to lastBadHtml returns false so the fetch is skipped.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNewBadHtml = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNewBadHtml = true;
            }
        }
        return isNewBadHtml;
    }

    /**
     * Fills the track info fields for a stream: with real metadata the title gets two line
     * separators and the stream description appended, and the status block lists online state,
     * listeners, peak, maximum and bitrate on separate lines; without metadata only title and
     * description remain.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String result;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String fillerLine = System.getProperty("line.separator");
            trackInfoTitle = audioItem.title;
            if (metadata.getDescription().length() > 0) {
                // Add the song title from the stream to the track title
                trackInfoTitle = audioItem.title + fillerLine + fillerLine
                        + metadata.getDescription();
            }

            int id = R.string.metadata_status_offline;
            // Any nonzero online value counts as online.
            if (metadata.online != 0)
                id = R.string.metadata_status_online;
            String onlineOfflineStatus = getString(id);
            result = onlineOfflineStatus + fillerLine
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + fillerLine
                    + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                    + fillerLine
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + fillerLine
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            result = "";
        }

        trackInfoShoutcast = result;
        // Stream info carries no artist, album or year, so these are cleared and their dialog
        // sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler because the call
     * can come from a task callback; the progress dialog is removed before the info dialog is
     * shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // Track info
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 is the track info alert built around a freshly inflated trackInfoView; dialog 3 is
     * the indeterminate progress dialog whose cancellation stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                // Both OK and cancel clear the flag so the dialog is not rebuilt
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only an outstanding task is cancelled; the dialog is then removed so the
                        // next request creates a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackInfoDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, copies the stored fields into the view and hides each section whose text is
     * empty; for dialog 3, starts the fetch for pendingItem or removes the dialog when there is
     * nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // A null or empty title shows the "no title" string instead.
                    if (title == null || title.length() <= 0)
                        title = getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams fetch stream metadata, unless their URL failed last time, in
                    // which case the dialog is shown with empty metadata immediately.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.TrackListener() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Records the failed URL so the next request for the same
                                    // stream skips the network fetch.
                                    lastBadHtml = url;
                                }
                            });
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // The same callback serves asset and web lookups; a null info leaves
                        // artist, album and year empty.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2); // Track info
                            }
                        };
                        // Asset tracks are read through a file descriptor from the app's assets,
                        // inside the playlist folder when one is set; an IOException falls back to
                        // the info dialog with empty metadata.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                // Asset path inside the playlist folder
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio490038/playlist_923303_417767_490038";
                                if (folder != null && !"".equals(folder))
                                    assetName = folder + "/" + assetName;
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // Show a dialog box on error
                                if (handler != null)
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public final void run() {
                                                         showTrackInfo(item, StreamMetadata.empty());
                                                     }
                                                 }
                                    );
                            }
                        }
                        else {
                            // Non-asset tracks are looked up by URI with the web info task.
                            HtmlInfoTask task = new HtmlInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else {
                    // With no pending item the progress dialog is removed in a post, after this
                    // preparation completes.
                    if (handler != null)
                        handler.post(new Runnable() {
                                         @Override
                                         public final void run() {
                                             removeDialog(3);
                                         }
                                     }
                        );
                }
                break;
            default: break;
        }
    }

    /**
     * Re-finds the seek bar and, if the service is playing this playlist, copies duration,
     * position, title and play state into the controls and starts progressUpdater; otherwise
     * resets everything to placeholders and redraws the list.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) { // Player is ready to play
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the current one only when no title view is cached
                    // yet, no text is set, or the text is the "no track" placeholder, so error
                    // messages and stream text survive a refresh.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getTrackTitle();
                        setTrackTitle(trackTitle);
                    }

                    int currentPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00, as in progressUpdater.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00"); // Invalid streams can report a time of -1
                    }

                    int totalTime = audioService.getDuration();
                    String totalTimeString = "0:00";
                    // A duration of -1 likewise shows as 0:00.
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(totalTimeString);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this listener and
                        // must not seek.
                        if (fromUser) {
                            if (audioService != null) {
                                // The label follows the drag even when another playlist is
                                // playing, but the service only seeks for this playlist.
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                // Show the pause button while this playlist is playing
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title is saved with the instance
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Builds share text: the title, or the URI when the title is null or empty; a titled item gets
     * its non-empty artist, album and year in parentheses separated by commas, and streams get
     * their URI appended. For example title "Song", artist "A", album "B" gives "Song (A, B)"
     * inside the listening-to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            nowPlayingText = item.title;

            if (nowPlayingText == null) { // Track has no name
                nowPlayingText = item.uri;
                if (nowPlayingText == null || nowPlayingText.length() <= 0)
                    nowPlayingText = "";
            }
            else if (nowPlayingText.length() <= 0) { // Track has no name
                nowPlayingText = item.uri;
                if (nowPlayingText == null || nowPlayingText.length() <= 0)
                    nowPlayingText = "";
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean noTrackArtist = true;
                boolean noTrackAlbum = true;
                boolean noYear = true;
                if (artist != null && artist.length() > 0) noTrackArtist = false;
                if (album != null && album.length() > 0) noTrackAlbum = false;
                if (year != null && year.length() > 0) noYear = false;
                if (!noTrackArtist || !noTrackAlbum || !noYear) {
                    nowPlayingText += " (";
                    if (!noTrackArtist) {
                        nowPlayingText += artist;
                        if (!noTrackAlbum) {
                            nowPlayingText += ", " + album;
                            if (!noYear) {
                                nowPlayingText += ", " + year;
                            }
                        }
                        else if (!noYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (!noTrackAlbum) {
                        nowPlayingText += album;
                        if (!noYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (!noYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                if (item.isStream()) {
                    // Append the link after the title
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText +=  item.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Checks that external storage is mounted, that the index is valid, that the item is not a
     * live stream and, for ringtones, that the device has telephony, then starts
     * SetRingtoneService with the item, playlist folder and RingtoneManager type; each failed
     * check shows a toast instead.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_ITEM", item);
                        String folder = playlist.folder;
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws, and callers pass only the
     * three types it accepts.
     */
    private String getTypeLabel(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    /**
     * A missing TelephonyManager is treated as a phone being present; otherwise a phone type of
     * NONE means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return true;
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the cache service is bound and the file it maps the stored path to exists on
     * disk.
     */
    private boolean isCachedFileAvailable(String localPath) {
        return cacheService != null && localPath != null && localPath.length() > 0
                && new File(cacheService.getFilePath(localPath)).exists();
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service is playing
     * this activity's playlist; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must carry a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                String statusString = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATE");
                intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(statusString)) {
                    // Preparing shows the new title and the pause button and rewinds the displayed
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the position and buttons and blanks a real title, leaving the
                    // "no track" placeholder untouched.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Paused keeps the position but starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    // Playing refreshes the whole player UI, which also restarts progressUpdater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so row state indicators match the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the placeholder; while the service is stopped and a
                // real title is shown, incoming text blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean wasPlayingBeforePause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (wasPlayingBeforePause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (wasPlayingBeforePause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the blinker when one exists; resetBlink stops it.
     */
    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    // Stop blinking and leave the current time visible
    private void resetBlink() {
        if (blinker == null || currentTimeView == null) return;

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * One Toast is reused, so quick successive messages replace the shown text rather than
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1, the active colour is taken from the toolbar theme, and left as it was if the theme
     * has none; any other value is used directly; the inactive colour starts equal to it and is
     * then derived from the theme text colour. Controls and time labels get the active tint,
     * shuffle and repeat the inactive one.
     */
    private void applyTheme(int swatchLightVibrantColor) {

        if (swatchLightVibrantColor == -1) {
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                int textColor = ThemeUtils.getThemeStyle(this, attrId);
                swatchLightVibrantColor = ThemeUtils.getPrimaryColor(textColor);
                activeColor = swatchLightVibrantColor;
            }
        }
        else {
            activeColor = swatchLightVibrantColor;
        }

        inactiveColor = activeColor;
        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            int textColor = ThemeUtils.getThemeStyle(this, attrId);
            inactiveColor = ThemeUtils.getInactiveColor(textColor, activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Dispatches control buttons: play hands this playlist to the service and plays its current
     * index; prev and next go to the service only while it plays this playlist and otherwise just
     * move the list selection; shuffle toggles; repeat cycles OFF to ONE_TRACK to ALL_TRACKS to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        Intent intent;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always resets the service to this playlist, replacing whatever it held.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Without playback the selection moves inside the playlist and the list is
                        // redrawn.
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns "audio_event", the lowercased "Audio" with a suffix.
     */
    private static String getAnalyticsEvent()
    {
        String nickname = "Audio".toLowerCase();
        return nickname + "_event";
    }

    /**
     * Marks the index current, then, if the adapter has an item there and a service exists, hands
     * the playlist to the service and sends a play intent for that index; an unbound service is
     * bound with the same intent and the UI refresh is left to onServiceConnected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView lets refreshPlayerUi put the new track's title in place of the
            // old one.
            titleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * Stores the first fully visible row (0 while the list is still empty of laid-out rows) and,
     * with a playlist, its playback state and current index in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0; // if the list has not finished initializing

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", listIndex);

            if (playlist != null) {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            editor.commit();
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, scrolls to the saved row,
     * and then, if the service is stopped or paused on another playlist, starts the auto-play
     * track or track 0 for a pending resume.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio490038));
        }
        else {
            // Reuse the existing adapter
            PlaylistAdapter listAdapter =
                    (PlaylistAdapter)playlistView.getAdapter();
            if (listAdapter != null) listAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a playlist or a bound service, auto-play waits for onServiceConnected.
        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0) {
            boolean isSameListForTrackIndex = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    audioService.isPaused() && !isSameListForTrackIndex) {
                playTrackAt(autoPlayTrack);
            }

            // The auto-play index is consumed even when the service was busy, so it never plays
            // later by surprise.
            autoPlayTrack = -1;
        }
        else if (resumePending) {
            boolean isSameListForTrackIndex = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    audioService.isPaused() && !isSameListForTrackIndex) {
                playTrackAt(0);
            }
        }
        else {
            return;
        }

        resumePending = false;
    }

    /**
     * Asks the manager to load the playlist file, accepting a stored copy no older than
     * maxAgeMillis; 0 rejects any stored copy.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.action.LOAD",
                null, this, Audio490038_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490038_playlist.json");
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.action.SAVE",
                null, this, Audio490038_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490038_playlist.json");
        // The manager service saves the playlist handed to it here
        Audio490038_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays, starting from an empty
     * template with the stored modes and class-name id, saving the result afterwards; progress
     * stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio490038_PlaylistManager.class);

        String defaultId = "Audio490038/playlist_923303_417767_490038";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = defaultId;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio490038_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio490038_track_files);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio490038_track_titles);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio490038_track_descriptions);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio490038_track_types);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490038_playlist.json");
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Prepares a new playlist before it replaces the service's one: if the service holds a version
     * of the same playlist, the new one gets the service's current track (found by index, then
     * item, then URI) and playback state; unrelated playlists in the service are left untouched.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) return;

        Playlist otherPlaylist = audioService.getPlaylist();
        if (otherPlaylist != null) {
            Playlist.prepare();
            if (!otherPlaylist.matches(playlist)) {
                if (!otherPlaylist.isSameAs(newPlaylist)) {
                    // Unrelated playlists
                    return;
                }

                int trackIndex = otherPlaylist.getCurrentIndex();
                // The service's index is kept only if the new playlist has the same item at it;
                // otherwise the current item is searched for, because ids can change between
                // versions.
                if (trackIndex == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        // IDs may not match, so fall back to the url
                        trackIndex = newPlaylist.indexOf(audioItem);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(trackIndex))
                    // Set the new playlist at this item
                    newPlaylist.setCurrentIndex(trackIndex);
            }
            // The playback state is copied so the list rows keep showing a playing or paused
            // track.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the activity's one with the
     * stored modes, is merged into the service, redrawn and, when loaded, saved back; a missing
     * playlist triggers an expansion; an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist: an idle service or one holding this playlist can take
                // the new one without interrupting playback.
                boolean updatePlaylistWithoutPausing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio490038_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded copy is written back so the stored file carries the current
                    // modes.
                    savePlaylist();

                    if (updatePlaylistWithoutPausing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After loading, the controls are refreshed and a paused track resumes
                    // blinking, as on service connect.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from resources.
                expandPlaylist();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylistWithoutPausing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio490038_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (updatePlaylistWithoutPausing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden after an expansion even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490038.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name; only expansion errors change
                    // the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Shows progress on the refresh item, or remembers to do so once the item exists
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            // Clearing the flag marks the deferred request as done; onCreateOptionsMenu checks it
            // when the menu is rebuilt.
            refreshProgressShown = false;
        }
        else refreshProgressShown = true;
    }

    /**
     * Removes the spinner if the item exists and clears any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshProgressShown = false;
    }

    /**
     * Reconciles the cache service's records with the files on disk and, when the player is bound,
     * with playback, for every item of the playlist; it returns whether any record changed so
     * onPostExecute can redraw the list; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio490038 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean serviceIsEnabled = CachePrefs.isCacheEnabled();
                boolean autoQueueEnabled = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on every item so a cancelled task stops early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String trackUrl = audioItem.uri;

                        // currentItem is AudioItem.empty() when the service plays another
                        // playlist, so isCurrentTrack is meant to be false then.
                        boolean isCurrentTrack = audioItem.matches(currentItem);

                        if (activity.cacheService.isDownloaded(trackUrl)) {
                            // isDownloaded() is checked first, so the cache item is expected to be
                            // non-null here.
                            CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                            // A record marked cached loses the mark when the cache is disabled or
                            // its file is gone; a DOWNLOADED record gets the mark when the file
                            // exists and is reset to NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(serviceIsEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                    activity.cacheService.setCached(trackUrl, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (serviceIsEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.cacheService.setCached(trackUrl, true);
                                } else {
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // With auto-download on, queued items that can be downloaded are
                            // passed to downloadIfNeeded; otherwise a PLAYING or STREAMING status
                            // on anything but the current track is set to STOPPED.
                            if (autoQueueEnabled && cacheStatus == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadIfNeeded(audioItem.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                    cacheStatus == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentTrack)) {
                                // Only the current track can be playing or streaming
                                activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current track's record follows the player: playing a stream gives
                        // STREAMING, playing otherwise gives PLAYING, paused gives PAUSED, and any
                        // other state leaves the record as it is.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            CacheItem.CacheState newCacheStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newCacheStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    newCacheStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newCacheStatus = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.cacheService.setStatus(trackUrl, newCacheStatus);
                            updated = true;
                        }
                    }
                } else {
                    // Without a bound player only the cached mark and the DOWNLOADED status are
                    // reconciled, with the same rules as above; records already consistent are
                    // skipped without counting as updates.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String trackUrl = audioItem.uri;

                        if (activity.cacheService.isDownloaded(trackUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                            if (cacheItem.cached) {
                                if (serviceIsEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.cacheService.setCached(trackUrl, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (serviceIsEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.cacheService.setCached(trackUrl, true);
                                }
                                else {
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a task that was not cancelled and changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;

            if (isCancelled()) return;

            if (!updated) return;

            if (activity.playlistView != null) {
                RecyclerView.Adapter listAdapter = activity.playlistView.getAdapter();
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
            }
        }
    }
}
