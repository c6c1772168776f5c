/*
 * Presents one fixed audio playlist, drives playback through a bound audio service, and lets the
 * user set tracks as ringtone, notification or alarm sounds, share them, view track details and
 * manage cached downloads. On create the list is either built at once from resource arrays or
 * requested from the playlist manager service, which answers later by local broadcast. On start
 * the audio service is bound and three local receivers are registered; service broadcasts then
 * keep the seek bar, play and pause buttons, title and list rows in step. The activity, the
 * broadcast receivers and the permission callbacks all share the playlist field, the service
 * reference, the status text and the pending request code and track index. On stop an expandable
 * playlist is saved, the service is unbound and the receivers are removed, so every start must
 * pair with a stop.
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
 * Screen activity for one playlist; it receives clicks on the transport and indicator buttons, and
 * row taps and row context menu requests from the playlist adapter, and sends each user action to
 * the audio service, the cache service or the playlist manager.
 */
public class Audio490036
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Group ids for the track context menu. onContextItemSelected switches on the group to pick
     * the action, while the menu item id carries the row index, so these numbers must not collide
     * with group 6 or groups 11 to 19.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Feature switches for the context menu; onCreateItemContextMenu checks them before adding an
     * entry and onContextItemSelected checks them again before acting, so turning one off hides
     * the entry and ignores any stray selection of it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar in onCreateOptionsMenu, otherwise the
     * share item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo.getAppId, and it is used to get
     * the app name for the fallback share text.
     */
    int shareAppId = -1;

    /**
     * These request codes serve two purposes: the system returns them in
     * onRequestPermissionsResult, and they also choose the sound type, where 1 means ringtone, 2
     * notification and 3 alarm. The code 50 identifies the return from the system write-settings
     * screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * The action and row that are waiting on a permission answer. They must survive a dialog and a
     * trip to a system screen, so they live in fields. -1 in either field means nothing is
     * pending, and every path that finishes or abandons the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound, after write-settings access is known to be granted. If
     * storage write permission is present, it maps the request code to a RingtoneManager type and
     * calls setTrackAs at once; otherwise it asks for the permission and
     * onRequestPermissionsResult finishes the job. For example, code 2 for row 5 with permission
     * granted becomes setTrackAs(5, TYPE_NOTIFICATION).
     */
    private void requestAndSetTrack(int requestCode, final int index) {

        // Stored first, so the rationale dialog, onRequestPermissionsResult and onActivityResult
        // can all find the same action and row later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Rationale UI is needed
                final String message = getString(R.string.file_save_permission_request);
                // The system reported that a rationale should be shown, so the app explains itself
                // before asking. The OK branch requests with pendingRequestCode, so the code sent
                // is the stored one.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    // The pending fields are kept on purpose here;
                                    // onRequestPermissionsResult reads pendingTrackIndex and then
                                    // clears both fields.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Audio490036.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Cancel, and any other button value, drops the pending
                                    // action, so a later permission result cannot apply a sound to
                                    // a stale row.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside tap resets the pending
                            // fields in the same way as Cancel.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission already granted
            switch (requestCode) {
                // Request codes that match none of the three cases do nothing here, but the
                // pending fields below are still cleared.
                case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_WRITE_STORAGE_ALARM:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The action finished synchronously in this branch, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    private AudioCacheApi connectionHelper;

    /**
     * The list view and its linear layout manager; saveListPosition reads the first fully visible
     * row from the manager and refreshList scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The playlist this screen shows. The manager broadcasts can replace it, and
     * onServiceConnected can swap it for the service's own instance, so other code should not hold
     * a reference to the old object.
     */
    private Playlist playlist;
    /**
     * When true, track 0 is played once both the service and the playlist are ready;
     * onServiceConnected or refreshList clears it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Row to start playing, taken from the launch intent; -1 means none. It is used once and then
     * reset, so playback does not restart on later refreshes.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track resources describe a list the playlist manager has to expand. This decides
     * between the load, save and refresh path and the direct build in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. It is saved in the bundle so that a recreated
     * activity shows the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation was asked for before the menu item existed.
     * onCreateOptionsMenu starts the animation later when this is true.
     */
    private boolean progressPending;
    /**
     * Last text written to the title label, including error messages. Other code compares it with
     * the no_track string to tell the placeholder from a real title.
     */
    private String statusText;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private static boolean defaultFlag = true;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Binding guards: onStart binds only when neither flag is set, and onStop clears both after
     * unbinding, so each start binds once.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Service references taken from the binder's serviceRef when a connection opens; null until
     * then and after onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * One toast is reused by showToast, so quick repeated taps replace its text instead of
     * queueing a row of toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint colors for the control bar; applyThemeColors, called from onCreate, overwrites these
     * starting values.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;


    /**
     * In-process broadcast hub. The service receivers are registered on it in onStart and removed
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirrors the audio service's broadcasts into the control bar. It does nothing while the
     * service holds another playlist, so playback started from a different list cannot change this
     * screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state arrives as an enum constant name. Enum.valueOf throws when the name is
            // null or unknown, so the service must send one of the PlaybackState names.
            if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED".equals(action)) {
                String stateString;
                AudioService.PlaybackState state;

                stateString = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATE");
                intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

                state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // A new track is loading: show its title and the pause button, stop any
                    // blinking, and reset the position to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The title is cleared only when it is not the no_track placeholder, so the
                    // placeholder stays visible after a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // updatePlayerUi reads the duration and position again and restarts the
                    // once-per-second progress updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // While paused, the current time label blinks through blinkHelper until a
                    // Preparing, Playing or Stopped state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change, because a row's look depends on the
                // service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;
                    // The position uses the same units as the duration that updatePlayerUi set as
                    // the seek bar's maximum.
                    position = intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText;
                titleText = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A real text is blanked while the service is
                // stopped and the title is not already the placeholder, which matches the Stopped
                // branch above.
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    titleText = "";
                }
                setTrackTitleText(titleText);
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR".equals(action)) {
                // Errors take the title slot, and through setTrackTitleText they also become
                // statusText, which is saved with the instance state.
                String message = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean cacheServiceBound;

    /**
     * Connection to the cache service. Once connected it keeps the service reference, calls
     * switchCache with the shared cache file name, and then calls mergeAndDelete with the
     * activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490036_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The listener sets the bound flag to false, but the cacheService reference itself
            // stays in place.
            cacheServiceBound = false;
            connectionHelper = null;
        }
    };

    // Toggles the current time label while playback is paused
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is null until setCurrentTimeText has looked it up, so early ticks do
            // nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after it is applied. Starting from false, the first tick
                // hides the label, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * A Handler with no arguments binds to the looper of the thread that builds the activity. The
     * task callbacks post dialog work through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reacts to playlist manager outcomes: a load or expansion replaces the playlist, a failed
     * load starts an expansion, and an error may end the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                boolean playNow = false;

                // playNow is decided before the playlist is replaced. It is true when the service
                // has no playlist or is on the same list, so only then is the service moved to the
                // new instance.
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)))) {
                    playNow = true;
                }

                // The modes are read from preferences and applied to the incoming list, so a
                // reload keeps the user's shuffle and repeat settings.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio490036_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track across to the new
                    // instance. It returns early when the service is on a different list, which
                    // leaves the service's list alone.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager, which stores this same
                    // instance in its static slot before saving.
                    savePlaylist();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Unlike the expanded branch, a load also refreshes the controls and restarts
                    // the pause blink, because a load can finish while a paused session is on
                    // screen.
                    updatePlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is built again from the resources;
                // expandPlaylist also starts the refresh animation.
                expandPlaylist();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a load, but it is not saved here, because the expand
                // request already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                boolean playNow = false;

                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)))) {
                    playNow = true;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio490036_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no playlist was produced, so a failed expansion
                // does not leave a spinner running.
                stopRefreshAnimation();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString;
                // The status arrives as a PlaylistStatus name. Only a failed expansion needs
                // handling here, because only expansions start the refresh animation.
                statusString = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keys in the activity's private preferences. saveListPosition writes all three, and
     * refreshList reads back only the list position.
     */
    private static final String P_KEY_LIST_POS = "listIndex";
    private static final String P_KEY_CURRENT_TRACK = "currentTrack";
    private static final String P_KEY_PLAYLIST_STATE = "playerState";

    /**
     * Contents of the track info dialog, filled by the info tasks or by showTrackInfo and kept
     * across recreation through the bundle keys below.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. If it is still set when state is saved, onCreate
     * treats the fetch as unfinished.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that onDestroy or cancelling the progress dialog can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last stream whose metadata request failed; isNewHtml skips a new request for it.
     * It is volatile so a write from the metadata task's error callback is visible to whichever
     * thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be shown. onPrepareDialog fills the dialog only when it is
     * set, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Set when the activity is handing over a non-configuration instance, which happens on a
     * configuration change, and reset in onPause.
     */
    private boolean retainingInstance;


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Saves the scroll row, the playback state and the current track before the screen goes to the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable lists, coming back to the screen asks the manager what it holds. EXPANDED
     * starts a new expansion; SAVED reloads the file if it is under one day old (24 × 60 × 60 ×
     * 1000 = 86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio490036_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Stops any info fetch with interruption and drops the references before the base class tears
     * down, so a late callback finds nothing pending.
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
     * A swatch of -1 means no palette color was found, so the controls keep their background. The
     * text color is still passed to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * Last step of the storage permission request made in requestAndSetTrack. The row comes from
     * pendingTrackIndex, because the system returns only the code. Codes outside the three go to
     * the base class, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The flag is raised just before a configuration change hands the instance over; onPause
     * lowers it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Return from the system write-settings screen. If access is now granted and an action is
     * still pending, the flow moves on to the storage permission step with the stored code and
     * row; otherwise the pending action is dropped. The base class still sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)
                        && (pendingTrackIndex != -1)) {
                    requestAndSetTrack(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * dialog and status state, reads the auto-play row, then either builds the playlist or waits
     * for the manager, and finally applies ads, the volume stream and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showTrackInfo;
        Intent intent;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio490036_activity_title);

        // Stub for the control bar. NO_ID as the inflated id lets the inflated root keep the id
        // from its own layout; if inflation returns nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility later; the other buttons only need their listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // The list view is assumed to exist in the layout, because it is used without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareAppId == -1) {
            shareAppId = AppInfo.getAppId(this);
        }

        showTrackInfo = false;

        // A restored pendingItem means an info fetch was running when the activity was torn down;
        // showTrackInfo then makes the playlist load below ask for a fresh copy.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            // Restores the last title text, including error messages, before any service broadcast
            // arrives.
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        intent = getIntent();
        // The auto-play row is read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;


        // When the manager is not loading or expanding, an expandable list is loaded from its saved
        // file, and any other list is built straight from the resource arrays. While it is busy,
        // the list arrives by broadcast and the expandable flag is recomputed only on a fresh
        // start, because a restore takes it from the bundle.
        if (!Audio490036_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio490036_track_types,
                    R.array.Audio490036_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while a track info dialog is shown or pending, which asks
                // for a fresh copy, and one day otherwise. For example, after a rotation with the
                // dialog open the call is startPlaylistLoad(0).
                startPlaylistLoad(showingTrackInfo || showTrackInfo ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // A list that needs no expansion is built here from the four resource arrays. Its
                // id is the activity's class name, the same id expandPlaylist uses, and its modes
                // come from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio490036/playlist_923303_417767_490036";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
                        R.array.Audio490036_track_files,
                        R.array.Audio490036_track_titles,
                        R.array.Audio490036_track_descriptions,
                        R.array.Audio490036_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                // This creates the adapter on first use and runs the auto-play check, although the
                // service is usually not bound yet at this point.
                refreshList();
            }
        } else {
            // While the manager is busy, the expandable flag is worked out only on a fresh start;
            // a restore already took it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio490036_track_types,
                        R.array.Audio490036_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If an expansion is already running, the spinner is shown, or deferred until the menu
            // exists.
            if (Audio490036_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }


        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // This is a local variable, not the field. applyThemeColors takes 0xFFFFFFFF as a request
        // to use the toolbar theme's primary color.
        int activeColor = 0xFFFFFFFF;
        applyThemeColors(activeColor);
    }


    private int displayRotation = -1;

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog; the progress dialog's cancel stops the fetch and removes the dialog, so the
     * next showDialog builds it again and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);


                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        // Clearing the flag keeps a later state save from
                                        // reopening the dialog.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case TRACK_INFO_PROGRESS_DIALOG:
                String message = getString(R.string.getting_track_info);
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog, not dismiss, so the next showDialog calls
                            // onCreateDialog again and onPrepareDialog starts a new fetch.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                return dialog;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }


    /**
     * Runs before each managed dialog appears. For the info dialog it fills a title and five
     * optional sections; for the progress dialog it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        TextView artistText;
        View artistHeading;
        View artistLine;
        TextView albumText;
        View albumHeading;
        View albumLine;
        TextView yearText;
        View yearHeading;
        View yearLine;
        TextView shoutcastText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView descText;
        View descHeading;
        View descLine;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless the dialog is meant to be open and its view exists,
                // which guards against the system preparing a dialog after the flag was cleared.
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    break;
                }

                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section has a heading, a divider and a text. All three are shown
                // only when the value is non-empty, and all three are gone otherwise, so empty
                // sections leave no gap.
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

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // The stream status section, filled by showTrackInfo for live streams and set to
                // empty by the file info path.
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

                descHeading = trackInfoView.findViewById(R.id.description_heading);
                descLine = trackInfoView.findViewById(R.id.description_line);
                descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view has been laid out with the
                            // new text; scrolling earlier would have no content height to scroll
                            // into. This restores the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }

                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem item = pendingItem;
                // No item to fetch, for example after a restore. The dialog is removed on a later
                // pass of the handler, not while it is being prepared.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                    break;
                }

                // Live streams show server status, not file tags. A URL that failed last time is
                // not requested again and gets empty metadata at once; for example, with
                // lastBadHtml equal to the item's uri, isNewHtml returns false.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.TrackListener() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Recording the failed URL makes the next info request for this
                                // stream skip the network call.
                                lastBadHtml = url;
                            }
                        });
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    break;
                }

                pendingItem = item;
                // Shared result handler for the asset and remote file tasks. It clears the task
                // state at once, then on the handler thread removes the spinner and opens the info
                // dialog. The title falls back to the item's own title, the stream status is blank
                // and the description comes from the playlist item.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ?
                                            title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };

                // Bundled files are read through an asset descriptor at folder/uri. For example,
                // folder "F" and uri "a.mp3" give "F/a.mp3", and an empty folder leaves the uri
                // alone. If the asset cannot be opened, the dialog shows only what the playlist
                // knows.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio490036/playlist_923303_417767_490036";
                        if ((folder != null) && (!"".equals(folder))) {
                            filename = folder + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                    }
                    break;
                }

                // Any other item is fetched by URI with the remote file task, and the result goes
                // to the same handler.
                HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
                infoTask = htmlTask;
                htmlTask.execute(new String[]{item.uri});
                break;

            default:
                break;
        }
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With a title,
     * the parts that are present go in parentheses: title "T", no album, artist "A" and year
     * "2000" give "T (A, 2000)". Streams also get their URI appended, and an item without a title
     * falls back to its URI or an empty text.
     */
    private String describeTrack(AudioItem item) {
        String addText;
        String title;
        String artist;
        String album;
        String year;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;

        addText = "";

        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {

                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = ((album != null) && (album.length() > 0));
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    addText = title + " (";
                    // Commas are added only between parts that are present, so "T (Album)" or "T
                    // (Album, 2000)" come out with no empty slots.
                    if (hasAlbum) {
                        addText += album;
                        if (hasArtist) {
                            addText += ", " + artist;
                        }
                        if (hasYear) {
                            addText += ", " + year;
                        }
                    } else if (hasArtist) {
                        addText += artist;
                        if (hasYear) {
                            addText += ", " + year;
                        }
                    } else if (hasYear) {
                        addText += year;
                    }
                    addText += ")";
                } else {
                    addText = title;
                }

                // For streams the address is added after a space, so the person who gets the share
                // can open the station.
                if (item.isStream()) {
                    if (addText.length() > 0) {
                        addText += " ";
                    }
                    addText += item.uri;
                }
            } else {
                addText = item.uri;
                if ((addText != null) && (addText.length() > 0)) {
                    addText = item.uri;
                } else {
                    addText = "";
                }
            }
        }
        return getString(R.string.listening_to, addText);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * manager also counts as a phone, and setTrackAs and the context menu use this to block
     * ringtones on non-phone devices.
     */
    private boolean isPhoneAvailable() {

        boolean phoneAvailable;
        TelephonyManager manager;

        phoneAvailable = true;

        manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((manager != null)
                && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            phoneAvailable = false;
        }

        return phoneAvailable;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // A deferred ad request reloads into the same container that onCreate used.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the options menu. Share is either pinned or removed, and refresh stays only for
     * expandable lists; an animation asked for before the menu existed starts now that
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches each stored mode, so the radio groups reflect
     * preferences and not the menu's last state. An unknown repeat mode falls to the OFF case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        MenuItem repeatItem;
        SubMenu subMenu;
        MenuItem modeItem;
        Playlist.ShuffleMode currentMode;
        Playlist.RepeatMode repeatMode;
        int itemId;

        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                currentMode = getShuffleMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }


        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * React to user selection from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String message;
        Intent intent;
        boolean handled;

        handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before the list is rebuilt, so refreshList can scroll
                // back to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The share text comes from the service's current track when it has one, otherwise
            // from the playlist's current item through describeTrack, and last of all from the app
            // name. For example, a stream titled "X" gives the listening_to text for "X", then a
            // space, then its URI.
            case R.id.share: {
                String shareText;
                String url;

                shareText = "";
                if ((audioService != null)
                        && (audioService.hasTrack())) {

                    url = audioService.getTrackTitle();
                    if ((url != null)
                            && (url.length() > 0)
                            && (!url.equals(getString(R.string.no_track)))) {

                        shareText += getString(R.string.listening_to, url);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isStream())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {

                    //
                    // No current track in the service, so build the text from the playlist
                    //
                    if ((playlist != null)
                            && (playlist.getCurrentIndex() != -1)) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }


                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppName(this, shareAppId);
                    shareText = getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
            }
            break;

            // The stop action name comes from the service itself and is sent as a command intent
            // to the same service class.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode,
                        null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode,
                        null);
                break;

            // The repeat entries need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Reads the player type, binds the audio service once, registers the three local receivers
     * once, and refreshes the controls. Binding is asynchronous: the service reference arrives
     * later in playerConnection.onServiceConnected.
     */
    @Override
    protected void onStart() {
        Intent intent;
        IntentFilter filter;

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;
                intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

                // BIND_AUTO_CREATE creates the service if it is not running, and the bind lasts
                // until onStop unbinds.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null, and onStop clears the field, so
        // a start and stop pair never registers a receiver twice.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Tears down what onStart set up, in this order: save the expandable playlist while the state
     * is still whole, cancel the cache pass, unbind and reset the binding flags so the next start
     * binds again, remove the receivers, and forget the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable
                && (!Audio490036_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (preloadTask != null) {
            preloadTask.cancel(true);
            preloadTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes updatePlayerUi take the title from the service again on
        // the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saves the dialog and status state that onCreate restores. The scroll offset is read live
     * from the open info dialog, because trackInfoScrollY changes only here and when the dialog is
     * filled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo
                && (trackInfoView != null)) {

            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS, progressPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Builds a row's context menu. Every entry uses the row index as its item id and the action as
     * its group. The info entry appears only when the row has an item, and the ringtone entry also
     * needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6,
                    index,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ((ringtoneMenuEnabled)
                && (isPhoneAvailable())) {

            menu.add(MENU_GROUP_RINGTONE,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION,
                    index,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM,
                    index,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE,
                    index,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Once-per-second position refresh. It reposts itself only while the service reports playing,
     * so a pause or stop ends the loop until updatePlayerUi starts it again. A position of -1
     * shows the text 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null)
                    && (seekBar != null)) {
                int position;
                position = audioService.getPosition();
                if (position != -1) {

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {

                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private PreloadTask preloadTask;

    /**
     * Background pass that brings the cache records for every playlist item in line with the files
     * on disk and the service's playback state. It returns whether any record changed, so
     * onPostExecute redraws the list only when needed. The activity field must be set before
     * execute, because doInBackground uses it directly.
     */
    final class PreloadTask extends AsyncTask {
        Audio490036 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist;
            String id;
            AudioItem audioItem;
            AudioItem activeItem;
            boolean playback;
            boolean active;
            boolean changed;
            boolean cachingEnabled;
            boolean autoDownload;
            int count;
            boolean ok;
            CacheItem cacheItem;
            CacheItem.CacheState cacheState;

            changed = false;

            playlist = activity.playlist;
            if ((playlist != null)
                    && (activity.cacheService != null)) {

                cachingEnabled = CachePrefs.isCacheEnabled();
                autoDownload = CachePrefs.isAutoDownload();

                // With a service, playback tells whether the service is on this list; activeItem
                // is its current track or an empty placeholder, so matches fails for every row
                // when another list is playing.
                if (activity.audioService != null) {
                    playback = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playback) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop stops the
                    // scan between items.
                    for (int i = 0;
                         (i < count)
                                 && (!isCancelled());
                         i += 1) {

                        audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        id = audioItem.uri;
                        active = audioItem.matches(activeItem);

                        // Only items with a cache record are checked. A record marked cached whose
                        // file is missing, or any cached record while caching is disabled, is
                        // unmarked. A DOWNLOADED record becomes cached if its file exists and
                        // drops back to NONE if not.
                        if (activity.cacheService.isDownloaded(id)) {

                            cacheItem = activity.cacheService.getCacheItem(id);
                            if (cacheItem.cached) {
                                ok = false;

                                // ok stays false when caching is disabled, so turning caching off
                                // clears the cached flags on the next pass.
                                if (cachingEnabled
                                        && (activity.cacheService != null)
                                        && (cacheItem.filePath != null)
                                        && (cacheItem.filePath.length() > 0)) {

                                    File file = new File(activity.cacheService.getFilePath(cacheItem.filePath));
                                    if (file != null) {
                                        ok = file.exists();
                                    }
                                }

                                if (!ok) {
                                    activity.cacheService.setCached(id, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                ok = false;

                                if (cachingEnabled
                                        && (activity.cacheService != null)
                                        && (cacheItem.filePath != null)
                                        && (cacheItem.filePath.length() > 0)) {

                                    File file = new File(activity.cacheService.getFilePath(cacheItem.filePath));
                                    if (file != null) {
                                        ok = file.exists();
                                    }
                                }

                                if (ok) {
                                    activity.cacheService.setCached(id, true);
                                } else {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            cacheState = cacheItem.state;

                            // With auto-download on, queued downloadable non-live items are handed
                            // to downloadIfNeeded. A record left in PLAYING or STREAMING that is
                            // not the service's active item is set to STOPPED.
                            if (autoDownload
                                    && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadIfNeeded(audioItem.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING))
                                    && ((!playback) || (!active))) {

                                activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The active item's record mirrors the service: playing becomes STREAMING
                        // or PLAYING, and paused becomes PAUSED. A stopped service takes the
                        // continue branch and leaves the record as it is.
                        if (playback
                                && active) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setStatus(id, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run, because no playback
                    // state is known.
                    count = activity.playlist.size();
                    for (int i = 0;
                         (i < count)
                                 && (!isCancelled());
                         i += 1) {

                        audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        id = audioItem.uri;

                        if (activity.cacheService.isDownloaded(id)) {

                            cacheItem = activity.cacheService.getCacheItem(id);
                            if (cacheItem.cached) {
                                ok = false;

                                if (cachingEnabled
                                        && (activity.cacheService != null)
                                        && (cacheItem.filePath != null)
                                        && (cacheItem.filePath.length() > 0)) {

                                    File file = new File(activity.cacheService.getFilePath(cacheItem.filePath));
                                    if (file != null) {
                                        ok = file.exists();
                                    }
                                }

                                if (!ok) {
                                    activity.cacheService.setCached(id, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                ok = false;

                                if (cachingEnabled
                                        && (activity.cacheService != null)
                                        && (cacheItem.filePath != null)
                                        && (cacheItem.filePath.length() > 0)) {

                                    File file = new File(activity.cacheService.getFilePath(cacheItem.filePath));
                                    if (file != null) {
                                        ok = file.exists();
                                    }
                                }

                                if (ok) {
                                    activity.cacheService.setCached(id, true);
                                } else {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean booleanResult;
            booleanResult = (Boolean) object;

            if ((!isCancelled())
                    && booleanResult
                    && (activity.recyclerView != null)) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs a chosen row action; the item id is the row index, and -1 goes straight to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;
        Intent intent;
        AudioItem audioItem;
        int requestCode;
        String shareText;

        intent = null;

        index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Each menu item's id carries the track index and its group carries the action. Groups 1
        // to 4 come from the MENU_GROUP constants, and 6 is the track info entry added in
        // onCreateItemContextMenu. Groups 11 to 19 are handled below.
        switch (item.getGroupId()) {
            // Setting a sound needs up to two grants: write-settings access first, then storage
            // write permission. Each missing grant opens its own prompt, and the flow goes on in
            // onActivityResult or onRequestPermissionsResult with the stored code and row.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetTrack(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetTrack(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetTrack(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, index);
                    }
                }
                break;

            // Shares one row's description as plain text; a missing playlist or item shows an
            // error toast.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this, shareAppId);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and opens the progress dialog; onPrepareDialog then picks and starts
            // the matching info fetch.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            // Downloads a track and plays it afterwards. A play command for the service, with the
            // row, playlist id, manager action prefix, title and a playlist-reload intent, is
            // wrapped in a PendingIntent that the cache download fires when it finishes. Live
            // streams and non-downloadable items are ignored.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null)
                            && (audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream())) {

                        // Each PendingIntent here gets a new code from IdGenerator.next(). With
                        // flag 0, the system would otherwise hand back an existing PendingIntent
                        // for a matching intent and code, still carrying its old extras.
                        requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio490036_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TITLE", title);
                        }

                        Intent plmIntent =
                                Audio490036_PlaylistManager.createLoadIntent(this,
                                        "Audio490036_playlist.json");
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), plmIntent, 0));

                        PendingIntent pendingPlaylistIntent =
                                PendingIntent.getService(this,
                                        requestCode,
                                        playIntent,
                                        0);

                        if (pendingPlaylistIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD command carrying the URI, the
                            // auto-play flag and the callback.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlaylistIntent);
                            } else {
                                intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", true);
                                intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT",
                                        pendingPlaylistIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only. It uses the same eligibility checks as group 11, and auto-play is
            // false in the started-service path.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null)
                            && (audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream())) {

                        if (cacheService != null) {
                            cacheService.downloadIfNeeded(audioItem.uri);
                        } else {
                            intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                    }
                }
                break;

            // A download can be cancelled only through a bound cache service; there is no
            // started-service path for this case.
            case 13:

                if ((playlist != null)
                        && (cacheService != null)) {

                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:

                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the service's current track on this same
            // list. Auto-play is turned off first, so the service does not start the next track on
            // its own.
            case 16:

                if ((audioService != null)
                        && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(index))) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:

                if ((audioService != null)
                        && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(index))) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets a track's saved progress. For the playing row the service also seeks to 0;
            // any other row needs the cache service. The list is redrawn only if something was
            // reset.
            case 18:

                if ((audioService != null)
                        && (playlist != null)) {
                    boolean reset = false;
                    if ((playlist.isSameAs(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(index))) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(index), 0);
                        }
                        reset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(index), 0);
                            reset = true;
                        }
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes a cached file, directly through a bound cache service or otherwise through a
            // DELETE command to a started service.
            case 19:

                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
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
     * Tapping a row plays it; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] names;
        names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so every instance of this activity shares one reachability
        // answer.
        return parentReachability.isReachable(this, "material");
    }

    private static AndromoActivity.ReachabilityChecker parentReachability = new AndromoActivity.ReachabilityChecker();

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio490036_activity_title);
    }

    /**
     * Chooses the active and inactive tints and applies them to the control bar. The value
     * 0xFFFFFFFF means the primary color of the toolbar theme is used when that theme resolves;
     * otherwise the field is left as it was. Any other value is used as given. The inactive tint
     * comes from the theme and falls back to the active tint, and it goes on the shuffle and
     * repeat indicators until their mode methods tint them again.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == 0xFFFFFFFF) {
            int normalColorSource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (normalColorSource != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, normalColorSource));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }

        this.inactiveColor = this.activeColor;
        int normalColorSource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (normalColorSource != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, normalColorSource), this.activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    private TextView trackTitleView;

    /**
     * True whenever the bound service holds a playlist that isSameAs this one, whether it is
     * playing, paused or stopped. The receivers and button handlers use it to decide whether a
     * service event or command concerns this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing;
        playing = false;
        if ((audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()))) {
            playing = true;
        }
        return playing;
    }

    private TextView currentTimeView;

    /**
     * The label is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private TextView totalTimeView;

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Shows exactly one of the two buttons: pause only when playing is true and the service is on
     * this list, play otherwise. For example, a Playing broadcast for another list still leaves
     * play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        playing = playing && (isPlayingCurrentPlaylist());
        showPause = playing;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to active and keeps the current drawable; every other mode
     * resets the shuffle icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE names shared by the
     * getters and setters below.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, which defaults to SEQUENTIAL. valueOf throws on a name
     * that is not a constant. The playlist, service and SEQUENTIAL fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode;
        String name;

        mode = null;
        prefs = getAudioPrefs();
        if (prefs != null) {
            name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {

                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to the screen's list and the service's list, updates the indicator,
     * persists the mode and optionally shows a toast. The service list is reshuffled only when its
     * order differs from the local one, so a shared instance, as set up in onServiceConnected, is
     * not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        Playlist playlist;
        Playlist servicePlaylist;
        boolean differentPlaylist;
        SharedPreferences prefs;

        playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                differentPlaylist = true;
                if (playlist != null) {
                    differentPlaylist = !servicePlaylist.isSameOrder(playlist);
                }

                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);


        prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value even
                // if the process ends soon after.
                editor.commit();
            }
        }

        if ((text != null)
                && (text.length() > 0)) {

            showToast(text);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS show their own icons with the active tint; OFF and any unknown mode
     * show the plain repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as getShuffleMode: the stored REPEAT_MODE name, defaulting to OFF, decides
     * unless no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode mode;
        String name;

        mode = null;
        prefs = getAudioPrefs();
        if (prefs != null) {
            name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {

                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service first, then to the local playlist, then to the indicator and
     * preferences, so the service's next track change already follows the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        SharedPreferences prefs;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);


        prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null)
                && (text.length() > 0)) {

            showToast(text);
        }
    }

    /**
     * Empty or null text shows nothing. The single toast is created on first use and updated in
     * place after that.
     */
    private void showToast(String text) {
        if ((text != null)
                && (text.length() > 0)) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Always records the text in statusText, even when the label is missing, so a state save keeps
     * it.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Opens the info dialog for a live stream from server metadata. Task state is cleared at once,
     * and the handler then removes the spinner, fills the title with the description under it, and
     * writes five status lines joined with the platform line separator: online or offline, current
     * and unique listeners, peak, maximum and bitrate. The file-tag fields are blanked.
     */
    private void showTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        infoTask = null;

        pendingItem = null;
        if (handler != null) {
            final AudioItem item = audioItem;
            final StreamMetadata m = metadata;

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String addText;
                    String lineSep;

                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    addText = "";
                    lineSep = System.getProperty("line.separator");
                    // The empty metadata instance is told apart by reference, so any other
                    // metadata object, even one with blank values, takes the full branch.
                    if ((m != null)
                            && (m != StreamMetadata.empty())) {

                        if (m.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + m.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        addText += getString(m.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        addText += lineSep + getString(R.string.metadata_current_listeners,
                                m.currentListeners, m.uniqueListeners);

                        addText += lineSep + getString(R.string.metadata_peak_listeners,
                                m.peakListeners);

                        addText += lineSep + getString(R.string.metadata_max_listeners,
                                m.maxListeners);

                        addText += lineSep + getString(R.string.metadata_bitrate,
                                m.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = addText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;


                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The action view is swapped for the progress layout when the menu item exists. Otherwise the
     * request is deferred through progressPending until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }


    /**
     * Asks the manager to expand the list from the resource arrays and save it afterwards. The
     * manager first gets an empty list built with the current modes, folder and id, then the four
     * array ids and the file name go in the intent. The result comes back as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio490036_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio490036/playlist_923303_417767_490036";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();


        Audio490036_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio490036_track_files);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio490036_track_titles);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio490036_track_descriptions);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio490036_track_types);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490036_playlist.json");

        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved list if it is no older than maxAge milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent;

        intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.action.LOAD",
                null,
                this,
                Audio490036_PlaylistManager.class);

        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490036_playlist.json");

        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list to save is placed in the manager's static
     * slot before the service starts.
     */
    private void savePlaylist() {

        Intent intent;
        intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490036.PlaylistManager.action.SAVE",
                null,
                this,
                Audio490036_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490036_playlist.json");

        Audio490036_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Clears both the spinner and the deferred flag, so a later menu rebuild does not start it
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }


    /**
     * The same click listener serves both buttons, so callers must switch on the button value they
     * are given.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Label for the toast messages; setTrackAs passes only the three RingtoneManager types, and
     * any other value throws.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Before API level 23 (Marshmallow) system settings are writable without a prompt, so this
     * returns true; from that level on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First step of setting a sound when write-settings access is missing. It stores the code and
     * row, explains the need, and on OK opens the system write-settings screen for this package;
     * the return is handled in onActivityResult under code 50.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent;
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.JalteRen.ringthonepubgmobileofflinefree"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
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
     * Final checks before a track is handed to the ringtone service: external storage must be
     * mounted, the row must hold an item, live streams are refused, and ringtones need a phone.
     * The service gets the item, the playlist's asset folder and the sound type; every refusal
     * shows a toast.
     */
    private void setTrackAs(int index, int ringtoneType) {

        AudioItem track;
        String message;

        if (!Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState())) {

            message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType));

            Toast.makeText(this,
                    message,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            track = null;
            if (playlist.isValidIndex(index)) {
                track = playlist.getItem(index);
            }

            if (track != null) {

                if (track.type.isLiveStream()) {

                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else {

                    if ((!isPhoneAvailable())
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
            } else {

                message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this,
                        message,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {

            message = getString(R.string.error_no_playlist);
            Toast.makeText(this,
                    message,
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    // Hands the given playlist to the service, keeping the service's current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new list to the service and keeps the service's current track. If the service
        // holds a list that does not match and is not the same playlist, it returns without
        // handing anything over. The match is checked against the playlist field, which callers
        // have just set to newPlaylist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new list has the same item there;
                    // otherwise the current item is searched for, first as an object and then by
                    // URI. For example, a service at index 3 playing "x", with "x" now at 5 in the
                    // new list, gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || (!AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))) {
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
                // The new list takes over the service's playback state, so the rows show the right
                // state at once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes both the bar and the time
     * label.
     */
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
     * Runs once the bind completes. It stores the service, refreshes the controls and the blink,
     * and settles which playlist object both sides use: an empty service gets this list, and a
     * service on the same list lends its own instance to this screen. After that it runs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if ((audioService != null)
                    && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            // A playlist that was still loading when the bind finished is handed over later by
            // PlaylistManagerReceiver.
            if ((playlist != null)
                    && (audioService != null)) {

                Playlist servicePlaylist =
                        audioService.getPlaylist();

                if ((servicePlaylist == null)
                        || (servicePlaylist.size() == 0)) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {

                    if (playlist.isSameAs(servicePlaylist)) {
                        // Same playlist as the service's, so use the service's instance
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The launch row wins over pendingAutoPlay, and both are cleared, so refreshList
                // will not start playback a second time.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {

                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps pointing at the old instance until
        // the next connection replaces it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects a row and tells the service to play it. The item is read from the adapter, and
     * nothing is sent without an item and a bound service. Clearing trackTitleView lets the next
     * updatePlayerUi take the title from the service.
     */
    private void playTrack(int index) {
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            // If the binding was lost, it binds again with the play intent; otherwise it refreshes
            // the controls at once.
            if (!serviceBound) {

                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }


    /**
     * Handles the control bar buttons. Play sends the current index, or 0 without a playlist. Prev
     * and next go to the service only when it is on this list; otherwise they just move the local
     * selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        if (v != null) {

            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX",
                                (playlist != null) ?
                                        playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;


                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;


                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode;
                    shuffleMode = getShuffleMode();
                    // Toggles between the two shuffle modes and confirms the change with a toast.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode;
                    repeatMode = getRepeatMode();
                    // Each tap moves repeat one step through the cycle OFF, then ONE_TRACK, then
                    // ALL_TRACKS, then back to OFF.
                    switch (repeatMode) {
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
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, and, when a
     * playlist exists, its playback state name and current index.
     */
    private void saveListPosition() {
        int listPosition;
        if (layoutManager != null) {
            listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(P_KEY_LIST_POS, listPosition);
                    if (playlist != null) {
                        editor.putString(P_KEY_PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(P_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Gives the adapter the current playlist, creating the adapter the first time, and scrolls
     * back to the saved row. It then runs auto-play only while the service is stopped or paused on
     * another list. For example, with autoPlayTrack 2 and the service paused on this same list,
     * nothing plays, but the row is still consumed.
     */
    private void refreshList() {

        int position;
        SharedPreferences preferences;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio490036));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            position = preferences.getInt(P_KEY_LIST_POS, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if ((playlist != null)
                && (audioService != null)) {

            boolean samePlaylist;

            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a launch row, playback starts only if pendingAutoPlay was requested;
                // otherwise it returns before clearing anything.
                if (!pendingAutoPlay) {
                    return;
                }
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }


    /**
     * Brings the control bar in line with the service. When the service is on this list it sets
     * the bar's maximum to the duration, the position and times, the title where no real one is
     * shown, the progress loop and the seek listener; otherwise it disables and zeroes everything
     * and shows the placeholder title.
     */
    private void updatePlayerUi() {

        boolean haveTrack;
        boolean playing;

        int position;

        // The seek bar is looked up again on each call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if ((audioService != null)
                && (isPlayingCurrentPlaylist())) {

            seekBar.setEnabled(true);

            haveTrack = audioService.hasTrack();

            if (haveTrack) {

                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the label only when the label is not cached, there
                // is no status, or the status is the placeholder, so an error message already on
                // screen is kept.
                if ((trackTitleView == null)
                        || (statusText == null)
                        || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitleText(audioService.getTrackTitle());
                }

                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                playing = audioService.isPlaying();

                if (playing) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar,
                                                    int progress,
                                                    boolean fromUser) {

                    // Only drags by the user seek the service, so the updater's own setProgress
                    // calls do not send seeks back.
                    if ((fromUser)
                            && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                //  * Required by SeekBar.OnSeekBarChangeListener
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                //  * Required by SeekBar.OnSeekBarChangeListener
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");

            setTotalTimeText("0:00");

            setTrackTitleText(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts the current time label blinking for the paused state.
     */
    private void startTitleBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the blink and forces the label visible, so it is not left hidden halfway through a
     * blink; this needs the label to have been looked up.
     */
    private void stopTitleBlink() {
        if ((blinkHelper != null)
                && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null URL or the last URL whose metadata request failed, so that stream goes
     * straight to the empty-metadata path.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

}
