/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService mostly by sending it start-service intents. The
 * controls are updated from the service's local broadcasts. The playlist is either built at once
 * from resource arrays or loaded and expanded by Audio490037_PlaylistManager. The manager reports
 * back through PlaylistManagerReceiver, and each new playlist is handed to the service with the
 * stored shuffle and repeat modes copied onto it. A per-track context menu can save a track as
 * ringtone, notification or alarm sound after the settings and storage permissions, share it,
 * cache it, or show its info, which background tasks fetch into a managed dialog. Binding and the
 * receivers are set up in onStart and released in onStop, so every service call checks for a null
 * service.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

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
import android.widget.AdapterView;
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
 * Implements the adapter's row callbacks, so a tap on a row reaches onItemClick and a long press
 * builds its menu in onCreateItemContextMenu.
 */
public class Audio490037 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }
    
    /**
     * Keeps the player controls in step with the audio service's local broadcasts: playback state,
     * position, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();

            // The check runs before the action is looked at, so state, position, text and error
            // broadcasts all count only while the service plays the playlist shown here. A
            // different playlist playing elsewhere leaves this screen untouched.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED".equals(receivedAction)) {
                String state = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATE");
                intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException if the extra names no PlaybackState
                // constant, and NullPointerException if the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting. The service's title is shown, the pause button
                    // appears and any pause blink stops. Progress is reset to zero before the
                    // first position update arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        break;
                    }
                    
                    // The title is cleared only when it is not already the no-track text, so the
                    // no-track message set by refreshPlayerUi is kept through a stop.
                    case Stopped: {
                        resetSeekBar();
                        
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        
                        if ((statusText != null) &&
                            (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // refreshPlayerUi reloads the duration, position and title and posts
                    // progressUpdater, which keeps reposting itself while the service reports
                    // isPlaying.
                    case Playing: {
                        shouldRefreshOnPlay();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    
                    // The seek bar stays where it is, and the current time starts blinking to mark
                    // the pause.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // Every state broadcast redraws all rows, so each row is rebound after the change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED".equals(receivedAction)) {
                // The position extra is used in the same unit as the seek bar's max, which
                // refreshPlayerUi takes from getDuration. A missing extra moves the bar to 0 and
                // shows the formatted 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                    return;
                }
                isDebugEnabled();
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(receivedAction)) {
                shouldShowNowPlayingText();
                String text = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.NOW_PLAYING_TEXT");
                
                // A missing or empty text falls back to the no-track string. While the service is
                // stopped, any other text is blanked unless the title shown is null or already the
                // no-track text.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) &&
                        (! statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                
                setTrackTitle(text);
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED".equals(receivedAction)) {
                // Track changes are picked up through the state broadcasts.
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR".equals(receivedAction)) {
                // A missing message leaves the current title as it is.
                String text = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE");
                
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Receives the outcome of the load, expand and save requests sent to
     * Audio490037_PlaylistManager. A loaded or expanded playlist is read from the manager's static
     * current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            
            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(receivedAction)) {
                // If we were playing the previous playlist, keep playing with the
                // one we just loaded.
                boolean playNow = false;
                // playNow is decided before the playlist field is replaced. It is true when the
                // service has no playlist, or holds the one that was shown until now.
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if ((oldPlaylist == null) || (oldPlaylist.isSameAs(playlist)))  {
                        playNow = true;
                    }
                }
                
                /*
                 * Keep the modes of the playlist we were using before loading.
                 */
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                // Both modes come from the stored preferences when these exist, so the modes the
                // loaded playlist carried are replaced by the user's last choice.
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                
                Playlist loadedPlaylist = Audio490037_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // The playlist field already points at the loaded copy here, so
                    // updateServicePlaylist compares the service's old playlist against this new
                    // one.
                    updateServicePlaylist(playlist);
                    
                    // refreshPlaylistView can start a pending auto-play track, so it runs after
                    // the service has been given the new playlist.
                    refreshPlaylistView();
                    updateModeIcons();

                    // Sends the playlist, with the restored modes, back to the manager to be
                    // written to the JSON file.
                    savePlaylist();
                    
                    // When the service was idle or on this same playlist, it is given the new copy
                    // and its start index is set to 0.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldRefreshOnPlay();
                    refreshPlayerUi();
                    isDebugEnabled();
                    // A paused service playing this list gets the blinking time back, because
                    // refreshPlayerUi never starts the blink itself.
                    if ((audioService != null) &&
                        (isPlayingCurrentPlaylist()) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Start the time blinking if it's paused
                        startTimeBlink();
                    }
                    isCachingEnabled();
                }
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(receivedAction)) {
                // No saved playlist could be loaded, so a fresh one is built from the resource
                // arrays and expanded.
                expandPlaylist();
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(receivedAction)) {
                // If we were playing the old playlist, play the one we just expanded automatically.
                boolean playNow = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if ((oldPlaylist == null) || (oldPlaylist.isSameAs(playlist)))  {
                        playNow = true;
                    }
                }

                /*
                 * Keep the modes of the playlist we were using before expanding.
                 */
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                
                // Expansion is handled like loading, except the playlist is not saved here.
                // expandPlaylist already asks the manager to save after expanding.
                Playlist expandedPlaylist = Audio490037_PlaylistManager.getCurrentPlaylist();
                
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    
                    updateServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateModeIcons();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCachingEnabled();
                }
                
                // The refresh spinner is hidden even when no expanded playlist is available, so it
                // does not keep spinning.
                hideRefreshProgress();
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(receivedAction)) {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.ERROR"
                    .equals(receivedAction)) {
                // valueOf throws if the status extra is not a PlaylistStatus name. Only a failed
                // expansion needs the spinner hidden, because loading and saving show no progress
                // on this screen.
                String statusStr = intent.getStringExtra(
                    "com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                            
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                            
                        default:
                            // Ignore
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            
            // Neither result is reported to the user yet.
            if (! "com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET".equals(receivedAction)) {
                "com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR".equals(receivedAction);
            }
        }
    }
    
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code.
     */
    private static final int ACTIVITY_REQUEST_CODE = 50;
    
    /**
     * The three save codes serve as context-menu group ids and as runtime-permission request
     * codes. This lets saveTrackWithPermission and onRequestPermissionsResult tell which sound
     * type was asked for.
     */
    private static final int CONTEXT_MENU_SAVE_RINGTONE = 1;
    private static final int CONTEXT_MENU_SAVE_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SAVE_ALARM = 3;
    /**
     * Group ids for the other track actions. onContextItemSelected switches on the group and takes
     * the track position from the item id.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_TRACK = 11;
    private static final int CONTEXT_MENU_PREFETCH_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_CACHED_OR_STREAMING = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled or started in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ReachabilityChecker andromoHelper = new AndromoActivity.ReachabilityChecker();
    
    /**
     * App id, looked up in onCreate while still -1, and used to name the app in share text when no
     * track label exists.
     */
    int sourceId = -1;
    
    /*
     * Set while the activity is being recreated for a configuration change.
     */
    private boolean configRetained;

    /*
     * Pending permission request: the request code and the track it is for.
     */
    private int pendingRequestCode = -1;
    /**
     * Both fields are -1 when nothing is pending. Every path that completes, refuses or cancels a
     * request puts both back to -1.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Stops onStart from binding a second time while a bind is still pending. onStop clears both
     * flags after unbinding.
     */
    private boolean serviceBindRequested = false;
    
    /**
     * Set by cacheConnection on connect. While it is null, the cache actions in the context menu
     * start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    
    private LocalBroadcastManager localBroadcastManager;
    
    private Playlist playlist;
    
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    
    private AudioCacheApi progressTask;
    
    /**
     * Reused by showToast, so a new status message replaces the text of the one already shown.
     */
    private Toast toast;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a spinner request made before the options menu existed.
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. It is saved across recreation so onPrepareDialog
     * knows to fill the dialog again.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The views are looked up when first needed; seekBar and trackTitleView are cleared in onStop.
     * statusText mirrors the title text, is compared against the no-track string in several
     * places, and is saved as StatusText.
     */
    private String statusText;

    /**
     * Tints for the controls. applyThemeColors replaces both from the toolbar theme or from the
     * color it is given.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Decide which context-menu entries and which action-bar share item are offered; nothing in
     * this class changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread; track info
     * results are moved onto it through here.
     */
    private final Handler handler = new Handler();

    /*
     * Track info shown in the track info dialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the info dialog. It is saved in onSaveInstanceState and
     * applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is parcelled in onSaveInstanceState so a recreated
     * activity can fetch again, and cleared once a result or failure arrives.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. Cancelling the progress dialog cancels it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last page whose info could not be read. A live stream matching it skips the fetch
     * and shows empty metadata. Marked volatile, so writes are seen across threads.
     */
    volatile String lastBadHtml;

    /**
     * When true, onCreate asks the manager to load the playlist instead of building it from the
     * resource arrays, and onStop and onRestart save, load or expand through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both service and playlist are ready; it is cleared once acted
     * on.
     */
    private boolean needsAutoPlay;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /*
     * The track to start playing once the playlist and service are ready.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Set in onCreate; used to restore and to save the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    
    protected RecyclerView recyclerView;
    
    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    
    /*
     * Blinks the current time view while playback is paused.
     */
    private boolean currentTimeVisible = false;

    /**
     * Receives the AudioService from the binder's serviceRef. Order matters here: the UI is
     * refreshed, then the playlists are reconciled, then any pending auto-play starts, and the
     * mode icons are updated last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            isDebugEnabled();
            if ((audioService != null) &&
                (isPlayingCurrentPlaylist()) &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }
            // A non-empty service playlist that isSameAs ours replaces ours, so the current track
            // and order kept by the service are kept here too. A different non-empty one is left
            // playing untouched. A missing or empty one is replaced by ours.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Use the service's copy if it's playing the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // A track index from the launching intent wins over plain auto-play. Both are
                // consumed here, so refreshPlaylistView will not start them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, switchCache is called with the shared cache file name and then mergeAndDelete
     * with this activity's own cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490037_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // progressTask is dropped together with the binding.
            progressTask = null;
            isCachingEnabled();
        }
    };

    /**
     * Each run flips the current time view between visible and invisible. stopTimeBlink stops it
     * and leaves the view visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /*
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every second only while the service reports isPlaying, so it ends by
            // itself on pause or stop. A position of -1 shows 0:00, and the bar is handed -1,
            // which ProgressBar clamps to 0.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the update on the UI thread one second
                        // later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /*
     * Fixed switches; most call sites ignore their results.
     */
    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }
    
    /**
     * Builds the "listening to" text for a track, with its artist, album
     * and year when known.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: title Song with artist A and year 1999 gives "Song (A, 1999)". Title
                // Song with only album Al gives "Song (Al)". Title Song with only year 1999 gives
                // "Song (1999)". With none of the three, the title stays plain.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (! hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Streams get a space and their uri appended after the decorated title; other
                // items use the decorated title alone.
                label = item.isStream()
                    ? ((title.length() > 0) ? title + " " : title) + item.uri
                    : title;
            }
            else {
                // With no title, the uri alone becomes the label. With neither, the label is empty
                // but is still passed to the listening_to format.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE before starting SetRingtoneService. The request code and track
     * are stored in the pending fields first, so the rationale dialog and
     * onRequestPermissionsResult can find the track later.
     */
    private void saveTrackWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request only follows OK in the confirm dialog.
            // Cancel, any other button or a dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio490037.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                    return;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // With no rationale, the system prompt opens at once; its result arrives in
            // onRequestPermissionsResult with this same code.
            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The permission is already held, so the request code picks the sound type: for example
        // CONTEXT_MENU_SAVE_ALARM (3) maps to TYPE_ALARM. Any other code starts nothing.
        switch (requestCode) {
            case CONTEXT_MENU_SAVE_RINGTONE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_SAVE_NOTIFICATION:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_SAVE_ALARM:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is finished either way, so the pending fields are cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts Audio490037_PlaylistManager with the LOAD action for the JSON playlist file, passing
     * maxAgeMillis as the MAX_AGE_MILLISECS extra. Callers pass 86400000 (one day) or 0.
     * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.action.LOAD",
            null, this, Audio490037_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
            "Audio490037_playlist.json");
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills in the track info fields from the item and, for streams, its
     * metadata.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;

        // StreamMetadata.empty() is compared by identity, so only that exact instance counts as no
        // metadata.
        if ((metadata != null) &&
            (metadata != StreamMetadata.empty())) {
            String nl = System.getProperty("line.separator");
            
            // Example: title Radio with description Hits becomes "Radio", two line separators,
            // then "Hits"; an empty description leaves the title alone.
            if (metadata.getDescription().length() > 0) {
                trackTitle = item.title +
                    // Use two line separators for line breaks
                    nl +
                    nl +
                    metadata.getDescription();
            }
            else {
                trackTitle = item.title;
            }

            // Builds five lines from string resources: online or offline status, current and
            // unique listeners, peak listeners, max listeners and bitrate.
            shoutcastText = getString((metadata.online != 0) ? 
                R.string.metadata_status_online :
                R.string.metadata_status_offline) +
                nl +
                getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners)) +
                nl +
                getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners)) +
                nl +
                getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners)) +
                nl +
                getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate));
        }
        else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        
        trackShoutcast = shoutcastText;
        // This method always blanks artist, album and year, so onPrepareDialog hides those rows;
        // only title, stream status and description can show.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the task fields at once, then posts the dialog switch to the handler, so the dialogs
     * are changed on the handler's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Get rid of the "getting track info" dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }
    
    /**
     * SHUFFLE keeps the button's current drawable and only tints it with the primary color.
     * SEQUENTIAL and any other mode reset the drawable and tint it with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        
        int resolvedColor;

        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    resolvedColor = secondaryColor;
                    break;
                }
                
                case SHUFFLE: {
                    resolvedColor = primaryColor;
                    break;
                }
                
                default: {
                    shuffleView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleView.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the shuffle mode for the current playlist, the one the service is
     * playing and the stored preference, then shows the message if any.
     * 
     * @param shuffleMode   The mode to set
     * @param message       The message to provide
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
        String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The playlist is reshuffled on every switch to SHUFFLE, even when the mode was
            // already SHUFFLE.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        // The service's playlist can be a different object from ours, so the mode is set on each
        // of them.
        Playlist playingPlaylist;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        else {
            playingPlaylist = null;
        }
        
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            /*
             * Shuffle the playing list only if it does not already
             * have the order of our playlist.
             */
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist != null) ? ! playingPlaylist.isSameOrder(playlist) : true)) {
                playingPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        
        // Stored under PLAYLIST_MODE, which getShuffleMode reads before anything else; commit
        // writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * OFF is tinted with the secondary color, ONE_TRACK and ALL_TRACKS with the primary color, and
     * only ONE_TRACK uses the repeat-one drawable. Any other mode gets the plain drawable with the
     * secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView =
            (ImageView) findViewById(R.id.indicator_repeat);

        int resolvedColor;
        
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    resolvedColor = secondaryColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    resolvedColor = primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr
                        .colorPrimary));
                    resolvedColor = primaryColor;
                    break;
                }
                
                default: {
                    repeatView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Unlike setShuffleMode, this tells the service through its setRepeatMode instead of editing
     * the service's playlist. The value is stored under REPEAT_MODE, which getRepeatMode reads
     * first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
        String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * Shows an OK/Cancel question; both buttons go to the same listener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener buttonListener,  
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // Both buttons share one listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener
        // instead.
        AlertDialog alertDialog =
            builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create();
        
        alertDialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        /*
         * Only show the pause button if the service is playing the
         * playlist shown here.
         */
        isPlaying = ((isPlaying) &&
                     (isPlayingCurrentPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        // Exactly one of play and pause is visible; the hidden one is GONE, so it takes no space
        // in the layout.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or without a path. Otherwise it asks the service for the file
     * path and checks that file on disk. CacheSyncTask calls it from its background loop.
     */
    private boolean isCachedFilePresent(String path) {
        return (cacheService != null) &&
            (path != null) &&
            (path.length() > 0) &&
            new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * @param htmlPage The one to query
     * @return Whether it differs from the last page that could not be read.
     */
    private boolean isDifferentFromLastBad(String htmlPage) {
        // A null argument gives false, so a missing uri is treated like the known bad one. A null
        // lastBadHtml makes any non-null uri differ.
        boolean result = false;
        
        if (htmlPage != null) {
            result = (! htmlPage.equals(lastBadHtml));
        }
        
        return result;
    }

    /**
     * Called when canWriteSettings is false. After OK, the system write-settings screen for this
     * package opens, and onActivityResult resumes the save if the permission is now held; the
     * pending fields carry the request across.
     */
    private void requestSettingsPermission(final int requestCode, final int id) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = id;
        
        int resId = R.string.write_settings_permission_request;
        
        showConfirmDialog(getString(resId),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.JalteRen.ringthonepubgmobileofflinefree"));
                            startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
                            break;
                        }
                        
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands the given playlist to the audio service, keeping the current
     * track if the service was playing an older copy of the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                
                // When the old playlist already matches ours, only the playback state is copied.
                // When it is not the same playlist at all, the method returns before setPlaylist,
                // so the service keeps playing its own list.
                if (! oldPlaylist.matches(playlist)) {
                    if (! oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The current track is kept by index when the new copy has the same item
                    // there. Otherwise the item is searched for, then its uri. Example: a track
                    // that moved from index 4 to 2 after a reload is found at 2 and set current.
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    if ((currentTrack == -1) ||
                        (! AudioItem.areSame(newPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem()))) {
                        AudioItem currentItem =
                            audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new copy takes over the playback state from the service.
                newPlaylist.playbackState =
                    audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a non-modal Toast. This should be used only for status messages,
     * not warnings or errors.
     * @param message The status message to show.
     */
    private void showToast(String message) {
        if ((message != null) &&
            (message.length() > 0)) {
            int duration = Toast.LENGTH_SHORT;
            // One Toast is created on first use with empty text and reused for every later
            // message.
            if (toast == null) {
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the music controls; -1 takes the colors from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 leaves primaryColor unchanged, so the color set before stays in use.
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        // secondaryColor starts as the primary color and becomes the theme's inactive color when a
        // toolbar theme exists. It tints the shuffle and repeat indicators; every other control
        // takes the primary color.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemeStyle(this, themeResId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones a phone radio. Each failure shows a long toast and returns. On success, the
     * item, folder and type go to SetRingtoneService, whose broadcasts SetRingtoneReceiver is
     * registered for.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without a phone radio only the ringtone type is refused; notification and
                    // alarm sounds still go through.
                    if ((! hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the position as current on our playlist, hands the playlist to the service and starts
     * its play action with the track index. If the adapter has no item there or no service is
     * bound, only the current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? (AudioItem) adapter.getItem(position) : null) != null &&
            (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // If not yet bound, it binds with the same intent and leaves the refresh to
            // onServiceConnected.
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Returns "audio_event": the analytics name lower-cased with "_event" appended.
     */
    private static String getEventName() {
        String analyticsName = "Audio";
        
        return analyticsName
            .toLowerCase() +
            "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelResId;
        
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelResId = R.string.ringtone;
                break;
            }
            
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelResId = R.string.notification_sound;
                break;
            }
            
            case RingtoneManager.TYPE_ALARM: {
                labelResId = R.string.alarm_sound;
                break;
            }
            
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        
        return getString(labelResId);
    }

    /**
     * statusText is updated even when the view is missing, because the receivers compare against
     * it and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Seeds the manager's current playlist with one built from folder, modes and id only. It then
     * asks the manager to fill it from the four resource arrays and save it to the JSON file
     * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio490037_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio490037/playlist_923303_417767_490037";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio490037_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio490037_track_files);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio490037_track_titles);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio490037_track_descriptions);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio490037_track_types);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
            "Audio490037_playlist.json");
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Redraw the playlist view.
     * 
     * This should be called every time a new playlist is set, including
     * when we create. It also starts a pending auto-play track if the
     * service is not already playing this playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio490037));
        }
        else {
            PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        
        // Restore the last list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is written by savePlaylistState on pause and before a refresh.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        if ((playlist != null) &&
            (audioService != null)) {
            // A requested track starts if the service is stopped, or paused on another playlist,
            // and is consumed either way. Example: launching with AutoPlayTrack 3 while the
            // service is paused on this list leaves it paused and drops the request.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist =
                    playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && (! playingPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no requested track and no auto-play pending, the method ends here and
                // leaves needsAutoPlay untouched.
                if (! needsAutoPlay) {
                    return;
                }
                boolean playingPlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    ((audioService.isPaused()) &&
                     (! playingPlaylist))) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Uses a named file instead of getPreferences, so the stored shuffle and repeat modes are not
     * tied to this activity class's name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.AudioActivity", 0);
    }

    /**
     * Lookup order: stored preference (OFF when the key is absent), else the playlist's mode, else
     * the service's, else OFF. valueOf throws if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is) plus the playlist's playback state and
     * current index in this activity's own preferences. refreshPlaylistView scrolls back to
     * listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return Whether the audio service is playing the playlist shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        // isSameAs is called with the service's playlist, which may be null.
        boolean result = (audioService != null) &&
            (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist()));
        
        return result;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
     * without a radio, means none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /*
     * If the refresh item isn't there yet, remember to show the progress
     * once it is.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also drops any pending request, so onCreateOptionsMenu will not start the spinner later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service. When it plays our playlist, the bar gets the
     * duration as max, the position, both times and a seek listener. Otherwise everything resets
     * to 0:00 with the no-track title and the rows are redrawn. Without a seek bar in the layout,
     * nothing changes.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces ours only when none is shown or the no-track
                    // text is, so a now-playing or error text set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00 instead of being formatted.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while our playlist is playing. Progress set by
                // code reaches the same callback with fromUser false and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so it is placed there before
     * the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.action.SAVE",
            null, this, Audio490037_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
            "Audio490037_playlist.json");
        Audio490037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * After stopping, the time is made visible again, because the blink may have left it
     * invisible.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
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
     * Each entry uses its action code as group id and the row position as item id, which
     * onContextItemSelected reads back. Track info is offered only when an item exists at the
     * position, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) &&
            (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if ((showRingtoneMenu) &&
                (hasPhoneService())) {
                menu.add(CONTEXT_MENU_SAVE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CONTEXT_MENU_SAVE_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(CONTEXT_MENU_SAVE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }        
    
    @Override
    protected String getActivityTitleForAnalytics() {
        String analyticsName = getString(R.string.Audio490037_activity_title);
        
        return analyticsName;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /*
     * Returns from the system screen that grants the write settings permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        if (requestCode == ACTIVITY_REQUEST_CODE) {
            if (canWriteSettings()) {
                // The save resumes through saveTrackWithPermission, which may now have to ask for
                // the storage permission too.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    saveTrackWithPermission(pendingRequestCode,
                        pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Routes the control buttons. Play, pause and stop reach the service as start-service intents
     * using the action names the service reports.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands over our playlist again, so pressing it switches the service to
                    // this list, starting at our current index (0 without a playlist).
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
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
            case R.id.prev: {
                // Previous and next move the service when it plays this list; otherwise they only
                // move our current index and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    // If we're playing the same list we were showing,
                    // skip to the previous track
                    Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                     playlist.previous();

                     RecyclerView.Adapter adapter =
                         recyclerView.getAdapter();
                     if (adapter != null) {
                         adapter.notifyDataSetChanged();
                     }
                }
                else {
                    Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    // If we're playing the same list we were showing,
                    // skip to the next track
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }                
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
               }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                /*
                 * Tapping cycles off -> one track -> all tracks -> off.
                 */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                    
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * The item id is the row position and the group id the action, as set by
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        boolean refresh = false;
        int position = item.getItemId();
        
        if (position != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Showing the progress dialog reaches onPrepareDialog, which starts
                            // the fetch for trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_SAVE_RINGTONE: {
                    if (showRingtoneMenu) {
                        // Setting a sound needs write-settings first, then storage. Each step can
                        // detour through a dialog and resume from its result callback.
                        if (canWriteSettings()) {
                            saveTrackWithPermission(CONTEXT_MENU_SAVE_RINGTONE, position);
                            return true;
                        }
                        requestSettingsPermission(
                            CONTEXT_MENU_SAVE_RINGTONE, position);
                        return true;
                    }
                    break;
                }
                
                case CONTEXT_MENU_SAVE_NOTIFICATION: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(CONTEXT_MENU_SAVE_NOTIFICATION, position);
                            return true;
                        }
                        requestSettingsPermission(
                            CONTEXT_MENU_SAVE_NOTIFICATION, position);
                        return true;
                    }
                    break;
                }
                
                case CONTEXT_MENU_SAVE_ALARM: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(CONTEXT_MENU_SAVE_ALARM, position);
                            return true;
                        }
                        requestSettingsPermission(
                            CONTEXT_MENU_SAVE_ALARM, position);
                        return true;
                    }
                    break;
                }
                
                case CONTEXT_MENU_SHARE: {
                    if (showShareMenu) {
                        AudioItem shareItem;
                        if (playlist != null) {
                            shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                // Shares the decorated title as plain text with ACTION_SEND; with
                                // no label, the app name is used instead.
                                String htmlExtra =
                                    buildTrackLabel(shareItem);
                                
                                if (htmlExtra.length() == 0) {
                                    htmlExtra = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, sourceId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, htmlExtra);
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Builds a pending play intent for this track and a pending load intent for the
                // saved playlist, and gives them to the download as its autoplay intent.
                case CONTEXT_MENU_CACHE_TRACK: {
                    if (playlist != null) {
                        /*
                         * Download this track and play it once it's downloaded.
                         */
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) &&
                            (audioItem.isDownloadable()) &&
                            (! audioItem.type.isLiveStream())) {
                            // A new request code per call keeps each play PendingIntent separate.
                            // With a reused code and an equal intent, flag 0 would return the
                            // existing PendingIntent with its old extras.
                            int nextRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            
                            Intent audioPlayIntent = new Intent(
                                "com.JalteRen.ringthonepubgmobileofflinefree.audio.action.PLAY", null, this,
                                AudioService.class);
                            audioPlayIntent.putExtra(
                                "com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX",
                                position);
                            audioPlayIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE",
                                0);
                            if (currentPlaylist != null) {
                                audioPlayIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            audioPlayIntent.putExtra(
                                "com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio490037_PlaylistManager.getActionPrefix());
                            if ((itemTitle != null) && (! itemTitle.isEmpty())) {
                                audioPlayIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TITLE",
                                    itemTitle);
                            }
                            Intent loadIntent =
                                Audio490037_PlaylistManager.createLoadIntent(
                                    this, "Audio490037_playlist.json");
                            audioPlayIntent.putExtra(
                                "com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));

                            PendingIntent audioPlayPendingIntent =
                                PendingIntent.getService(this, nextRequestCode,
                                    audioPlayIntent, 0);

                            if (audioPlayPendingIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the same request goes to AudioCacheService as a
                                // DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true,
                                        audioPlayPendingIntent);
                                }
                                else {
                                    intent = new Intent(
                                        "com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                        audioItem.uri);
                                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", true);
                                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT",
                                        audioPlayPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                
                // Same checks as caching, but the download is started without autoplay.
                case CONTEXT_MENU_PREFETCH_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);
                        if ((audioItem != null) &&
                            (audioItem.isDownloadable()) &&
                            (! audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadIfNeeded(audioItem.uri);
                                return true;
                            }
                            intent = new Intent(
                                "com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if ((playlist != null) &&
                        (cacheService != null)) {
                        AudioItem audioItem =
                            playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_PLAY_CACHED_OR_STREAMING:
                case CONTEXT_MENU_PLAY: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                
                // Pause and stop act only on the current track of the playlist the service is
                // playing; other rows fall through to the final return.
                case CONTEXT_MENU_PAUSE: {
                    if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent startIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(startIntent);
                        return true;
                    }
                    break;
                }
                
                case CONTEXT_MENU_STOP: {
                    if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent startIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(startIntent);
                        return true;
                    }
                    break;
                }
                
                // Seeks to 0 only when the row is the current track of the playing list. The cache
                // progress entry is zeroed in both branches when a cache service exists, and the
                // rows are then redrawn.
                case CONTEXT_MENU_RESET_TRACK: {
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUrl(position), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(position), 0);
                            refresh = true;
                        }
                        
                        if (refresh) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                
                case CONTEXT_MENU_REMOVE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);
                        
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            intent = new Intent(
                                "com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        
        // Handled groups that did not return early, including refused ones, still report the item
        // as consumed.
        return true;
    }
    
    /**
     * Inflates the control stub, wires the buttons, restores dialog and title state, then gets the
     * playlist, either by a manager request or by building it directly. Theme colors are applied
     * last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {     
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio490037_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton buttonControl =
                (ImageButton) findViewById(R.id.prev);
        if (buttonControl != null) {
            buttonControl.setOnClickListener(this);
        }
    
        buttonControl =
                (ImageButton) findViewById(R.id.next);
        if (buttonControl != null) {
            buttonControl.setOnClickListener(this);
        }

        buttonControl =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonControl != null) {
            buttonControl.setOnClickListener(this);
        }

        buttonControl =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonControl != null) {
            buttonControl.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (sourceId == -1) {
            sourceId = AppInfo.getAppId(this);
        }
        
        boolean restoringTrackInfo;
        
        // Everything needed to reopen the track info dialog is restored. A parcelled trackInfoItem
        // means a fetch was under way, which counts as restoring track info even when the dialog
        // flag was false.
        if (savedInstanceState != null)
        {
            // Reload the current track info
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");                
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play track is read only on a fresh start, so a recreation does not start it
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
                
        needsAutoPlay = false;

        // When the manager is already busy, no new request is sent; its broadcast will deliver the
        // playlist.
        if (! Audio490037_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio490037_track_types,
                R.array.Audio490037_track_files);

            if (playlistExpandable) {
                // The refresh action is offered only for playlists the manager expands.
                needRefreshAction = true;

                // Force a fresh load while track info is being shown or restored.
                loadPlaylist(((! showingTrackInfo) && (! restoringTrackInfo)) ? 86400000L : 0L);
            }
            else {
                // Non-expandable playlists are built at once from the four resource arrays and
                // shown; the service receives this playlist when it connects.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio490037/playlist_923303_417767_490037";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                        R.array.Audio490037_track_files,
                        R.array.Audio490037_track_titles,
                        R.array.Audio490037_track_descriptions,
                        R.array.Audio490037_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // With no saved state, both flags are recomputed; after recreation they keep the
                // values restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio490037_track_types,
                    R.array.Audio490037_track_files);
            }
            if (Audio490037_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme; onToolbarSwatchReady
        // may recolor the controls later.
        applyThemeColors(-1);
    }
        
    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill, and OK
     * or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        ProgressDialog progressDialog;
        
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                    LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                
                AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
                
                dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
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
                    })
                    .create();
                return dialog;
            }
            
            case DIALOG_GETTING_TRACK_INFO: {
                
                progressDialog = new ProgressDialog(this);
                
                progressDialog
                    .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch with interruption and removes the dialog, so it is
                // built afresh next time. Without a running task nothing is cleared.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {                            
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                
                return progressDialog;
            }
            
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and a spinner asked for earlier
     * is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * Cases that leave menuHandled false pass the item on to the base class; the shuffle items do
     * so even after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuHandled;
        Intent intent;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                menuHandled = true;
                break;
            }
            // The scroll position is saved first, because refreshPlaylistView scrolls back to it
            // once the expanded playlist arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                menuHandled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuHandled = true;
                    break;
                }
                menuHandled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuHandled = true;
                    break;
                }
                menuHandled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuHandled = true;
                    break;
                }
                menuHandled = false;
                break;
            }
            // Share text prefers the service's now-playing title, with a stream's uri appended.
            // Without a service track it uses our current item's label, and finally the app name.
            case R.id.share: {
                String htmlExtra = "";
                
                if ((audioService != null) &&
                    (audioService.hasTrack())) {
                    String metadataTitle = audioService.getTrackTitle();
                    if ((metadataTitle != null) &&
                        (metadataTitle.length() > 0) &&
                        (! metadataTitle.equals(getString(R.string.no_track)))) {
                        htmlExtra = getString(R.string.listening_to, metadataTitle);
                    }
                    
                    AudioItem audioItem =
                        audioService.getCurrentItem();
                    if ((audioItem != null) &&
                        (audioItem.isStream())) {
                        if (htmlExtra.length() > 0) {
                            htmlExtra += " ";
                        }
                        htmlExtra += audioItem.uri;
                    }
                } else if ((this.playlist != null) &&
                    (this.playlist.getCurrentIndex() != -1)) {
                    htmlExtra = buildTrackLabel(
                        this.playlist.getCurrentItem());
                }

                if (htmlExtra.length() == 0) {
                    htmlExtra = getString(R.string.listening_to,
                        AppInfo.getAppName(this, sourceId));
                }
                
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, htmlExtra);
                startActivity(intent);
                
                menuHandled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuHandled = false;
                break;
            }
            
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                menuHandled = false;
                break;
            }
            
            case R.id.stop: {
                if (audioService != null) {
                   intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                   startService(intent);
                }
                menuHandled = true;
                break;
            }
            default: {
                menuHandled = false;
                break;
            }
        }
        
        if (! menuHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Saves the list position and current track every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        savePlaylistState();
        
        configRetained = false;
    }
    
    /*
     * Fills in the track info dialog, or starts fetching the track info for
     * the "getting track info" dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            // Title, artist, album, stream status and description each show their heading, divider
            // and text only when non-empty; the title shows a no-title string instead.
            if ((showingTrackInfo) &&
                (trackInfoView != null)) {
                TextView fieldText =
                    (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (fieldText != null) {
                    if ((trackTitle != null) &&
                        (trackTitle.length() > 0)) {
                        fieldText.setText(trackTitle);
                    }
                    else {
                        fieldText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View headingView =
                    trackInfoView.findViewById(R.id.artist_heading);
                View lineView =
                    trackInfoView.findViewById(R.id.artist_line);
                fieldText =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackArtist != null) &&
                    (trackArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (fieldText != null) {
                        fieldText.setText(trackArtist);
                        fieldText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }                    
                }
                
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                fieldText =
                    (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) &&
                    (trackAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);                        
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (fieldText != null) {
                        fieldText.setText(trackAlbum);
                        fieldText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);                        
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }                    
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                fieldText =
                    (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) &&
                    (trackYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);                        
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (fieldText != null) {
                        fieldText.setText(trackYear);
                        fieldText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);                        
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }                    
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                fieldText =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) &&
                    (trackShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (fieldText != null) {
                        fieldText.setText(trackShoutcast);
                        fieldText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }                    
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                fieldText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) &&
                    (trackDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (fieldText != null) {
                        fieldText.setText(trackDescription);
                        fieldText.setVisibility(View.VISIBLE);

                        /*
                         * Restore the scroll position once the text has been laid out.
                         */
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { 
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY); 
                                            } 
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }                    
                }
            }
            
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream metadata unless the uri is the last one that failed. Other
            // items are read from a bundled asset or from the page at their uri.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        MetadataTrackListener metadataListener =
                            new MetadataTrackListener(this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    /*
                     * This page failed last time, so show the info we already have.
                     */
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = audioItem;

                TrackInfoListener infoListener =
                    new TrackInfoListener(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    infoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = (playlist != null)
                            ? playlist.folder
                            : "Audio490037/playlist_923303_417767_490037";
                        // Example: folder f and file a.mp3 open f/a.mp3; a null or empty folder
                        // opens a.mp3 alone.
                        String assetPath = ((folder != null) && (! "".equals(folder)))
                            ? folder + "/" + fileName
                            : fileName;
                        // openFd throws IOException for a missing or compressed asset, which the
                        // catch below handles.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        // The task fields are cleared and the failure is posted to the handler, so
                        // a later request can try again.
                        e.printStackTrace();
                        
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFailedRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                HtmlInfoTask htmlTask = new HtmlInfoTask(infoListener);
                infoTask = htmlTask;
                htmlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // There is no item to fetch, so an error runnable is posted instead.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item =
            menu.findItem(R.id.shuffle_mode);
        
        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();
            
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }

                item =
                    shuffleModeMenu.findItem(itemId);
                
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        item =
            menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case OFF:
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                item = repeatModeMenu.findItem(itemId);
                
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Note that it can pass an empty array if it's cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // A grant starts the save for pendingTrackIndex, and a denial or empty result starts
        // nothing. The pending fields are cleared afterwards in every case.
        switch (requestCode) {
            case CONTEXT_MENU_SAVE_RINGTONE: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            
            case CONTEXT_MENU_SAVE_NOTIFICATION: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }                        
                break;
            }
            
            case CONTEXT_MENU_SAVE_ALARM: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }                        
                break;
            }
            
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Only expandable playlists are refreshed here; statuses other than EXPANDED and SAVED leave
     * the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.reset();
            
            PlaylistStatus loadStatus =
                Audio490037_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                // Not saved since it was last expanded, so expand it again.
                expandPlaylist();
                return;
            }
            if (loadStatus == PlaylistStatus.SAVED) {
                // Reload it if it's older than a day.
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Marks the instance as kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is saved only while the
     * dialog is shown, so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) &&
            (trackInfoView != null)) {
            View scrollView =
                trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        
        outState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once, registers the three local receivers, then refreshes the
     * controls; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

        if ((! serviceBound) &&
            (! serviceBindRequested)) {
            serviceBindRequested = true;
            
            Intent startIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.START", null,
                this, AudioService.class);
            startIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.JalteRen.ringthonepubgmobileofflinefree.Audio490037.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver =
                new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistReceiver, filter);
            }
        }
        
        // Until the service connects, this shows the no-track state; onServiceConnected refreshes
        // it again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds and unregisters. It also drops the view references that the next start
     * looks up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already busy with it.
        if ((playlistExpandable) &&
            (! Audio490037_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistReceiver);
            playlistReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control background alone, and a listTextColor of -1 makes
     * applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
        int listTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout linearlayoutMusicControls =
                (LinearLayout) findViewById(R.id.music_controls);

            if (linearlayoutMusicControls != null) {
                linearlayoutMusicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(listTextColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }    
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the
     * cached files and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity. It must be set before execute, because doInBackground reads it with
         * no null check.
         */
        Audio490037 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a service, the loop also marks the playing, streaming or paused state of the
            // current item and sets stale playing states to STOPPED. Without one, it only matches
            // the cached flags to the files on disk. The loop checks isCancelled before each item.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Cached files count only when CachePrefs.isCacheEnabled is true; queued items are
                // downloaded only when CachePrefs.isAutoDownload is true.
                boolean storageReadable = CachePrefs.isCacheEnabled();
                boolean storageWritable = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty(), and
                    // isCurrent is only acted on together with playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached flag without a readable file is cleared. A DOWNLOADED
                                // entry becomes cached when its file is there, or is set back to
                                // NONE when it is not.
                                if (cacheItem.cached) {
                                    if (! (storageReadable && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (storageWritable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                                        activity.cacheService.downloadIfNeeded(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                    ((! playingThisPlaylist) || (! isCurrent))) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: streaming, playing
                            // from a file, or paused. A stopped service leaves it unchanged
                            // through continue.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Tells onPostExecute whether any entry changed and the rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread and does nothing after a cancel or when no entry changed.
            if ((! isCancelled()) && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
