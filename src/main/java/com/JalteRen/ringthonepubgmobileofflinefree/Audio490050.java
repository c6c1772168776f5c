/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * passes play, pause, seek, shuffle and repeat requests to a bound AudioService, mostly by
 * starting it with action intents. Playback changes come back as local broadcasts to
 * AudioServiceReceiver, which updates the seek bar, times, title and play/pause buttons.
 * PlaylistManagerReceiver swaps in playlists that Audio490050_PlaylistManager loads or expands in
 * the background. Shuffle and repeat modes live in a named preferences file and are copied onto
 * both the activity's and the service's playlist. Context-menu entries set a track as a system
 * sound through SetRingtoneService after a settings-write check and a storage permission request,
 * or share, inspect and download tracks; receivers and the service binding are set up in onStart
 * and released in onStop.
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
 * Serves as the adapter's item-click and context-menu listener as well as the controls' click
 * listener. PlaylistAdapter calls onItemClick and onCreateItemContextMenu with a row position, and
 * the play, pause, previous, next, shuffle and repeat buttons all route through onClick by view
 * id.
 */
@SuppressWarnings("ConstantConditions")
public class Audio490050 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so one checker is shared by all instances of this screen; isParentReachable passes
     * it the key "material".
     */
    private static AndromoActivity.ReachabilityChecker themeHelper = new AndromoActivity.ReachabilityChecker();

    /**
     * Holds -1 until onCreate fills it from AppInfo.getAppId; the share paths pass it to
     * AppInfo.getAppName when they need fallback text.
     */
    int brandId = -1;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * needRefresh decides whether the refresh menu item survives onCreateOptionsMenu.
     * progressPending records a refresh animation asked for before that item existed.
     * playlistExpandable says the track list comes from the playlist manager rather than straight
     * from resource arrays. All three are saved in onSaveInstanceState and restored in onCreate.
     */
    private boolean needRefresh, progressPending, playlistExpandable;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed; startRefreshAnimation checks it to decide whether to animate now or defer.
     */
    private MenuItem refreshItem;

    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
     * is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * resumePending asks refreshList or onServiceConnected to start track 0 once both a playlist
     * and a service exist; retainingInstance is set when the non-configuration instance is
     * retained and cleared in onPause.
     */
    private boolean resumePending, retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. A value of -1 means there is
     * nothing to auto-play, and the field is set back to -1 after each use.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * Starts as STREAM and is replaced in onStart by PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The stored "REPEAT_MODE" name wins, defaulting to OFF when absent; a stored name that is not
     * a RepeatMode constant makes valueOf throw IllegalArgumentException. Only when the
     * preferences object is null does the method fall back to the activity's playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Pushes the mode to the service and the activity playlist first, then retints the indicator,
     * then persists it with commit, which writes to disk before returning. A null or empty message
     * shows no toast, which is how the options-menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the drawable and tint for each mode: OFF shows the plain repeat icon in inactiveColor,
     * ALL_TRACKS the plain icon in accentColor, and ONE_TRACK the repeat-one icon in accentColor.
     * The setColorFilter after the switch applies the chosen tint with SRC_IN, which recolours the
     * icon's opaque pixels.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.indicator_repeat);
        if (repeatView != null) {
            int newColor = inactiveColor;
            switch (mode) {
                case OFF: {
                    repeatView.setImageDrawable(getResources().getDrawable(
                            com.JalteRen.ringthonepubgmobileofflinefree.R.drawable.ic_repeat_black_24dp));
                    newColor = inactiveColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(
                            com.JalteRen.ringthonepubgmobileofflinefree.R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, com.JalteRen.ringthonepubgmobileofflinefree.R.attr.colorPrimary));
                    newColor = accentColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(
                            com.JalteRen.ringthonepubgmobileofflinefree.R.drawable.ic_repeat_one_black_24dp));
                    newColor = accentColor;
                    break;
                }
                // Any other mode sets its own inactive tint and returns, skipping the shared tint
                // step below.
                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(
                            com.JalteRen.ringthonepubgmobileofflinefree.R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatView.setColorFilter(newColor,android.graphics.PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Holds -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation = -1;

    /**
     * Uses the same lookup order as getRepeatMode, with the "PLAYLIST_MODE" key and SEQUENTIAL as
     * the default; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode
                    .valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both playlists the screen may hold. The activity playlist is reshuffled
     * on every switch to SHUFFLE. The service's playlist is reshuffled only when isSameOrder says
     * it differs from the activity's, or when the activity has no playlist, so a service list
     * already in the activity's order is not shuffled a second time. The mode is then persisted
     * with commit and announced only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle =
                        playlist != null ? !svcPlaylist.isSameOrder(playlist) : true;
                if (needShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it accentColor; SEQUENTIAL and any
     * other value reset the shuffle drawable and tint it inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int newColor = inactiveColor;
            switch (mode) {
                case SHUFFLE:
                    newColor = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            com.JalteRen.ringthonepubgmobileofflinefree.R.drawable.ic_shuffle_black_24dp));
                    newColor = inactiveColor;
                    break;
            }
            shuffleButton.setColorFilter(newColor,android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Re-reads both modes through the getters, so the icons follow the stored preferences rather
     * than any one playlist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * On the first call it binds the list by creating the PlaylistAdapter with this activity as
     * context and as both listeners; later calls only swap the playlist into the existing adapter.
     * It then scrolls to the "listIndex" row that savePlaybackState stored, defaulting to row 0.
     * The auto-play decisions that follow need both a playlist and a service; onServiceConnected
     * covers the case where the service arrives later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, com.JalteRen.ringthonepubgmobileofflinefree.R.layout.audio_list_row_audio490050));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own private file, separate from the named file that
        // getPlayerPreferences returns, so the scroll position and the playback modes are stored
        // apart.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // Example: with the service stopped, an autoPlayTrack of 4 plays track 4; with the service
        // playing, nothing starts. In both cases autoPlayTrack returns to -1 afterwards.
        if (autoPlayTrack >= 0) {
            Playlist svcPlaylist = audioService.getPlaylist();
            // Don't auto-play if the user has paused and we've been provided the playlist
            // that was already active.
            boolean sameAsService = playlist.isSameAs(svcPlaylist);
            boolean canRestart = (audioService.isStopped()) ||
                    (audioService.isPaused() && (!sameAsService));
            if (canRestart) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without an auto-play index, track 0 starts only when a resume was requested, under
            // the same stopped-or-paused-elsewhere rule.
            if (!resumePending) {
                return;
            }
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean sameAsService = playlist.isSameAs(svcPlaylist);
            boolean canRestart = (audioService.isStopped()) ||
                    (audioService.isPaused() && (!sameAsService));
            if (canRestart) {
                playTrack(0);
            }
        }
        // Reached only after one of the two branches above has used its request, so the early
        // returns leave resumePending set for a later call.
        resumePending = false;
    }

    /**
     * Named, private preferences file holding the "REPEAT_MODE" and "PLAYLIST_MODE" entries;
     * because the name is fixed, each instance of this activity reads the same modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; the info-dialog code posts its view work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Starting tints, replaced by applyThemeColors from the toolbar theme or the swatch callback.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to tell a real title from the
     * empty-state text.
     */
    private String statusText;
    private ImageButton playButton, pauseButton;

    /**
     * Bound in onStart and in playTrack. On connection it adopts the service, syncs the playlist
     * between the two, and replays any auto-play or resume request that refreshList could not act
     * on yet.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, so later calls go straight to
            // the service instance in this process.
            ServiceBinder binder = (ServiceBinder) service;
            audioService =
                    (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes before any playlist decision, so the seek bar, times and buttons reflect
            // the service's current state.
            refreshPlaybackUi();

            // A service paused on this playlist makes the current-time text blink as the paused
            // indicator.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Service has a playlist
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // Service isn't holding a playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Consumes a pending auto-play index first, otherwise a resume request; both paths
                // clear resumePending so refreshList does not start a second track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * On connection the cache service is switched to the shared "audio_cache.dat" store, and then
     * the per-screen "Audio490050_cache.dat" is merged into it and deleted, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService =
                    (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Switch to the combined cache file
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490050_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each run flips blinkVisible after applying it, so successive runs alternate the current-time
     * text between visible and invisible; starting from false, the first run hides it. How often
     * runs happen is decided by Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView == null) {
                return;
            }

            if (blinkVisible) {
                timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });
    private boolean blinkVisible = false;

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the time back to VISIBLE after stopping, so the display is not left in the hidden
     * half of a blink; nothing happens while the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second while it plays: each run shows the position and reposts
     * itself on the seek bar after 1000 ms, and the chain ends at the first run that finds the
     * service not playing. A position of -1 displays "0:00", and the progress bar clamps the -1
     * progress to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int curPosition = audioService.getPosition();
                if (curPosition != -1) {
                    seekBar.setProgress(curPosition);
                    setCurrentTimeText(TimeFormatter.format(curPosition));
                } else {
                    seekBar.setProgress(curPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * Track index waiting on a permission or settings flow, -1 when there is none; paired with
     * permissionRequestCode so the result callbacks know which track and which sound type to set.
     */
    private int pendingTrackIndex = -1;
    private int swatchColor;

    /**
     * Order matters here: the controls stub must be inflated before the buttons are looked up, and
     * the recycler and layout manager must exist before refreshList runs on a resource-built
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.JalteRen.ringthonepubgmobileofflinefree.R.string.Audio490050_activity_title);

        // Grab the music controls ViewStub and inflate it in place
        ViewStub controls = (ViewStub)findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.music_controls);
        // Passing -1, the value of View.NO_ID, to setInflatedId keeps whatever id the inflated
        // layout's root declares.
        if (controls != null) {
            controls.setLayoutResource(com.JalteRen.ringthonepubgmobileofflinefree.R.layout.music_controls);
            controls.setInflatedId(-1);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields for updatePlayPauseButtons; the other
        // controls only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton)findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = ((ImageButton) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = ((ImageButton) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = ((ImageButton) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.indicator_shuffle));
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = ((ImageButton) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.indicator_repeat));
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.recycler);
        // recyclerView is used without a null check here and in playTrack, so the layout must
        // contain R.id.recycler. setHasFixedSize tells RecyclerView that content changes do not
        // alter its own size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandId == -1) {
            brandId = AppInfo.getAppId(this);
        }

        boolean showingInfo = false;

        // A restored pendingItem means a track info lookup was running; it also sets showingInfo,
        // which forces the playlist load below to use an age of 0.
        Bundle inState = savedInstanceState;
        if (inState != null) {
            showingTrackInfo = inState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = inState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) inState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showingInfo = true;
            }
            infoTitle = inState.getString(TRACK_INFO_TITLE);
            infoAlbum = inState.getString(TRACK_INFO_ALBUM);
            infoArtist = inState.getString(TRACK_INFO_ARTIST);
            infoYear = inState.getString(TRACK_INFO_YEAR);
            infoShoutcast = inState.getString(TRACK_INFO_SHOUTCAST);
            infoDescription = inState.getString(TRACK_INFO_DESCRIPTION);
            infoScrollY = inState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = inState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending =
                    inState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = inState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = inState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Only a fresh launch reads "AutoPlayTrack"; a recreated activity skips it, so a rotation
        // does not restart playback.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;
        // When the playlist manager is already loading or expanding, no new request is sent. A
        // fresh start only works out expandability, and an expansion in progress starts the
        // refresh animation, which is deferred through progressPending if the menu is not built
        // yet.
        boolean isActive = Audio490050_PlaylistManager.isLoadingOrExpanding(this);
        if (isActive) {
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.JalteRen.ringthonepubgmobileofflinefree.R.array.Audio490050_track_types,
                        com.JalteRen.ringthonepubgmobileofflinefree.R.array.Audio490050_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio490050_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    com.JalteRen.ringthonepubgmobileofflinefree.R.array.Audio490050_track_types,
                    com.JalteRen.ringthonepubgmobileofflinefree.R.array.Audio490050_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Check file freshness and start load if needed
                long maxAge = (!showingTrackInfo) ? !showingInfo ? 24 * 60 * 60 * 1000L : 0 : 0;
                requestPlaylistLoad(maxAge);
            } else {
                // Build the list directly from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio490050/playlist_923303_417767_490050";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        com.JalteRen.ringthonepubgmobileofflinefree.R.array.Audio490050_track_files,
                        com.JalteRen.ringthonepubgmobileofflinefree.R.array.Audio490050_track_titles,
                        com.JalteRen.ringthonepubgmobileofflinefree.R.array.Audio490050_track_descriptions,
                        com.JalteRen.ringthonepubgmobileofflinefree.R.array.Audio490050_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager
                .load(this, (LinearLayout) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors resolve the colours from the toolbar theme before any
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * type is 1 for ringtone, 2 for notification and 3 for alarm, and it doubles as the permission
     * request code, so onRequestPermissionsResult maps the same numbers back to RingtoneManager
     * types. Both fields are set first because the permission flows finish in later callbacks.
     */
    private void setSoundWithPermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                showPermissionDialog(getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK requests the permission with the stored code; Cancel or any
                                // other button clears the pending request so a stale index is not
                                // used later.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio490050.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have permission, so install.
            switch (type) {
                // Example: type 2 with index 5 calls setSound(5, TYPE_NOTIFICATION). Any other
                // type sets nothing, and the pending state is cleared in either case.
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager with the LOAD action, the file name and maxAge as the
     * MAX_AGE_MILLISECS extra; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast that PlaylistManagerReceiver handles.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent manager = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.action.LOAD",
                null, this, Audio490050_PlaylistManager.class);
        manager.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490050_playlist.json");
        manager.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(manager);
    }

    /**
     * Sets the playlist's current index first, even when no service or item is available. Playback
     * needs the adapter's item at that index and a service: the playlist is handed over, a play
     * intent carrying the index is started, and the cached title view is dropped so the next
     * setTrackTitle looks it up again. If the service is not bound yet, it binds and returns,
     * leaving the UI refresh to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent request = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            request.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", index);
            startService(request);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(request, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * True when the service's playlist isSameAs this screen's, whatever the play state; the
     * receivers and controls use it to ignore or reroute service events that belong to another
     * playlist.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist svcPlaylist = audioService.getPlaylist();
        if (!playlist.isSameAs(svcPlaylist)) {
            return false;
        }

        return true;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when a ringtone is requested; each failure shows a long toast. Only then is
     * SetRingtoneService started with the item, the playlist's folder and the RingtoneManager
     * type, and its result comes back as a broadcast.
     */
    private void setSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                com.JalteRen.ringthonepubgmobileofflinefree.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            com.JalteRen.ringthonepubgmobileofflinefree.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.JalteRen.ringthonepubgmobileofflinefree.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = com.JalteRen.ringthonepubgmobileofflinefree.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = com.JalteRen.ringthonepubgmobileofflinefree.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = com.JalteRen.ringthonepubgmobileofflinefree.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * onPrepareDialog runs on every showDialog, so the info dialog is refilled from the info
     * fields each time, and the acquire dialog starts a fresh lookup each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO_DIALOG_ID) {
            // Each optional section toggles a heading, a divider line and a text view together:
            // all VISIBLE with the text set when the value is non-empty, all GONE otherwise. Only
            // the title has a fallback, track_has_no_title.
            if (showingTrackInfo && (infoDialogView != null)) {
                // Update dialog views
                TextView tv = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle :
                            getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.track_has_no_title));
                }
                View heading = infoDialogView.findViewById(R.id.artist_heading);
                View line = infoDialogView.findViewById(R.id.artist_line);
                tv = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.album_heading);
                line = infoDialogView.findViewById(R.id.album_line);
                tv = (TextView) infoDialogView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.year_heading);
                line = infoDialogView.findViewById(R.id.year_line);
                tv = (TextView) infoDialogView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                line = infoDialogView.findViewById(R.id.shoutcast_line);
                tv = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.description_heading);
                line = infoDialogView.findViewById(R.id.description_line);
                tv = (TextView) infoDialogView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so that it runs after the dialog lays out;
                        // scrolling before layout would have no content height to move into.
                        final ScrollView scroll =
                                (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ACQUIRE_TRACK_INFO_DIALOG_ID) {
            // Live streams fetch metadata only for a URL that differs from lastHtml. A failed
            // fetch stores its URL there, so asking again for the same stream skips the fetch and
            // shows the dialog with empty metadata.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task =
                                new MetadataFetchTask(new MetadataFetchTask.TrackListener() {
                                    @Override
                                    public void onMetadata(StreamMetadata metadata) {
                                        showTrackInfoDialog(item, metadata);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        lastHtml = url;
                                    }
                                });
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfoDialog(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // On the main thread already: the steps of showTrackInfoDialog, with the
                        // tags filling the rows that showTrackInfo blanks.
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(ACQUIRE_TRACK_INFO_DIALOG_ID);
                        showTrackInfo(item, StreamMetadata.empty());
                        if (info != null) {
                            infoArtist = info.artist;
                            infoAlbum = info.album;
                            infoYear = info.year;
                        }
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(SHOW_TRACK_INFO_DIALOG_ID);
                    }
                };
                // Asset path example: folder "Audio490050/playlist_923303_417767_490050" with uri
                // "track.mp3" gives "Audio490050/playlist_923303_417767_490050/track.mp3"; a null
                // or empty folder uses the uri alone. If openFd throws, the task state is cleared
                // and the dialog removal and error toast are posted.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio490050/playlist_923303_417767_490050";
                        String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetName) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(ACQUIRE_TRACK_INFO_DIALOG_ID);
                                    Toast.makeText(Audio490050.this,
                                            com.JalteRen.ringthonepubgmobileofflinefree.R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items are read from their URI by HtmlInfoTask, which uses the same
                // listener.
                HtmlInfoTask task = new HtmlInfoTask(listener);
                infoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // With no pending item there is nothing to look up; the removal and toast are posted,
            // so they run after onPrepareDialog has returned.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(ACQUIRE_TRACK_INFO_DIALOG_ID);
                        Toast.makeText(Audio490050.this,
                                com.JalteRen.ringthonepubgmobileofflinefree.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * True only for a non-null URL that differs from the last failed one; it reads lastHtml and
     * changes nothing.
     */
    private boolean isNewHtml(String html) {
        if ((html != null) && !html.equals(lastHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Clears the task bookkeeping at once, then posts the dialog swap to the main-thread handler,
     * so the metadata callback can call this from whichever thread it runs on while the views are
     * still changed on the UI thread. The progress dialog is removed before the info dialog is
     * shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metaData) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(ACQUIRE_TRACK_INFO_DIALOG_ID);
                    showTrackInfo(item, metaData);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields that the info dialog reads. Artist, album and year are blanked here,
     * and the file-tag callback overwrites them afterwards; the description comes from the item.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metaData) {
        String newLine = System.getProperty("line.separator");
        // Non-empty metadata adds the stream's song after a blank line. For example, a track
        // titled "Station" with song "Tune" gives "Station", two line separators, then "Tune". A
        // non-zero online value selects the online text.
        if ((metaData != null) && (metaData != StreamMetadata.empty())) {
            String title = metaData.getDescription();
            if (title.length() > 0) {
                infoTitle = item.title + newLine + newLine + title;
            } else {
                infoTitle = item.title;
            }

            // infoShoutcast gets five lines: online status, current and unique listeners, peak,
            // maximum and bitrate, each from a formatted string resource.
            StringBuilder builder = new StringBuilder();
            builder.append(getString(metaData.online != 0 ?
                    com.JalteRen.ringthonepubgmobileofflinefree.R.string.metadata_status_online : com.JalteRen.ringthonepubgmobileofflinefree.R.string.metadata_status_offline));
            builder.append(newLine);

            builder.append(getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.metadata_current_listeners,
                    metaData.currentListeners, metaData.uniqueListeners));
            builder.append(newLine);

            builder.append(getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.metadata_peak_listeners, metaData.peakListeners));
            builder.append(newLine);

            builder.append(getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.metadata_max_listeners, metaData.maxListeners));
            builder.append(newLine);

            builder.append(getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.metadata_bitrate, metaData.bitrate));

            infoShoutcast = builder.toString();
        } else {
            infoTitle = item.title;
            infoShoutcast = "";
        }
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Binds the service, registers the three receivers and refreshes the controls; onStop undoes
     * each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still pending; the START intent
        // with PLAYER_TYPE 0 creates the service if needed, through BIND_AUTO_CREATE.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Listens for playback state, now-playing text, position, track change and error
        // broadcasts through the local broadcast manager, so only broadcasts sent inside this app
        // arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs on every start so the controls catch up with anything the service did while the
        // screen was stopped.
        refreshPlaybackUi();
    }

    /**
     * Re-finds the seek bar, since onStop drops it. When this playlist is the service's, the bar
     * is enabled, sized to the duration and set to the position, and the poll loop starts if
     * playing. Otherwise the controls reset to a disabled bar, "0:00" times, the no_track title
     * and no blinking, and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar =
                (SeekBar) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when no title view is
                    // cached, no status is set, or the no_track text is showing, so an error
                    // message shown as the title survives a refresh while the view stays cached.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(
                                    getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String timeCurrent;
                    int posn = audioService.getPosition();
                    // A value of -1 from getPosition or getDuration means unknown and shows as
                    // "0:00".
                    if (posn != -1) {
                        seekBar.setProgress(posn);
                        timeCurrent = TimeFormatter.format(posn);
                    } else {
                        seekBar.setProgress(0);
                        timeCurrent = "0:00";
                    }
                    setCurrentTimeText(timeCurrent);

                    String timeTotal;
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        timeTotal = TimeFormatter.format(dur);
                    } else {
                        timeTotal = "0:00";
                    }
                    setTotalTimeText(timeTotal);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only user drags act: the service seeks
                // when this playlist is playing, and the current-time text follows the drag
                // whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(
                                        TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The pause button shows only when the service is playing this playlist; otherwise play shows,
     * so at most one of the two is visible. Both buttons are looked up lazily in case the fields
     * are still empty.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Zeroes the bar and the current time; used when the service reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stores the text in statusText before the view lookup, so a title set while the view is
     * missing is still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)
                    findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView =
                    (TextView) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView =
                    (TextView) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Reuses one Toast, so a quick series of shuffle or repeat toggles updates the shown message
     * instead of creating a new toast for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The sound-type code waiting on a permission flow, -1 for none; its values 1 to 3 match the
     * context-menu group ids and the permission request codes.
     */
    private int permissionRequestCode = -1;

    /**
     * Used when the app may not modify system settings. OK opens the system screen that grants
     * that right for this package and waits for onActivityResult with WRITE_SETTINGS_QUERY;
     * Cancel, other buttons and dismissal clear the pending request.
     */
    private void setSettingsWithPermission(final int type, final int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.JalteRen.ringthonepubgmobileofflinefree"));
                                // The result comes back in onActivityResult
                                startActivityForResult(intent, WRITE_SETTINGS_QUERY);
                                break;
                            }
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below Build.VERSION_CODES.M, write access is assumed; from M on it is whatever
     * Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * When the user returns from the settings screen with access granted and a request still
     * pending, the flow resumes at setSoundWithPermission, which goes on to the storage
     * permission; without access the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_QUERY) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types set in setSoundWithPermission; an empty
     * grantResults, as when the request is interrupted, sets nothing. The pending state is cleared
     * after each result, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Counts the device as a phone when no TelephonyManager is returned or when the phone type is
     * anything but PHONE_TYPE_NONE; a false result hides the ringtone option and blocks it in
     * setSound.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio490050_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so onStart binds again; then the three receivers are
        // unregistered, the cached title view and seek bar are dropped for a fresh lookup, and any
        // refresh animation stops.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info lookup and forgets its item; audioService is released here rather
     * than on disconnect.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, not through the
     * intent, so it is set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent manager = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.action.SAVE",
                null, this, Audio490050_PlaylistManager.class);
        manager.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490050_playlist.json");
        Audio490050_PlaylistManager.setCurrentPlaylist(playlist);
        startService(manager);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves the list scroll, playback state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists are rechecked: an EXPANDED status runs the expansion again, and a
     * SAVED one asks for a load with a one-day age of 86,400,000 ms. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio490050_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Check to see if what we have is still available
                long maxAge = 24 * 60 * 60 * 1000L;
                requestPlaylistLoad(maxAge);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(com.JalteRen.ringthonepubgmobileofflinefree.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.Audio490050_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Supplies the audio_main layout; the lookups of the stub, buttons and recycler in onCreate
     * depend on it.
     */
    @Override
    protected void setContentView() {
        setContentView(com.JalteRen.ringthonepubgmobileofflinefree.R.layout.audio_main);
    }

    /**
     * Reloads the ad into contentAdLayout when the base class signals a delayed load, the same
     * call onCreate makes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager
                .load(this, (LinearLayout) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 means no colour, so the controls keep their background; the contrast colour
     * is still applied, and a -1 contrast makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastFontColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls =
                    (LinearLayout) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(contrastFontColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * accentColor comes from the argument, or for -1 from the toolbar theme's primary colour; when
     * the theme attribute resolves to 0 the previous accentColor is kept. inactiveColor starts
     * equal to accentColor and, when a theme exists, is derived by ThemeUtils.getInactiveColor.
     * Play, pause, previous, next, the title and both time texts take the accent colour; shuffle
     * and repeat take the inactive colour.
     */
    private void applyThemeColors(int contrastFontColor) {
        if (contrastFontColor == -1) {
            int themeId =
                    ThemeUtils.getThemeResId(this, com.JalteRen.ringthonepubgmobileofflinefree.R.attr.toolbar_theme);
            if (themeId != 0) {
                contrastFontColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
                accentColor = contrastFontColor;
            }
        } else {
            accentColor = contrastFontColor;
        }

        inactiveColor = accentColor;

        int themeId =
                ThemeUtils.getThemeResId(this, com.JalteRen.ringthonepubgmobileofflinefree.R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView)findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(com.JalteRen.ringthonepubgmobileofflinefree.R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this screen's playlist to the service and asks it to play the
                // playlist's current index, or 0 without a playlist; nothing happens until the
                // service is connected.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When this playlist is the service's, previous and next go to the service as
                // action intents; otherwise only the local current index moves and the list
                // redraws, without starting playback.
                case R.id.prev: {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.JalteRen.ringthonepubgmobileofflinefree.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.JalteRen.ringthonepubgmobileofflinefree.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a
                // toast for the new one.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode currentShuffle = getShuffleMode();
                    if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Each tap steps from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF,
                    // with a toast for the new mode.
                    Playlist.RepeatMode currentRepeat =  getRepeatMode();
                    switch (currentRepeat) {
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.repeat_is_off));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.repeating_all_songs));
                            break;
                        }
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.repeating_current_song));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * State of the track info dialog, filled by showTrackInfo and the tag callback and saved
     * across recreation; infoScrollY is the dialog's scroll offset.
     */
    int infoScrollY;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoDescription, infoShoutcast;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View infoDialogView;
    /**
     * pendingItem is the track whose info is being looked up; infoTask is the running lookup,
     * cancelled on destroy or when the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URL of the last stream whose metadata fetch failed; volatile, so a write from another thread
     * is seen by isNewHtml on the main thread.
     */
    volatile String lastHtml;

    /**
     * The dialog's current scroll offset is read from the live view before saving, so a rotation
     * reopens the description where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                // Keep the scroll position for config changes
                View scroll =
                        infoDialogView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    infoScrollY = scroll.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, infoTitle);
        outState.putString(TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST, infoArtist);
        outState.putString(TRACK_INFO_YEAR, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
                progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Marks that the instance is being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: each is built once per id here, and onPrepareDialog fills it before every
     * showing; removeDialog discards one so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(com.JalteRen.ringthonepubgmobileofflinefree.R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(com.JalteRen.ringthonepubgmobileofflinefree.R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                return alertDialog;
            }
            case ACQUIRE_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(
                        com.JalteRen.ringthonepubgmobileofflinefree.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the lookup and forgets the item,
                // then removes the dialog so a later request builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(ACQUIRE_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Checks the submenu entry matching each stored mode, so the menu agrees with the indicator
     * icons; the second lookup reuses the shuffle variables for the repeat submenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleSubmenu;
        MenuItem shuffleMenuItem = menu.findItem(com.JalteRen.ringthonepubgmobileofflinefree.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem activeFollowItem = null;
                switch (getShuffleMode()) {
                    case SEQUENTIAL: {
                        activeFollowItem =
                                shuffleSubmenu.findItem(com.JalteRen.ringthonepubgmobileofflinefree.R.id.shuffle_mode_off);
                        break;
                    }
                    case SHUFFLE: {
                        activeFollowItem =
                                shuffleSubmenu.findItem(com.JalteRen.ringthonepubgmobileofflinefree.R.id.shuffle_mode_on);
                        break;
                    }
                }
                if (activeFollowItem != null) {
                    activeFollowItem.setChecked(true);
                }
            }
        }

        shuffleMenuItem = menu.findItem(com.JalteRen.ringthonepubgmobileofflinefree.R.id.repeat_mode);
        if (shuffleMenuItem != null) {
            shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem activeFollowItem = null;
                switch (getRepeatMode()) {
                    case OFF: {
                        activeFollowItem =
                                shuffleSubmenu.findItem(com.JalteRen.ringthonepubgmobileofflinefree.R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        activeFollowItem =
                                shuffleSubmenu.findItem(com.JalteRen.ringthonepubgmobileofflinefree.R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        activeFollowItem =
                                shuffleSubmenu.findItem(com.JalteRen.ringthonepubgmobileofflinefree.R.id.repeat_mode_all);
                        break;
                    }
                }
                if (activeFollowItem != null) {
                    activeFollowItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is kept and shown on the action bar with its icon when shareOnActionBar is
     * set, otherwise removed. The refresh item is kept only when needRefresh is set, and a refresh
     * animation asked for before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(com.JalteRen.ringthonepubgmobileofflinefree.R.menu.audio_list_options_menu, menu);
        if (shareOnActionBar) {
            // Always show the share item as an action, with its icon
            MenuItem shareItem =
                    menu.findItem(com.JalteRen.ringthonepubgmobileofflinefree.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.JalteRen.ringthonepubgmobileofflinefree.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share item, if present
            menu.removeItem(com.JalteRen.ringthonepubgmobileofflinefree.R.id.share);
        }
        if (needRefresh) {
            refreshItem =
                    menu.findItem(com.JalteRen.ringthonepubgmobileofflinefree.R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            // Remove the refresh item, if present
            menu.removeItem(com.JalteRen.ringthonepubgmobileofflinefree.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Shuffle items set the mode and then still go on to super, because handled is false; repeat
     * items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case com.JalteRen.ringthonepubgmobileofflinefree.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case com.JalteRen.ringthonepubgmobileofflinefree.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case com.JalteRen.ringthonepubgmobileofflinefree.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case com.JalteRen.ringthonepubgmobileofflinefree.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case com.JalteRen.ringthonepubgmobileofflinefree.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case com.JalteRen.ringthonepubgmobileofflinefree.R.id.share: {
                String shareText = "";
                // Example: a service playing "Song" from a stream gives the listening_to text for
                // "Song", a space, then the stream's URI. The no_track text is not shared as a
                // title, and with nothing to share the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(
                            getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.no_track))) {
                        shareText = getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.listening_to,
                            AppInfo.getAppName(this, brandId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            // Refresh saves the list position and expands the playlist again from the resource
            // arrays.
            case com.JalteRen.ringthonepubgmobileofflinefree.R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case com.JalteRen.ringthonepubgmobileofflinefree.R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case com.JalteRen.ringthonepubgmobileofflinefree.R.id.goto_current_track: {
                Toast.makeText(this, com.JalteRen.ringthonepubgmobileofflinefree.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Hands the manager a playlist built with the current modes, folder and id, then passes the
     * four resource array ids and the file name and asks it to save after expanding. The manager's
     * PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING, ends the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent manager = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio490050_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio490050/playlist_923303_417767_490050";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio490050_PlaylistManager.setCurrentPlaylist(builder.build());
        manager.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID",
                com.JalteRen.ringthonepubgmobileofflinefree.R.array.Audio490050_track_files);
        manager.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID",
                com.JalteRen.ringthonepubgmobileofflinefree.R.array.Audio490050_track_titles);
        manager.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.JalteRen.ringthonepubgmobileofflinefree.R.array.Audio490050_track_descriptions);
        manager.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.JalteRen.ringthonepubgmobileofflinefree.R.array.Audio490050_track_types);
        manager.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490050_playlist.json");
        manager.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(manager);
        startRefreshAnimation();
    }

    /**
     * Without a refresh item the request is remembered in progressPending, which
     * onCreateOptionsMenu replays; with one, the item shows the progress layout as its action
     * view.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids encode the row: 6 is track info, 1 ringtone (only
     * with telephony), 2 notification, 3 alarm and 4 share. onContextItemSelected switches on the
     * group and reads the index from the item id, and the allow flags decide which entries appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.JalteRen.ringthonepubgmobileofflinefree.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.JalteRen.ringthonepubgmobileofflinefree.R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, com.JalteRen.ringthonepubgmobileofflinefree.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        com.JalteRen.ringthonepubgmobileofflinefree.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.JalteRen.ringthonepubgmobileofflinefree.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.JalteRen.ringthonepubgmobileofflinefree.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, which is why callers switch on the button
     * value; a back press goes to cancelListener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The item id is the track's position; -1 is passed on to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent request = null;
        switch (item.getGroupId()) {
            // Settings write access is checked before the storage permission, so a sound is set
            // only after both flows succeed. For example, group 1 on row 7 without write access
            // opens the settings dialog and later resumes through onActivityResult.
            case 1: // Set Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        setSettingsWithPermission(1, index);
                    }
                }
                break;

            case 2: // Set Notification Sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        setSettingsWithPermission(2, index);
                    }
                }
                break;
            case 3: // Set Alarm Sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        setSettingsWithPermission(3, index);
                    }
                }
                break;
            // Share builds text from the tapped track; the app-name fallback applies when that
            // text is empty.
            case 4: // Share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item1 =
                                playlist.getItem(index);
                        if (item1 != null) {

                            String shareText = buildNowPlayingText(item1);
                            if (shareText.length() == 0) {
                                shareText = getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.listening_to,
                                        AppInfo.getAppName(this, brandId));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this,
                                    com.JalteRen.ringthonepubgmobileofflinefree.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.JalteRen.ringthonepubgmobileofflinefree.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // showDialog triggers onPrepareDialog, which starts the lookup for pendingItem.
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem infoItem =
                            playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingItem = infoItem;
                        showDialog(ACQUIRE_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            // Downloads a downloadable, non-live track and plays it afterwards. The play request
            // is wrapped in a PendingIntent carrying the index, playlist id, manager prefix,
            // optional title and a nested PendingIntent that reloads "Audio490050_playlist.json".
            // Each uses a new IdGenerator request code, because PendingIntents that differ only in
            // their extras would otherwise count as the same one.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem item1 =
                            playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        int reqCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item1.title;
                        // Played once the download completes
                        Intent queueIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.PLAY",
                                null, this, AudioService.class);
                        queueIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", index);
                        queueIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            queueIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        queueIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio490050_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            queueIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio490050_PlaylistManager.loadPlaylist(this,
                                "Audio490050_playlist.json");
                        queueIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent parcel = PendingIntent.getService(this,
                                reqCode,
                                queueIntent, 0);

                        // A bound cache service gets the call directly; otherwise a DOWNLOAD
                        // intent carries the URI, the auto-play flag and the play PendingIntent.
                        if (parcel != null) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true, parcel);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT", parcel);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.JalteRen.ringthonepubgmobileofflinefree.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, without playing; items that are not downloadable and live streams are
            // skipped.
            case 12: // Download
                if (playlist != null) {
                    AudioItem item1 =
                            playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadIfNeeded(item1.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; unlike download, there is no intent path
            // here.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item1 =
                            playlist.getItem(index);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when this playlist is the service's and the row is its
            // current track.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean playing =
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        request = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(request);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean playing =
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        request = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(request);
                    }
                }
                break;

            // Rewinding a playing row seeks to 0; in both branches a bound cache service has the
            // saved progress for the row's URL reset to 0, and the list redraws only when
            // something changed.
            case 18: // Rewind to start
                if (audioService != null && playlist != null) {
                    boolean playing =
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    boolean updated = false;
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(index), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19: // Delete download
                if (playlist != null) {
                    AudioItem item1 =
                            playlist.getItem(index);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service derives from that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from this screen's but isSameAs the new one, the
                // current track is carried over: the service's index is kept if the new list holds
                // the same item there, otherwise indexOf and then indexOfUri search for it.
                // Example: service on index 3 playing X, new list with X at 5, gives index 5. A
                // service list unrelated to the new one returns early, without handing anything
                // over.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list copies the service's playback state; in every path past the early
                // return the service then receives the new list with start index 0.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Request code linking the write-settings screen to onActivityResult; it is distinct from the
     * permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_QUERY = 50;

    /**
     * Managed-dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    protected static final int ACQUIRE_TRACK_INFO_DIALOG_ID = 3;
    protected static final int SHOW_TRACK_INFO_DIALOG_ID = 2;

    /**
     * serviceBound is true from connection until onStop unbinds or the service disconnects;
     * bindRequested covers the gap between bindService and the connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; each key is the same
     * constant on both sides.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT= "StatusText";

    private AudioService audioService;

    /**
     * Feature switches that gate both adding the context-menu entries and acting on them.
     */
    private boolean ringtoneAllowed = true, notificationAllowed = true,
            alarmAllowed = true, shareAllowed = true;
    private boolean shareOnActionBar = true;

    /**
     * Single reusable toast for showToast, created on first use.
     */
    private Toast toast = null;

    /**
     * Bound cache service, null when not connected; the cache actions check it, and most fall back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheHelper;
    private Audio490050.CacheSyncTask cacheSyncTask;

    /**
     * Walks the playlist off the main thread, matching each track's cache record against the file
     * on disk, and marks the service's current track as streaming, playing or paused. It returns
     * whether any record changed, and onPostExecute redraws the list on the main thread only then
     * and only if not cancelled. isCancelled is checked on each pass, so a cancel stops the walk
     * early.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Audio490050 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // storageAvailable is the cache-enabled setting; canDownload lets QUEUED records
                // start downloading.
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean canDownload = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cached = activity.cacheService.getCacheItem(uri);
                                // A record flagged as cached loses the flag when the cache is
                                // disabled or its file is gone; a DOWNLOADED record without the
                                // flag gains it if the file exists, or drops back to NONE
                                // otherwise.
                                if (cached.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cached.filePath))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.filePath)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cached.state;
                                // Queued tracks start downloading when auto-download is on and
                                // they are downloadable and not live; a PLAYING or STREAMING
                                // record for a track that is not this playlist's current one
                                // becomes STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; in any other state the track is
                            // skipped.
                            if (playing && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and records already in agreement
                    // are skipped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cached = activity.cacheService.getCacheItem(uri);
                                if (cached.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.filePath)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // new Boolean boxes the result for the raw AsyncTask type.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Drops each broadcast while the service holds another playlist, then handles one action per
     * call. State changes map the STATE string onto PlaybackState with valueOf, which throws
     * NullPointerException for a missing extra, and redraw the list afterwards.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATE");
                intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes progress;
                    // Stopped zeroes progress, shows play and blanks a real title; Playing
                    // refreshes all controls, which restarts the poll loop; Paused shows play and
                    // starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek jumps reported by the service; a missing extra defaults to position 0.
            if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty or missing text shows no_track; a real title arriving while stopped is
            // replaced by an empty string, so a stopped player shows no stale song.
            if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only the ERROR action reaches the body; its message, when present, becomes the
            // title.
            if (!"com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED".equals(action)
                    && "com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Swaps in the playlist the manager produced, applies the stored modes and syncs it to the
     * service, or falls back to expansion when nothing could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shareWithService = true;
            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // shareWithService is decided before playlist is replaced, so it compares the
                // service's list with the previous one: false with no service or when the service
                // holds a different playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    shareWithService = false;
                }
                // The stored modes overwrite those of the loaded list, so the user's shuffle and
                // repeat choices carry over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio490050_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded list is written back at once; the expanded branch skips this
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A load that found nothing usable falls back to expanding from the resource arrays.
            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    shareWithService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio490050_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action reaches the body; ERROR_EXPANDING stops the refresh animation,
            // and other statuses leave the screen as it is.
            if (!"com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.JalteRen.ringthonepubgmobileofflinefree.Audio490050.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, as "listIndex" for the scroll
     * restore in refreshList, plus the playlist's playback state name and current index. Nothing
     * is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences sitePrefs = getPreferences(MODE_PRIVATE);
            if (sitePrefs != null) {
                SharedPreferences.Editor prefsEditor = sitePrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Example: title "Song", artist "Ann" and album "Live" give "Song (Ann, Live)"; album alone
     * gives "Song (Live)". A stream item adds a space and its URI, and an untitled item uses its
     * URI alone. The single return wraps the result in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            details += album;
                            if (haveYear) {
                                details += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                details += year;
                            }
                        }
                    }
                    title = details + ")";
                }

                if (item.isStream()) {
                    shareText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    shareText = title;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }
        return getString(com.JalteRen.ringthonepubgmobileofflinefree.R.string.listening_to, shareText);
    }
}
