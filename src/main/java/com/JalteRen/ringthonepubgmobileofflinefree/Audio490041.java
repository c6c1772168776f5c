/*
 * Shows one screen's audio playlist and drives a bound AudioService. onCreate builds the list from
 * resource arrays, or asks Audio490041_PlaylistManager to load or expand a saved copy. onStart
 * binds the player and registers local broadcast receivers, and onStop saves the list and
 * unregisters them. The service connection and the manager's loaded and expanded broadcasts hand
 * the shared Playlist to the service, while the service's state, position and title broadcasts
 * redraw the transport bar only when it plays this list. Row context menus carry the action as
 * group id and the row index as item id.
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
 * Implements the transport button click listener and the adapter's row click and context menu
 * callbacks, so one instance is the listener for all of them.
 */
public class Audio490041 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity. showTrackInfo and the asset error path use it to move dialog work out of lookup
     * task callbacks.
     */
    private final Handler handler = new Handler();
    // CONSTANTS
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle"; // serialized String
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum"; // serialized String
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist"; // serialized String
    private static final String TRACK_INFO_YEAR = "TrackInfoYear"; // serialized String
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast"; // serialized String
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription"; // serialized String
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY"; // serialized int
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. GETTING_TRACK_INFO
     * holds the parcelled AudioItem whose info lookup was still running.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra naming a track index to play once the service is connected. A missing extra
     * gives NONE (-1), which means no auto play.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    private static final String STATUS_TEXT = "StatusText";
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppId. The share texts pass it to
     * AppInfo.getAppName when no track text was built.
     */
    int fallbackTitleResId = -1;

    /**
     * NONE is the missing-value default for the auto play extra. SHOW_TRACK_INFO and
     * GET_TRACK_INFO are dialog ids for showDialog, which is a separate number space from the
     * context menu group ids below; this is why SHOW_TRACK_INFO and NOTIFICATION can both be 2.
     */
    private static final int NONE = -1;
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GET_TRACK_INFO = 3;
    /**
     * Context menu group ids. onCreateItemContextMenu adds items under these groups with the row
     * position as item id, and onContextItemSelected switches on the group to pick the action.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int PLAY = 14;
    private static final int PAUSE = 16;
    private static final int RESUME = 15;
    private static final int STOP = 17;
    private static final int RESTART = 18;
    private static final int DOWNLOAD = 11;
    private static final int DOWNLOAD_IF_NEEDED = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int DELETE_FILE = 19;
    /**
     * Permission request codes 1 to 3 equal RINGTONE, NOTIFICATION and ALARM. This lets
     * setSoundWithPermission take such a value as its sound type and pass it straight to
     * requestPermissions, and lets onRequestPermissionsResult map each code back to a
     * RingtoneManager type.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST__SET_RINGTONE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST__SET_NOTIFICATION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST__SET_ALARM = 3;
    /**
     * Request code for the system write settings screen. onActivityResult retries the pending
     * sound when a result comes back with this code.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE__SET_SOUND = 50;
    /**
     * Maximum age of the saved playlist file, passed to the manager's LOAD action; 86400000 ms is
     * 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE_MS = 86400000L;
    /**
     * Preference keys in the PREFS_NAME file, whose stored values are enum names read back with
     * valueOf. The shuffle key's text differs from its constant's name, so saved settings depend
     * on the key string, not on the constant's name.
     */
    private final static String SHUFFLE_MODE = "PLAYLIST_MODE";
    static final String PREFS_NAME = "com.JalteRen.ringthonepubgmobileofflinefree.AudioActivity";

    private final static String REPEAT_MODE = "REPEAT_MODE";

    private int toolbarColor;
    /**
     * Sound type and row position waiting for a permission or settings screen to answer. -1 in
     * either field means nothing is pending, and the dialogs and result callbacks set both back to
     * -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    int trackInfoScrollY;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;

    /**
     * Tints for active and inactive controls. applyThemeColors replaces both, using the toolbar
     * theme or the swatch color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback. serviceBinding marks a bindService call
     * already made, so onStart does not bind a second time while it waits for the callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Whether the various features are allowed on this screen
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Set when the track resource arrays describe a list that the manager must expand. It decides
     * whether a Refresh menu item exists and whether onStop saves the playlist to JSON.
     */
    private boolean playlistExpandable;
    /**
     * Auto play requests. autoPlayTrack holds an index from the launching intent, and
     * autoPlayPending asks for the first track. The service connection and refreshList consume
     * whichever is set, and whichever of them first has both a playlist and a service does so.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    private static boolean enabled = true;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;

    /**
     * State of the track info dialog. It is kept in fields and saved to the bundle so that
     * onPrepareDialog can refill the dialog after a rotation. trackInfoScrollY is the
     * description's scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being looked up. onPrepareDialog for GET_TRACK_INFO reads it, and
     * it is cleared when a result arrives or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Shared by all instances; isParentReachable queries it with this activity and the "material"
     * key.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * The running info lookup, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * lastBadHtml holds the last stream URL whose metadata fetch reported an error, and it
     * survives rotation in the bundle under this key. It is volatile so that a write made from
     * another thread is seen by the UI thread.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Local broadcast plumbing. onStart creates and registers each receiver only while its field
     * is null, and onStop unregisters it and sets the field back to null.
     */
    private LocalBroadcastManager localBroadcasts;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * refreshPending remembers a progress request made before the Refresh menu item existed.
     * refreshNeeded says whether that item is kept in the menu at all, and refreshItem is the
     * inflated item.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;
    private boolean refreshNeeded;

    /**
     * The list shown on this screen. It may be a different object from the one the service holds;
     * isSameAs decides whether the two count as the same list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheLoader;
    private SyncCacheTask syncTask;
    /**
     * Services obtained through ServiceBinder in the connection callbacks. Both stay null until
     * bound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean cacheBound;
    /**
     * Views looked up lazily by the setters and by refreshPlayerUi. onStop nulls titleView and
     * progressBar so that they are found again after a restart.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean titleBlinkOn = false;


    /**
     * Receives the AudioService binding started in onStart or in playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. The cast expects the binding to deliver
            // a ServiceBinder whose reference is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true; // if we add our own service, we must also keep track of the bound state

            // The UI is redrawn before the playlist checks below, so it first reflects whatever
            // list the service already holds.
            refreshPlayerUi();

            // A service that is paused on this list restarts the blinking time display, because a
            // new activity instance starts with a steady one.
            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two lists. If the service already holds a non-empty list that
            // isSameAs this one, the screen adopts the service's object along with its current
            // index and state. A service with no list or an empty one is given this screen's list
            // instead. A service holding a different non-empty list is left alone.
            if ((playlist != null) && (audioService != null)) {

                Playlist p = audioService.getPlaylist();
                if ((p != null) && (p.size() != 0)) {

                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        // startIndex is reset to 0 and auto play is switched off whenever a list
                        // is adopted or handed over, both here and in playTrack.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }

                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto play runs only after the service is known and the lists are reconciled. An
                // explicit track index wins over autoPlayPending, and both are cleared so that a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            // The icons are refreshed from the saved modes now that the service can supply
            // fallbacks.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it calls switchCache with "audio_cache.dat" and
     * then passes "Audio490041_cache.dat" to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490041_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Receiver for the Service.
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the player's local broadcasts. Every broadcast is dropped unless the service is
         * playing this screen's list, so broadcasts about another list leave this screen's
         * controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED".equals(action)) {

                // When the service state changes, find out what the new state is
                String stateDescription = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATE");
                intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is turned back into an enum with valueOf.
                // Each case updates the transport bar for that state.
                switch (AudioService.PlaybackState.valueOf(stateDescription)) {
                    // Preparing shows the pause button at once and resets progress to zero, so the
                    // bar looks active while the track is still loading.
                    case Preparing:

                        if (audioService != null) {
                            // The title comes straight from the service for the track that is now
                            // loading.
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Reset the displayed time to zero
                        if (progressBar == null) {
                            // onStop may have nulled the seek bar, so it is looked up again before
                            // being reset.
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // The title is cleared only when it shows something other than the no
                        // track text, so that message stays visible.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws the whole bar, and that redraw restarts the one-second
                    // position polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused hides the pause button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so that each row can show the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED".equals(action)) {

                // This is sent by the service and contains the current playback position.
                if (progressBar != null) {
                    // The position is in milliseconds. The seek bar's max was set to the service's
                    // duration in refreshPlayerUi, so the progress and the max share one unit.
                    int millis = intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(millis);
                    setCurrentTime(TimeFormatter.format(millis));
                }

            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no track message. Non-empty text is blanked while the
                // service is stopped and the title is not the no track text, which matches the
                // Stopped case above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR".equals(action)) {

                // An error message from the service replaces the title. A broadcast without a
                // message changes nothing.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED take the manager's current
     * playlist, reapply the saved repeat and shuffle modes and make it the screen's list.
     * NOT_LOADED falls back to expanding the list from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // sameList is decided against the old list before that list is replaced. It is
                // false with no service or when the service holds some other list, and true when
                // the service holds this list or no list at all.
                boolean sameList;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    sameList = false;
                } else {
                    sameList = true;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager passes its result through its static current playlist, not through
                // the intent.
                Playlist p = Audio490041_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The loaded file's own modes are overwritten with the preferences, so the
                    // user's last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before refreshList, so the adapter receives the list with the
                    // current index already carried over from the service.
                    syncAudioToPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Only the LOADED path saves the list here. The EXPANDED path instead relies
                    // on the SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                    savePlaylist();

                    // If we should be synched to the audioService, then it should be the playlist it is playing
                    if (sameList) {
                        // A service that was playing the old copy of this list is given the new
                        // object, so its playback follows the refreshed list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }

                    }

                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be loaded, so expand it instead.
                expandPlaylist();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This path mirrors LOADED, except that it does not save the list, redraw the
                // transport bar or restart the blinker.
                boolean sameList;

                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    sameList = false;
                } else {
                    sameList = true;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist p = Audio490041_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncAudioToPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // If we should be synched to the audioService, then it should be the playlist it is playing
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                // The spinner started by expandPlaylist stops whether or not a list came back.
                stopRefreshProgress();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error stops the refresh spinner; loading and saving errors
                    // leave the UI as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    // Keep the audio service's playlist position in step with a newly loaded playlist.
    private void syncAudioToPlaylist(Playlist addPlaylist) {
        if ((audioService != null) && (addPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {

                // Playlist.prepare() runs before the comparison. matches is checked against the
                // screen's playlist field, which the callers have already set to addPlaylist. When
                // the lists match, the index search is skipped and only the playback state is
                // copied.
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {

                    // A service playing some other list keeps it. The method returns before
                    // setPlaylist, so a reload does not take over another screen's playback.
                    if (!audioServicePlaylist.isSameAs(addPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the new list holds the same item at
                    // that index. Example: the service plays index 3, and after a reload that
                    // track sits at 5; getItem(3) differs, indexOf finds 5, and 5 becomes the
                    // current index. An index that fails isValidIndex, such as -1 when neither the
                    // item nor its URI is found, leaves addPlaylist's current index unchanged.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(addPlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The track may have moved, so look for it
                            index = addPlaylist.indexOf(item);

                            // If the track was not found, search by URI.
                            if (index == -1) {
                                index = addPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // If the index into the new playlist is valid, save it.
                    if (addPlaylist.isValidIndex(index)) {
                        addPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied, so the new list carries the state the
                // service is in.
                addPlaylist.playbackState = audioService.getState();
            }
            // This is also reached when the service had no list, in which case it receives
            // addPlaylist directly.
            audioService.setPlaylist(addPlaylist);
            audioService.startIndex = 0;
        }
    }


    // Blinks the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {

            // Each tick flips the current time's visibility. With no time view yet, the flag does
            // not change.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, reposting itself through the seek bar. The
     * chain ends when playback stops, when the service is gone or when the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                int seekPosition = audioService.getPosition();
                // -1 means there is no position yet. The label then shows 0:00, and the
                // ProgressBar clamps the -1 to its range.
                if (seekPosition != -1) {

                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {

                    progressBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };


    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album and year "Y"
     * give "Song (A, Y)", and a title with only an album "B" gives "Song (B)". A stream appends a
     * space and its URI. Without a title the URI alone is used, and with neither the text is
     * empty. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem currentItem) {
        String text = "";

        if ((currentItem != null) && (currentItem.title != null) && (currentItem.title.length() > 0)) {

            text = currentItem.title;

            String artist = currentItem.artist;
            String album = currentItem.album;
            String year = currentItem.year;
            // Each part counts only when it is non-null and non-empty.
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            // The stream URI is appended here only for titled items; the branch below covers
            // untitled ones.
            if (currentItem.isStream()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += currentItem.uri;
            }


        } else if ((currentItem != null) && (currentItem.uri != null) && (currentItem.uri.length() > 0)) {
            text = currentItem.uri;
        } else {
            text = "";
        }

        text = getString(R.string.listening_to, text);


        return text;
    }

    // Fill the track info fields from the item and any stream metadata.
    private void fillTrackInfo(AudioItem item, StreamMetadata info) {
        String text;
        // The result is compared by identity with StreamMetadata.empty(), and only a real result adds
        // the stream status block and the now playing line. Artist, album and year are always
        // cleared, so their sections in the dialog are hidden.
        if ((info != null) && (info != StreamMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            // With a non-empty description, the title becomes the item title, then a blank line,
            // then the description.
            trackInfoTitle = info.getDescription().length() > 0 ? item.title + newline + newline + info.getDescription() : item.title;
            // Five lines are built: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined with the platform line separator.
            text = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item's own description is kept for both streams and files.
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task's callbacks, and directly for a URL that failed before. The
     * task and pending item are cleared at once, but the dialog swap is posted to the handler, so
     * it runs on the handler's thread after the current callback returns.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than only dismissed, so the next
                    // GET_TRACK_INFO request makes onCreateDialog build it again with a fresh
                    // cancel listener.
                    removeDialog(GET_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // A freshly filled dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last URL that failed. GET_TRACK_INFO uses it
     * to avoid fetching metadata for that URL again.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Maps a cache path to a file through the cache service and checks that the file exists. It
     * returns false with no service or an empty path.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Builds a row's menu. Each item's group id is the action and its item id is the row position,
     * so onContextItemSelected can recover both. Example: a long press on row 4 adds SHARE with
     * item id 4. An invalid position or a null playlist leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);


            if (item != null) {

                menu.setHeaderTitle(item.title);

                // Track info is offered only for a real item; a null item gets a generic header.
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // The ringtone entry requires telephony, the same check that setAsSound applies.
                if (isCellPhone()) {
                    menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Loads either a saved repeat mode (from shared preferences) or the playlist's repeat mode
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The stored enum name is parsed, with OFF as the default when nothing is stored. The
            // fallbacks below apply when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    // Loads either a saved shuffle mode (from shared preferences) or the playlist's shuffle mode
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Uses the same scheme as loadRepeatMode, with SEQUENTIAL as the default name.
            mode = Playlist.ShuffleMode.valueOf(settings.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Builds "audio_event" from the lowercased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // PlaylistAdapter.ItemClickListener interface
    @Override
    public final void onItemClick(int position) {

        // Negative positions are ignored, so -1 never reaches playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Named preference file for the shuffle and repeat modes. It is separate from the
     * activity-private file that savePlaybackState and refreshList use through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the screen's list, the toolbar
     * icon and the preference file, which is written synchronously with commit. A null or empty
     * message skips the toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);

        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());

                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused, so quick taps replace its text instead of showing
     * several toasts one after another.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Update indicator in the toolbar
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {


        // The shuffle indicator is tinted inactive for SEQUENTIAL and active for SHUFFLE. The
        // SHUFFLE case keeps whatever drawable is already set.
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (mode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Update indicator in the toolbar
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        // ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
        // drawable and differ only by tint.
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the shuffle mode. Remember it and put it into effect.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The screen's list is reshuffled each time SHUFFLE is chosen; choosing SEQUENTIAL only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;


            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's list gets the same mode even when it is a different list from this
        // screen's.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded;

                // The shuffle is skipped when isSameOrder reports the service's list in the same
                // order as the screen's. That covers the case where both are one object, which the
                // shuffle above has already reordered. With no screen list, the service's list is
                // shuffled.
                shuffleNeeded = (playlist != null) ? !servicePlaylist.isSameOrder(playlist) : true;


                if (shuffleNeeded) {

                    servicePlaylist.shuffle();
                }
            }

        }

        updateShuffleIcon(mode);

        // The mode is saved with commit, so loadShuffleMode reads the new value at once.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());

                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Start the activity indicator in the toolbar, or defer it until the menu item exists.
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Redraws the transport bar from the service. While this list is playing, it sets the seek
     * bar's max to the duration, sets the position and the time labels, and restarts polling if
     * playback is running. Otherwise it disables the bar, zeroes the labels and shows the no track
     * title. Nothing happens when the layout has no seek bar.
     */
    private void refreshPlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {

            boolean isPlayingPlaylist =
                    (audioService != null) && (isPlayingPlaylist());

            if (isPlayingPlaylist) {
                progressBar.setEnabled(true);

                // Without a track, the bar is enabled but set to zero, and its max is left as it
                // was.
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // An existing title is kept unless the title view is missing or the title
                    // shows the no track text, so a title set by a broadcast is not replaced.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());

                    }
                    String time;
                    int seekPosition = audioService.getPosition();
                    // -1 from the service means no position yet and is shown as 0:00. The total
                    // time follows the same rule for the duration.
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        time = TimeFormatter.format(seekPosition);
                    } else {
                        progressBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    String total;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    } else {
                        total = "0:00";
                    }
                    setTotalTime(total);

                    // Polling starts only while playing; a paused track shows its position once.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }


                // A new listener is set on each redraw. Only user drags seek, and only while this
                // list is playing, but the time label follows the thumb either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if ((fromUser) && (audioService != null)) {

                            // Seek only if this playlist is the one playing
                            boolean isPlayable = (isPlayingPlaylist());


                            if (isPlayable) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // Update the appearance of the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinker and forces the time visible, because stopping during the hidden phase
     * would otherwise leave the time invisible.
     */
    private void stopBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the view on first use. If the view is missing, the call does nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * This is true only when the service holds this screen's playlist, compared with
     * isSameAs rather than identity.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * Shows one of play and pause: pause only when isPlaying is true and the service holds this
     * list. Example: called with true while the service plays another screen's list, it still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isPlayingPlaylist;
        if (isPlaying && isPlayingPlaylist()) {
            isPlayingPlaylist = true;
        } else {
            isPlayingPlaylist = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);

            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Asks the playlist manager to expand the list from this screen's resource arrays. A bare
     * builder playlist with folder, modes and id is first stored as the manager's current
     * playlist, then the intent carries the array ids and the output file. SAVE_AFTER_EXPANDING
     * asks for the result to be written. The answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio490041_PlaylistManager.class);


        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio490041/playlist_923303_417767_490041";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        // The class name serves as the playlist id, the same id that onCreate's resource builder
        // sets.
        builder.id = getClass().getName();

        // Set this playlist to be the current playlist in the playlist manager so it can be expanded.
        Audio490041_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio490041_track_files);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio490041_track_titles);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio490041_track_descriptions);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio490041_track_types);

        // This file name is shared with loadPlaylist, savePlaylist and the download's load intent.
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", "Audio490041_playlist.json");
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Indicate expansion in progress
        startRefreshProgress();

    }


    /**
     * Asks the manager to load Audio490041_playlist.json, passing milliSecs along as the maximum
     * age. That is PLAYLIST_MAX_AGE_MS in normal use, and 0 from onCreate when track info state
     * was restored. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long milliSecs) {

        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.action.LOAD",
                null, this, Audio490041_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", "Audio490041_playlist.json");
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSecs);
        startService(intent);

    }

    /**
     * Clears the spinner and any deferred request. Without a menu item, it only drops the deferred
     * request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);

        }
        refreshPending = false;
    }

    // Save the playlist through the playlist manager.
    private void savePlaylist() {
        // The list travels through the manager's static current playlist, which is set before the
        // SAVE request starts. The intent carries only the file name.
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.action.SAVE",
                null, this, Audio490041_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", "Audio490041_playlist.json");

        Audio490041_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * Stores, in the activity-private preferences, the first fully visible row, the list's
     * playback state name and its current index. With no fully visible row the position is
     * NO_POSITION (-1), which is stored as 0. refreshList reads the row index back to restore the
     * scroll.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            int completelyVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (completelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                completelyVisibleItemPosition = 0;
            }

            String key1 = "listIndex"; // index of top track in list to display
            String key2 = "playerState"; // PlaybackState enum value name
            String currentTrackKey = "currentTrack"; // index of the current track
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(key1, completelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(key2, playlist.playbackState.name());
                        editor.putInt(currentTrackKey, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Show the playlist in the list, restore the scroll position and start any pending auto play.
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as its click and context menu listener.
        // Later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490041));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the top row saved by savePlaybackState, or to 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto play is consumed here when the list arrives after the service. Playback
        // starts only if the service is stopped, or is paused on a different list. Because &&
        // binds tighter than ||, a stopped service plays even when it holds this list. Example:
        // when the service is paused on this list, nothing plays but the request is still cleared.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Also records the text in statusText, which other methods compare with the no track string
     * and which is saved across rotation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets a sound once storage permission is held, parking the type and position in pendingType
     * and pendingPosition first. Without permission, either a rationale dialog or the system
     * request follows, with the sound type as the request code, and the answer comes back in
     * onRequestPermissionsResult. With permission, it dispatches straight to setAsSound and clears
     * the pending pair.
     */
    private void setSoundWithPermission(int soundType, int position) {
        pendingType = soundType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // Rationale is shown when shouldShowRequestPermissionRationale returns true, which is
            // after an earlier denial. The dialog's OK button then requests permission with
            // pendingType as the code.
            boolean deniedOnce = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (deniedOnce) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio490041.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }

        // soundType uses the menu group ids RINGTONE, NOTIFICATION and ALARM, which equal the
        // request codes. Any other value sets nothing but still clears the pending pair.
        switch (soundType) {
            case RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    // Ask SetRingtoneService to set the track at the given position as a system sound.
    private void setAsSound(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and for ringtones a telephony device. Each failed check shows a long toast for
        // that case and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its playlist folder and the RingtoneManager type are sent to
                    // SetRingtoneService. SetRingtoneReceiver is registered for that service's
                    // RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager it also returns true.
     */
    private boolean isCellPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio490041_activity_title);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Transport and toolbar buttons. Pause and stop send the service's actions whatever list it
     * holds.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The list is handed over on every tap, so play switches the service to this
                    // screen's list if it held another. The index sent is the list's current
                    // index, or 0 with no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);

                    // PLAYER_TYPE 0 is sent here, in onStart's bind intent and in the download's
                    // PLAY intent.
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            // Prev and next go to the service only when it plays this list. Otherwise they move
            // this list's current index and redraw the rows, so a later play starts from the
            // chosen row.
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }


                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }


                break;
            case R.id.indicator_shuffle:
                // On tap, just switch to the next shuffle mode.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // On tap, just switch to the next repeat mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                // Taps cycle from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (mode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override public void onBackPressed() {


        super.onBackPressed();
    }

    /**
     * Handles the return from the write settings screen. If writing is now allowed, the pending
     * sound is retried through setSoundWithPermission, which still checks storage permission;
     * otherwise the pending pair is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == WRITE_SETTINGS_REQUEST_CODE__SET_SOUND) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingPosition != -1)) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the screen in order: views and listeners, restored state, the auto play request,
     * then the playlist. The playlist either comes from the manager, when the arrays need
     * expanding, or is built from the arrays at once. Ads and theme colors follow.
     */
    @Override public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


        // Kept for onStart and onStop, which register and unregister the receivers with it.
        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio490041_activity_title);

        // Inflate the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            stub.setInflatedId(-1);

            // Hide the stub if nothing was inflated
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them; the other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton)

                    findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)

                    findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that adapter changes do not alter its own size, so
        // it can skip relaying itself out.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the fallback title id as not yet resolved.
        if (fallbackTitleResId == -1) {
            this.fallbackTitleResId = AppInfo.getAppId(this);
        }
        boolean onlyPlayPauseButtonsWereUpdatedOnInit;
        // onlyPlayPauseButtonsWereUpdatedOnInit ends up true when a track info dialog was showing
        // or a lookup was pending. In that case it forces a maximum age of 0 in loadPlaylist
        // below.
        if (savedInstanceState != null) {
            onlyPlayPauseButtonsWereUpdatedOnInit = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = onlyPlayPauseButtonsWereUpdatedOnInit;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // A pending lookup item is restored so that onPrepareDialog for GET_TRACK_INFO finds
            // it when the progress dialog is shown again.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                onlyPlayPauseButtonsWereUpdatedOnInit = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The title shown before rotation is put back at once.
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {

                setTrackTitle(statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            onlyPlayPauseButtonsWereUpdatedOnInit = false;
        }

        Intent intent = getIntent();
        // The auto play index is read only on a fresh start, so rotations do not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, NONE);

            intent.getBooleanExtra("fromNotification", false);

        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made, and the
        // screen waits for that request's broadcast.
        if (!Audio490041_PlaylistManager.isLoading(this)) {
            // isExpandable inspects the track types and files arrays, and its result chooses
            // between loading through the manager and building the list directly.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio490041_track_types, R.array.Audio490041_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: on a fresh start the age is PLAYLIST_MAX_AGE_MS; after a rotation with
                // the info dialog open it is 0.
                long maxAgeMilliSecs = !showingTrackInfo && !onlyPlayPauseButtonsWereUpdatedOnInit ? PLAYLIST_MAX_AGE_MS : 0L;

                loadPlaylist(maxAgeMilliSecs);

            } else {
                // A list that needs no expanding is built straight from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio490041/playlist_923303_417767_490041";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio490041_track_files,
                        R.array.Audio490041_track_titles,
                        R.array.Audio490041_track_descriptions,
                        R.array.Audio490041_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();


            }
        } else {
            // Something is loading
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is recomputed; after rotation it was
                // already restored from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio490041_track_types, R.array.Audio490041_track_files);
            }
            // An expansion in progress shows the refresh spinner, which is deferred until the menu
            // exists.
            if (Audio490041_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no accent color yet, so theme colors are used until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs. SHOW_TRACK_INFO inflates the info layout into trackInfoView, which
     * onPrepareDialog fills. GET_TRACK_INFO is an indeterminate progress dialog.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // recording the dialog as showing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the lookup with interruption, forgets the
                        // item and removes the dialog, so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown. Each section, meaning
     * artist, album, year, stream status and description, shows its heading, divider and text only
     * when its text is non-empty, and hides all three otherwise.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after layout
                        // has given the scroll view its content height; a scroll applied earlier
                        // would be clamped to the empty content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == GET_TRACK_INFO) {
            // Preparing the progress dialog is what starts the lookup. Live streams are queried as
            // a stream, assets through a file descriptor, and everything else by URI; a stream's
            // status comes back through showTrackInfo and a file's tags through the listener below.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL failed last time skips the network and shows the dialog
                    // with empty metadata.
                    if (isDifferentFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        // On success, the stream metadata task reports through showTrackInfo.
                        // pendingItem stays set until then, so a rotation can restart the lookup.
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.TrackListener() {
                            @Override
                            public void onMetadata(StreamMetadata info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failing URL is recorded, so the next request for it takes
                                // the empty metadata branch.
                                lastBadHtml = url;
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                // One callback serves both file lookups. It clears the task state, fills artist,
                // album and year from the tags (empty when info is null), clears the stream status
                // and switches dialogs.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(GET_TRACK_INFO);
                        trackInfoTitle = item.title;
                        trackInfoArtist = (info != null) ? info.artist : "";
                        trackInfoAlbum = (info != null) ? info.album : "";
                        trackInfoYear = (info != null) ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(SHOW_TRACK_INFO);
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor opened under the playlist
                // folder.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        // Example: with the default folder and uri "a.mp3", the task opens
                        // "Audio490041/playlist_923303_417767_490041/a.mp3". A null or empty
                        // folder uses the uri alone.
                        String folder = playlist != null ? playlist.folder : "Audio490041/playlist_923303_417767_490041";
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GET_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are looked up by their URI.
                HtmlInfoTask task = new HtmlInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the spinner is removed in a
            // posted runnable rather than while it is being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Reads the player type, binds the player unless it is bound or already binding, registers the
     * three local receivers and redraws.
     */
    @Override protected void onStart() {

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);


        if ((!serviceBound) && !serviceBinding) {

            serviceBinding = true;
            Intent intent =
                    new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.START",
                            null, this, AudioService.class);
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection
            // completes the setup when the connection arrives.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null){
                localBroadcasts.registerReceiver(
                        audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null){
                localBroadcasts.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490041.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null){
                localBroadcasts.registerReceiver(
                        playlistReceiver, filter);
            }
        }

        // The bar is redrawn now with whatever service reference is still held, and the connection
        // callback redraws it again.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable list, cancels the cache sync, unbinds the player if
     * bound, unregisters the receivers, drops cached views and stops the refresh spinner.
     */
    @Override protected void onStop() {

        super.onStop();

        if (playlistExpandable) {

            // The save is skipped while the manager is saving, so a second save request is not
            // started on top of a running one.
            if (!Audio490041_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption also makes the sync loop stop at its next isCancelled
        // check.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Clean up connections.

        if (serviceBound) {


            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {

            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {

            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {

            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (titleView != null) {
            titleView = null;
        }


        progressBar = null;

        stopRefreshProgress();
    }

    @Override protected void onRestart() {
        super.onRestart();
        // When returning to an expandable list, an EXPANDED status from the manager triggers a new
        // expansion, and a SAVED status triggers a reload limited to PLAYLIST_MAX_AGE_MS. Other
        // statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio490041_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MS);
            }
        }
    }

    @Override protected void onDestroy() {
        // An info lookup that is still running is cancelled with interruption before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Ads load again when the base class reports a delayed load.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);

    }

    /**
     * Share is pinned to the action bar when allowed and removed otherwise. Refresh exists only
     * when refreshNeeded is set; its item is stored, and a spinner requested earlier starts now
     * that the item exists.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // Save the Refresh item so its progress indicator can be started and stopped
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshProgress();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu items that match the saved shuffle and repeat
     * modes. OFF and any other unlisted repeat mode check the off item.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {

        // It will be necessary to update the state of items in the Shuffle and Repeat submenus
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        MenuItem item = null;
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        item = null;
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off; // Default
                switch (repeatMode) {

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options menu. Shuffle items set the mode silently and still pass the item to the base class.
     * Repeat items pass it on only when there is no playlist. Refresh saves the scroll position,
     * then expands the list again.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {

            case R.id.goto_current_track:

                // Go to current track only shows the no current track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text is built from the service's title, unless that is the no track text, plus
            // the URI when the current item is a stream. Without a track in the service, it comes
            // from the screen's current item through describeTrack.
            case R.id.share: {
                String text = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    String track = audioService.getTrackTitle();
                    if (track != null) {
                        if ((track.length() > 0) && !track.equals(getString(R.string.no_track))) {

                            text = getString(R.string.listening_to, track);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                    text = describeTrack(playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to with the app name resolved from
                // fallbackTitleResId.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleResId));

                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(sendIntent);

            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Context menu actions: the group id picks the action and the item id is the row index set in
     * onCreateItemContextMenu. An item id of -1 goes to the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {

        int itemIndex = item.getItemId();

        boolean changeMade = false;

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Download and then play. A PLAY intent for AudioService carries the row index,
            // playlist id, manager prefix, title and a pending LOAD intent for the playlist file.
            // It is wrapped in a PendingIntent and given to the bound cache service, or passed to
            // AudioCacheService in a DOWNLOAD intent when that service is not bound.
            case DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {


                        // Each PendingIntent gets its own code from IdGenerator.next().
                        // PendingIntents whose intents and codes are equal are shared, and extras
                        // do not count toward equality, so distinct codes keep requests for
                        // different rows apart.
                        int requestCode = IdGenerator.next();

                        Playlist playlistToSave = playlist;

                        String title = audioItem.title;
                        // Play when download finished
                        Intent intent = new Intent(
                                "com.JalteRen.ringthonepubgmobileofflinefree.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra(
                                "com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX",
                                itemIndex);
                        intent.putExtra(
                                "com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE",
                                0);

                        if (playlistToSave != null) {
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_ID",
                                    playlistToSave.id);
                        }
                        intent.putExtra(
                                "com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio490041_PlaylistManager
                                        .getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TITLE",
                                    title);
                        }

                        // A LOAD intent for the playlist file, wrapped in its own PendingIntent
                        // with another fresh code, is placed inside the PLAY intent.
                        Intent loadIntent = Audio490041_PlaylistManager.createLoadIntent(this, "Audio490041_playlist.json");

                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);


                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);

                        if (pendingIntent != null) {
                            // The bound cache service is called directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that sets
                            // AUTOPLAY and carries the PLAY PendingIntent.
                            if (cacheService != null) {

                                cacheService.download(audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                        audioItem.uri);

                                downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;
            // Queues a download without auto play; live streams and items that are not
            // downloadable are skipped.
            case DOWNLOAD_IF_NEEDED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.downloadIfNeeded(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                    audioItem.uri);

                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }

                    }
                }
                break;
            // Deletes the row's cached file, either through the bound cache service or with a
            // DELETE intent.
            case DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }

                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case CANCEL_DOWNLOAD:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {

                            cacheService.cancelDownload(audioItem.uri);
                        }

                    }
                }
                break;
            case PLAY:
            case RESUME:
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is current in the list the service is
            // playing; other rows are ignored.
            case PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isPlayingThisTrack) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);


                    }
                }
                break;
            case STOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isPlayingThisTrack) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);


                    }
                }
                break;
            // Restart rewinds the playing row with seekTo(0) and resets its saved progress to 0.
            // For other rows only the saved progress is reset, which needs the cache service. The
            // list is redrawn when anything changed.
            case RESTART:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isPlayingThisTrack) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(itemIndex), 0);
                        }
                        changeMade = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(itemIndex), 0);
                        changeMade = true;
                    }
                    if (changeMade) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
                break;
            // Stores the item and shows the spinner; onPrepareDialog for GET_TRACK_INFO then
            // starts the lookup.
            case TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    this.pendingItem = audioItem;
                    showDialog(GET_TRACK_INFO);

                }
            }
            break;
            case RINGTONE:

                // Setting a system sound needs write settings access first and storage permission
                // second, and the request code 1, 2 or 3 travels through both steps. These cases
                // report the item as handled whether or not anything was set.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST__SET_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST__SET_RINGTONE, itemIndex);
                    }
                }
                return true;
            case NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST__SET_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST__SET_NOTIFICATION, itemIndex);
                    }
                }
                return true;
            case ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST__SET_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST__SET_ALARM, itemIndex);
                    }
                }
                return true;

            // Shares describeTrack's text for the row; a missing item or playlist shows a toast
            // instead.
            case SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {

                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleResId));

                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        } // end overall switch
        return true;
    }

    /**
     * Starts a row. It sets the list's current index, takes the item from the adapter, hands the
     * list to the service and sends a play intent with the index. If serviceBound is false while a
     * service reference is still held, the same intent is used to bind again and the UI refresh
     * waits for the connection. Nothing is sent when the item or the service is missing.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;

        if ((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX",
                    itemIndex);
            startService(intent);

            // Dropping the cached title view makes setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {

                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * Below API level 23 (M), writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the sound request and explains why access is needed. OK opens the system write
     * settings screen for this package, whose result arrives in onActivityResult with code 50;
     * cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int soundType, final int position) {
        this.pendingType = soundType;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.JalteRen.ringthonepubgmobileofflinefree"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE__SET_SOUND);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; dismissal with back
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Handles storage permission results for the three sound request codes. A grant sets the
     * parked position as the matching sound type; a denial sets nothing. The pending pair is
     * cleared after every result, including results for other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST__SET_RINGTONE:
                // grantResults can be empty when a request is interrupted, so its length is
                // checked before the first entry is read.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST__SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST__SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override protected void onResume() {

        super.onResume();

    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override protected void onPause() {

        super.onPause();


        savePlaybackState();

        configRetained = false;

    }

    /**
     * Sets configRetained before deferring to the base class; onPause clears it again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {

        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything that onCreate restores. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {



        super.onSaveInstanceState(outState);
        // pendingItem is parcelled only while a lookup is running. onCreate treats its presence as
        // a reason to load the list with a maximum age of 0.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);

        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewLayout != null) {
                trackInfoScrollY = scrollViewLayout.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);

            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Computes the tints. -1 means no accent color, so the active color becomes the primary color
     * of the toolbar theme when such a theme is set. The inactive color starts equal to the active
     * one and is derived from it through the toolbar theme when one is available.
     */
    private void applyThemeColors(int accentTextColor) {
        if (accentTextColor == -1) { // No accent color?
            int textColorAttribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            boolean foundThemeTextColor = (textColorAttribute != 0);
            if (foundThemeTextColor) {
                accentTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, textColorAttribute));
                activeColor = accentTextColor;
            }
        } else {

            activeColor = accentTextColor;
        }
        inactiveColor = activeColor;
        {
            int textColorAttribute = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (textColorAttribute != 0) {
                inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this,
                        textColorAttribute), activeColor);

            }
        }
        // Play, pause, prev, next, the title and both time labels get the active color. The
        // shuffle and repeat indicators get the inactive color until updateShuffleIcon and
        // updateRepeatIcon tint them again.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Update indicators in toolbar
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 means no swatch color. The transport bar then keeps its background, but
     * the tints are still recomputed from textColor.
     */
    @Override protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout transportLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (transportLayout != null) {
                transportLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    // Checks the cache state of each playlist item against the files and the player.
    final class SyncCacheTask extends AsyncTask {

        /**
         * Runs off the UI thread. With a player service, each item's cache record is checked
         * against its file and against the player; without one, only the file checks run. The loop
         * ends early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((playlist != null) && (cacheService != null)) {
                // The cache settings are read once per run: whether storage is enabled and whether
                // auto download is on.
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean canDownload = CachePrefs.isAutoDownload();
                if (audioService != null) {
                    boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                    // Rows are compared with the player's current item only when the service plays
                    // this list.
                    AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A record marked cached loses the flag when its file is gone or
                                // storage is off. A DOWNLOADED record becomes cached when its file
                                // exists and drops to NONE when it does not. Example: a downloaded
                                // file deleted by hand has its cached flag set to false on the
                                // next pass.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.filePath))) {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheItem.filePath)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, QUEUED items start downloading. PLAYING
                                // or STREAMING records for any row other than the current row of
                                // this playing list become STOPPED.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadIfNeeded(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingThisList || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // record unchanged.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, with the same rules as above.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.filePath)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Any change redraws the list, unless the task was cancelled or the view is gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
