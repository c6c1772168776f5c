/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a player bar with play, pause,
 * previous, next, shuffle and repeat controls, a seek bar and time labels, and per-track context
 * actions. Playback goes to AudioService, which the activity binds in onStart, drives with start
 * intents and unbinds in onStop; the playlist field is handed to the service so both sides agree
 * on the list and its current index. Playlists are either built straight from resource arrays or
 * come through Audio490034_PlaylistManager, which loads, expands and saves a JSON file and answers
 * by local broadcast. The UI follows broadcasts from the player. Ringtone, notification and alarm
 * actions pass through write-settings and storage permission steps before SetRingtoneService runs.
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
 * Serves as the click listener for the player bar buttons and as the row click and row context
 * menu listener for PlaylistAdapter; refreshList passes this instance three times to the adapter's
 * constructor.
 */
public class Audio490034 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Codes 1 to 3 serve twice: as the runtime permission request code and as the pending sound
     * type in permissionRequestType, so handleStoragePermission and onRequestPermissionsResult map
     * the same value to a RingtoneManager type. 50 marks the return from the system write-settings
     * screen in onActivityResult.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs: onCreateDialog builds each once, onPrepareDialog refreshes it
     * on every showDialog, and removeDialog discards it so the next showDialog builds a fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids of the row context menu. Each entry's item id is the track index, so
     * onContextItemSelected uses the group to pick the action and the id to pick the track.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_TRACKINFO_GROUP = 6;

    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * URL of the last live stream whose metadata fetch reported an error. isNewHtml compares
     * against it, so that URL is not fetched again and the info dialog opens with empty metadata
     * instead. volatile makes a write from any thread visible to the others; the value is saved
     * and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Starts at -1, meaning not yet filled; onCreate sets it from AppInfo.getAppId, and both share
     * actions pass it to AppInfo.getAppName when they build the fallback text.
     */
    int defaultColor = -1;
    /**
     * Scroll offset of the track info dialog: read from its ScrollView in onSaveInstanceState,
     * restored in onCreate and applied by onPrepareDialog after layout; reset to 0 whenever a new
     * info dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * The info values below are written by fillTrackInfo or by the TrackInfoCallback in
     * onPrepareDialog and read only by onPrepareDialog; a null or empty value hides that section.
     * All six go into the saved instance state so a recreated activity can show the same dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched, set while the progress dialog is meant to be up. It is
     * saved as a Parcelable; finding it on restore sets jobPending in onCreate, which makes the
     * playlist load use age 0.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata or tag fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear it
     * so the dialog is not reopened after recreation.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Pending set-as request that must survive the asynchronous permission dialogs and the
     * settings screen: the request code and the row index, or -1 for none. Grant, denial, cancel
     * and a refused settings screen each reset both.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    private int toolbarColor;
    private String statusText;
    private View trackInfoView;
    /**
     * Default only; onStart replaces it with PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so repeated messages go through one Toast
     * object instead of a new one per message.
     */
    private Toast toast = null;
    /**
     * Tints for active controls and inactive indicators; applyThemeColors recomputes both from the
     * theme or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Local broadcast receivers are non-null only between onStart and onStop; the null checks in
     * onStart keep each from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBound is set by the connection callback; serviceStarting is set when a bind is
     * requested so onStart does not issue a second bind while one is pending. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Cache service binding state, set and cleared by cacheConnection. CacheSyncTask and the
     * context menu cache actions call audioCacheService when it is non-null and otherwise fall
     * back to start intents.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Feature switches. The ringtone, notification, alarm and share flags are checked both when
     * the row menu is built and when an entry is selected; shareMenuEnabled decides in
     * onCreateOptionsMenu whether the share action stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the pause blink; each Blinker tick applies it to the current time view and then
     * flips it.
     */
    private boolean blinkVisible = false;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; fetch callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner then. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Auto play request from the launching intent (extra "AutoPlayTrack", read only on a fresh
     * start). It is consumed once, by onServiceConnected or refreshList, whichever runs first with
     * both a playlist and a service, and is then set back to -1. autoPlayPending asks for track 0
     * instead; onCreate sets it false.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * needRefreshAction keeps the refresh item in the options menu; playlistExpandable means the
     * list is built by the playlist manager, which turns on saving in onStop and reloading in
     * onRestart.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private AudioCacheApi pendingCacheCheck;

    /**
     * Reconciles the activity with the bound player. The service is taken from the binder's
     * serviceRef and the UI repainted; then the playlists are compared. A non-empty service list
     * that is the same as ours replaces our reference with the one the service returns, an empty
     * or absent service list receives ours, and a different non-empty list is left alone. Any
     * pending auto play then runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // serviceRef.get() can yield null, which is why the uses below check audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // A service paused on this list shows its paused state again by blinking the current
            // time.
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter, if already created, must show the adopted list too.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so it receives ours without
                    // playback being started here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track wins over autoPlayPending. Example: launched with
                // AutoPlayTrack 3, the list is handed over above, playTrack(3) runs, and both
                // requests are cleared so refreshList finds nothing left to play.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        // Only clears the bound flag; audioService keeps its reference until onDestroy clears it.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects it is switched to the shared "audio_cache.dat" file and then
     * given this activity's own cache file name for mergeAndDelete. Disconnect clears the flag and
     * any pending cache check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio490034_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingCacheCheck = null;
        }
    };

    // Toggles the current time view on each tick while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        // blinkVisible starts false, so the first tick hides the time and the next shows it;
        // stopBlinking makes the view visible whichever phase the timer stopped in.
        public void run()
        {
            if (timeCurrentView != null) {
                int visibility;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                timeCurrentView.setVisibility(visibility);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run shows the position and reposts
     * itself only if isPlaying() is still true, so the chain ends by itself on pause or stop. A
     * position of -1 means none is known and the label reads 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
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

    /**
     * Builds the share text for a track: the title, then whichever of album, artist and year are
     * non-empty in parentheses, comma separated, then the URI for streams. Example: title "Intro",
     * album "Live", no artist, year "1999" gives "Intro (Live, 1999)". Without a title only the
     * URI is used, so a stream URI is not added twice; a null item gives an empty title. Every
     * result is wrapped in the listening_to format.
     */
    private String describeItem(AudioItem item)
    {
        String title;

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);

                title = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += item.album;
                        if (hasArtist) {
                            title += ", " + item.artist;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else {
                        if (hasArtist) {
                            title += item.artist;
                            if (hasYear) {
                                title += ", " + item.year;
                            }
                        } else if (hasYear) {
                            title += item.year;
                        }
                    }
                    title += ")";
                }

                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                title = "";

                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        } else {
            title = "";
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Storage permission step of the set-as flow. It records the request, then either asks for the
     * permission (after a confirm dialog when Android suggests a rationale) and lets
     * onRequestPermissionsResult finish, or, when the permission is already held, calls setAudioAs
     * at once and clears the pending request.
     */
    private void handleStoragePermission(int requestType, final int index)
    {
        permissionRequestType = requestType;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio490034.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or any other button abandons the request.
                                    permissionRequestType = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dlg)
                        {
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType);
            }
        } else {
            // Permission already held: map the code to its RingtoneManager type. An unknown code
            // does nothing here but still clears the pending state below.
            switch (requestType) {
                case SET_RINGTONE_REQUEST_CODE:
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST_CODE:
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST_CODE:
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the saved
     * file may be. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PlaylistManagerReceiver adopts the loaded list or falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAgeMS)
    {
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.action.LOAD",
                null, this, Audio490034_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490034_playlist.json");
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMS);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream. Metadata counts as present only when non-null and
     * not the very object StreamMetadata.empty() returns (a reference comparison). With metadata
     * the title gains the stream description after a blank line, and the shoutcast section lists
     * status, current and unique listeners, peak, maximum and bitrate on five lines. Artist, album
     * and year are blanked so onPrepareDialog hides them.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcast;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            if (metadata.getDescription().length() > 0) {
                trackTitle = item.title + newLine + newLine + metadata.getDescription();
            } else {
                trackTitle = item.title;
            }

            String serverstatus = getString(metadata.online != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline);

            shoutcast = serverstatus + newLine +
                getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners)) + newLine +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine +
                getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine +
                getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Completion path of a metadata fetch. The task and item references are dropped at once; the
     * dialog swap is posted to the handler: the progress dialog is removed, the fields filled, the
     * scroll reset and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        fillTrackInfo(item, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(item.uri);
                    }
                });
        }
    }

    /**
     * SHUFFLE tints the button with activeColor and keeps its current drawable; any other mode
     * sets the shuffle drawable and tints with inactiveColor. SRC_IN keeps the drawable's shape
     * and replaces its colour with the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * updates the button, stores the mode under "PLAYLIST_MODE" for getShuffleMode and shows the
     * optional toast. The service's list is reshuffled only when there is no activity list or its
     * order differs from ours, so a list already in our order keeps it. commit() writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        Playlist pl;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            pl = audioService.getPlaylist();
        } else {
            pl = null;
        }

        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !pl.isSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat drawable with inactiveColor, ONE_TRACK the repeat-one drawable
     * with activeColor, ALL_TRACKS the plain drawable with activeColor; the final SRC_IN tint
     * decides the colour shown.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;

            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity's playlist, the indicator and the
     * "REPEAT_MODE" preference read by getRepeatMode; a null or empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons, so callers branch on which; dismissing with back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service is on this
     * activity's playlist, so a service playing another list still shows the play button here.
     * Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists on
     * disk; CacheSyncTask uses it to check cache entries against their files.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last one whose metadata fetch failed.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Write-settings step of the set-as flow, used when canWriteSettings fails. After confirmation
     * it opens the system screen for this package; onActivityResult then continues with
     * handleStoragePermission if access was granted. Declining or cancelling clears the request.
     */
    private void handleWriteSettingsPermission(int requestType, final int index)
    {
        permissionRequestType = requestType;
        permissionTrackIndex = index;
        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.JalteRen.ringthonepubgmobileofflinefree"));
                            startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg)
                {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            // A service without a list simply receives the new one below.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();

                // If the service's list is not the activity's previous list, it is replaced only
                // when it is the same as the new one; otherwise the service is playing something
                // unrelated and is left alone. When it does match our previous list, the index
                // search is skipped.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keeps the service on the same track in the new list. The old index is
                    // trusted only if the new list holds the same item there; otherwise the
                    // playing item is searched by item, then by URI. Example: the service plays X
                    // at index 4 and the new list has X at 2: the check at 4 fails, indexOf finds
                    // 2, and 2 becomes current. An index that stays invalid leaves the new list's
                    // current index as it was.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carries the service's playback state into the new list.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; the Toast is created once with empty text and its text replaced
     * on each call.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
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
     * Derives the player colours and tints the controls. A dropColor of -1 takes the primary
     * colour of the toolbar theme when one is set, otherwise activeColor keeps its value.
     * inactiveColor comes from the theme's getInactiveColor when a toolbar theme exists, else it
     * equals activeColor. Controls and labels get activeColor and the mode indicators
     * inactiveColor; updateShuffleIcon and updateRepeatIcon tint an enabled mode active when they
     * next run.
     */
    private void applyThemeColors(int dropColor)
    {
        if (dropColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                dropColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
                activeColor = dropColor;
            }
        } else {
            activeColor = dropColor;
        }
        inactiveColor = activeColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, theme), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView ttv = (TextView) findViewById(R.id.track_title);
        if (ttv != null) {
            ttv.setTextColor(activeColor);
        }

        TextView ctv = (TextView) findViewById(R.id.time_current);
        if (ctv != null) {
            ctv.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService after checks in this order: external storage mounted, a
     * playlist, a valid index, not a live stream, and for ringtones a phone radio. Each failure
     * shows a long toast with the reason. The service receives the item, the playlist folder and
     * the RingtoneManager type; every caller passes one of the three types getSoundTypeName
     * accepts.
     */
    private void setAudioAs(int index, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                    } else {
                        if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is found on first use and cached.
     */
    private void setTotalTimeText(String s)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }

    /**
     * Starts playback of a row. The playlist's current index moves first, the item comes from the
     * adapter (so recyclerView must exist), and only with an item and a connected service is the
     * list handed over and a PLAY intent with the index sent. Clearing trackTitleView makes the
     * next updatePlayerUi rewrite the title. Without a binding the same intent binds the service
     * and the connection callback repaints; otherwise the UI is repainted now.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The label is found on first use and cached.
     */
    private void setCurrentTimeText(String s)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Lower-cases the type and adds a suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Display name of a RingtoneManager type for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Also records the text in statusText, which onSaveInstanceState stores and several checks
     * compare against the no_track string.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager. A playlist built
     * with the folder, the stored shuffle and repeat modes and this class name as id is registered
     * as the manager's current playlist, and the EXPAND intent passes the resource array ids and
     * asks for a save afterwards. The spinner starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio490034_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio490034/playlist_923303_417767_490034";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio490034_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio490034_track_files);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio490034_track_titles);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio490034_track_descriptions);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio490034_track_types);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490034_playlist.json");
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    /**
     * Shows the current playlist, then handles any pending auto play. The adapter is created once
     * and afterwards only receives the new playlist. The row stored as "listIndex" by
     * savePlaybackState is scrolled to, defaulting to row 0. Auto play needs both a playlist and a
     * connected service; otherwise the request waits for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio490034));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preference file, separate from getPrefs, which
        // holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        boolean samePlaylist;

        // Auto play happens only if the service is stopped, or paused on a different playlist; a
        // service paused on this list is not restarted. A requested track is consumed even when
        // nothing plays, and autoPlayPending is cleared on both paths that reach the end.
        if (autoPlayTrack >= 0) {
            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }

            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * Named preference file for the "PLAYLIST_MODE" and "REPEAT_MODE" entries.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode. The default name is OFF, so with preferences available
     * valueOf yields a mode, and it throws if a stored name matches no constant. The playlist, the
     * service and then OFF are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode under "PLAYLIST_MODE", defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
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
     * Stores the first fully visible row as "listIndex" (0 when no row is fully visible, as with
     * an empty list), plus the playlist's playback state name and current index. Nothing is
     * written before layoutManager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            SharedPreferences prefs;
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Decides whether the player's state belongs to this screen: a connected service whose
     * playlist is the same as ours. Button state, seeking and broadcast handling all depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission needs no runtime grant, so the
     * check passes.
     */
    private boolean canWriteSettings()
    {
        boolean ok;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        } else {
            ok = true;
        }

        return ok;
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as a phone, and so does a null
     * TelephonyManager. Devices without a phone radio lose the ringtone menu entry and get a toast
     * from setAudioAs.
     */
    private boolean isCellular()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner in the refresh item if the menu exists; otherwise records the request in
     * progressActive so onCreateOptionsMenu can start it. The flag is true only while a spinner is
     * owed, not while one is showing.
     */
    private void startRefreshing()
    {
        boolean ok;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            ok = false;
        } else {
            ok = true;
        }

        progressActive = ok;
    }

    /**
     * Returns the seek bar and current time label to zero, looking the seek bar up again if onStop
     * dropped it.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Removes the spinner and drops any owed request.
     */
    private void stopRefreshing()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressActive = false;
    }

    /**
     * Repaints the player bar from the service, looking the seek bar up each time because onStop
     * drops it. With no service or another list playing, everything resets to zero and "no track"
     * and the rows are redrawn. Otherwise the bar is enabled and sized to the duration, the title
     * is replaced only when nothing or "no track" is shown (keeping a now-playing text), the time
     * labels are set, and the once-a-second updater starts if playing.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Set on every repaint. Only user drags act: they seek the service when it plays this
            // list and update the time label either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registers the current playlist with the manager and asks it to write
     * "Audio490034_playlist.json"; the manager answers with PLAYLIST_SAVED or an ERROR status.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.action.SAVE",
                null, this, Audio490034_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490034_playlist.json");
        Audio490034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until the current time view has been found; otherwise it stops the timer and
     * leaves the view visible in case the timer stopped on the hidden phase.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both mode indicators from the stored preferences.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A negative index, as for a row without a position, is ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu, each entry carrying the row index as its item id. Track info appears
     * only when the item exists; the ringtone entry needs ringtoneEnabled and a phone radio;
     * notification, alarm and share follow their flags. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACKINFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellular()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio490034_activity_title);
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

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return from the write-settings screen: with access granted and a complete pending request,
     * continue with the storage permission step; without access drop the request. The superclass
     * still sees every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    handleStoragePermission(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Player bar clicks. Play hands our list to the service and sends a PLAY intent for the
     * current index (0 without a list) with player type 0. Previous and next go to the service
     * only when it plays this list; otherwise they move the local selection and redraw the rows
     * without starting playback. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", index);
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();

                    switch (mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Runs the row actions. Track info stores the item and opens the progress dialog, whose
     * onPrepareDialog starts the fetch. Ringtone, notification and alarm go first to
     * write-settings access when it is lacking, otherwise straight to the storage permission step.
     * Share sends plain text through ACTION_SEND. Every group handled here returns true, even when
     * nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index. -1 means the entry was not created by
        // onCreateItemContextMenu, so it goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId == CONTEXT_MENU_TRACKINFO_GROUP) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    gettingTrackItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case CONTEXT_MENU_RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(SET_RINGTONE_REQUEST_CODE, index);
                    } else {
                        handleWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, index);
                    }
                }
                return true;

            case CONTEXT_MENU_NOTIFICATION_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(SET_NOTIFICATION_REQUEST_CODE, index);
                    } else {
                        handleWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, index);
                    }
                }
                return true;

            case CONTEXT_MENU_ALARM_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(SET_ALARM_REQUEST_CODE, index);
                    } else {
                        handleWriteSettingsPermission(SET_ALARM_REQUEST_CODE, index);
                    }
                }
                return true;

            case CONTEXT_MENU_SHARE_GROUP:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String text = describeItem(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 11:
                // Download the track to the cache, then play it
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep this PendingIntent and the
                        // load PendingIntent below apart from earlier ones; PendingIntents with
                        // the same code and an equal intent would be shared.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio490034_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TITLE", title);
                        }

                        // The player also receives a PendingIntent wrapping the manager's load
                        // intent for the saved JSON, next to the playlist id and the manager's
                        // action prefix.
                        Intent loadIntent = Audio490034_PlaylistManager.createLoadIntent(this, "Audio490034_playlist.json");
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service the download is requested directly with the
                        // play PendingIntent; otherwise a DOWNLOAD intent carries the URI,
                        // AUTOPLAY true and the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, playPending);
                        } else {
                            Intent downloadIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT",
                                    playPending);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            case 12:
                // Download the track to the cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A bound cache service is asked directly; otherwise it is started with a
                        // DOWNLOAD intent and AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfNeeded(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Needs a bound cache service; without one nothing is cancelled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;

            // Both groups start the row through playTrack.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pauses only when the row is the current track of the list the service plays; other
            // rows are ignored. Group 17 below does the same with the stop action.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 18:
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    // For the playing row the player seeks to 0 and the cached progress is reset;
                    // for another row only the cached progress is reset, which needs a bound cache
                    // service. Rows are redrawn only when something changed.
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // Delete the track from the cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent with
                        // the URI is sent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in a fixed order: the player controls are inflated from the stub before
     * any control is looked up, listeners attached, and the RecyclerView and layout manager
     * created before refreshList or playTrack can run. Then saved state is restored, the launch
     * auto play read, and the playlist loaded, built, or left to a load already running. Binding
     * and receivers follow in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio490034_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppId(this);
        }

        boolean jobPending = false;
        // Restores what onSaveInstanceState stored; a saved gettingTrackItem means an info fetch
        // was interrupted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                jobPending = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto play is read only on a fresh start, so recreation does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // One load at a time: with the manager idle, an expandable list is loaded from the saved
        // JSON, while a fixed list is built here from the resource arrays and shown at once. With
        // the manager busy, its result arrives by broadcast and only the refresh flags and spinner
        // are set.
        if (!Audio490034_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio490034_track_types,
                    R.array.Audio490034_track_files);

            if (playlistExpandable) {
                long maxAgeMS;

                needRefreshAction = true;

                // Use a cached playlist for up to a day unless track info is being restored
                if (!showingTrackInfo && !jobPending) {
                    maxAgeMS = 86400000L;
                } else {
                    maxAgeMS = 0L;
                }

                loadPlaylist(maxAgeMS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio490034/playlist_923303_417767_490034";
                builder = builder.withResources(this,
                        R.array.Audio490034_track_files, R.array.Audio490034_track_titles,
                        R.array.Audio490034_track_descriptions, R.array.Audio490034_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // After recreation the restored flags already hold these values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio490034_track_types,
                        R.array.Audio490034_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio490034_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 lets the theme decide until onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info view is kept in trackInfoView so onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll; closing it either way clears
     * showingTrackInfo. Cancelling the progress dialog cancels the running fetch and removes the
     * dialog so it is rebuilt next time; with no task running the cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dlg, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dlg)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return pd;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item becomes a permanent action button with the share icon, or is removed. The
     * refresh item is kept only when needRefreshAction is set, and a spinner owed from earlier
     * (progressActive) starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh stores the list position, then rebuilds the list through
     * expandPlaylist. Repeat items need a playlist and otherwise go to the superclass. Share
     * prefers the service's now-playing title (plus the URI for streams), then the description of
     * the playlist's current item, then the app name. The shuffle items apply the mode and still
     * pass the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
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

            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            text = describeItem(playlist.getCurrentItem());
                        }
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the list position and track state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. In the info dialog the title falls back to
     * track_has_no_title, and each of artist, album, year, shoutcast and description shows its
     * heading, divider and text together only when its value is non-empty. For the progress dialog
     * the matching fetch is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        int gone = View.GONE;
        int visible = View.VISIBLE;

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        tv.setText(trackTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(visible);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(visible);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(visible);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(gone);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(gone);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(gone);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(visible);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(visible);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(visible);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(gone);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(gone);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(gone);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(visible);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(visible);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(visible);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(gone);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(gone);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(gone);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(visible);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(visible);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(visible);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(gone);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(gone);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(gone);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(visible);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(visible);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(visible);

                        // Posted so the scroll runs after the dialog has laid out its content.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(gone);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(gone);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(gone);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream metadata unless this URL failed before, in which case the
            // info opens at once with empty metadata. An error only records the URL.
            final AudioItem dialogItem = gettingTrackItem;

            if (dialogItem != null) {
                if (dialogItem.type.isLiveStream()) {
                    if (isNewHtml(dialogItem.uri)) {
                        gettingTrackItem = dialogItem;
                        MetadataFetchTask.TrackListener metadataCallback = new MetadataFetchTask.TrackListener()
                        {
                            public void onMetadata(StreamMetadata metadata)
                            {
                                showTrackInfo(dialogItem, metadata);
                            }

                            public void onError(String url, int code)
                            {
                                lastBadHtml = url;
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                        trackInfoTask = task;
                        task.execute(new String[] { dialogItem.uri });
                        return;
                    }

                    showTrackInfo(dialogItem, StreamMetadata.empty());
                    return;
                }

                // Other tracks read tags; the callback accepts a null TrackInfo, leaving album,
                // artist and year null so their sections hide.
                gettingTrackItem = dialogItem;
                TrackInfoCallback infoCallback = new TrackInfoCallback()
                {
                    public void onTrackInfo(TrackInfo info)
                    {
                        String album = info != null ? info.album : null;
                        String artist = info != null ? info.artist : null;
                        String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        trackTitle = dialogItem.title;
                        trackAlbum = album;
                        trackArtist = artist;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = dialogItem.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Assets are opened under the playlist folder. Example: uri "a.mp3" with folder
                // "Audio490034/playlist_923303_417767_490034" opens
                // "Audio490034/playlist_923303_417767_490034/a.mp3"; an empty folder leaves the
                // uri as is.
                if (dialogItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoCallback);
                    trackInfoTask = task;
                    try {
                        String filename = dialogItem.uri;
                        String folder = playlist != null ? playlist.folder : "Audio490034/playlist_923303_417767_490034";
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio490034.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other track is fetched from its URI by HtmlInfoTask.
                HtmlInfoTask htmlTask = new HtmlInfoTask(infoCallback);
                trackInfoTask = htmlTask;
                htmlTask.execute(new String[] { dialogItem.uri });
                return;
            }

            // No item to fetch, as when the dialog is shown again after recreation without one:
            // the dialog is removed on a later handler turn.
            if (handler != null) {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step: a granted first result calls setAudioAs with the
     * stored row index. The pending request is cleared for every code, including those handed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On return from the stopped state an expandable list is refreshed from the manager's last
     * status: EXPANDED rebuilds it, SAVED reloads the saved file with a one-day limit (86400000 ms
     * = 24 × 60 × 60 × 1000), and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio490034_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The info scroll is read from the live
     * view only while that dialog is shown; otherwise no scroll is saved and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects to the player and listens for broadcasts while visible; onStop undoes each step.
     * The START intent binds with BIND_AUTO_CREATE, and serviceStarting prevents a second bind
     * while one is pending. Each receiver is registered only when its field is null.
     * updatePlayerUi repaints from whatever service reference is held, and the connection callback
     * repaints again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Reverses onStart. An expandable list is saved unless the manager is already saving, the
     * cache sync cancelled, the service unbound and the receivers unregistered. The title view and
     * seek bar are dropped so the next start looks them up again, and the spinner is removed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio490034_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * The controls' background takes dropColor when it is not -1; the tints come from the second
     * argument, so -1 there lets applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int dropColor, int toolbarColor)
    {
        if (dropColor != -1) {
            this.toolbarColor = dropColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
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
     * Adopts playlists produced by the manager. LOADED and EXPANDED both first decide whether the
     * service was playing our old list or none, then take the manager's playlist, put the stored
     * repeat and shuffle modes over its own, sync the service, redraw, and hand the list over if
     * it was ours. LOADED also saves and restarts the pause blink; EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding; of the errors only ERROR_EXPANDING acts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean playlistIsBeingPlayed = false;

                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    // A service without a list counts as playing ours, so it gets the new list
                    // too; without a service the flag stays false, which keeps the hand-over below
                    // from touching a null audioService.
                    playlistIsBeingPlayed = (pl == null || pl.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();

                Playlist managerPlaylist = Audio490034_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    savePlaylist();

                    if (playlistIsBeingPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistIsBeingPlayed = false;

                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    playlistIsBeingPlayed = (pl == null || pl.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();

                Playlist managerPlaylist = Audio490034_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (playlistIsBeingPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshing();
                return;
            }

            if (!"com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                && "com.JalteRen.ringthonepubgmobileofflinefree.Audio490034.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String value = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Follows the player's broadcasts, but only while it plays this activity's list. STATE_CHANGED
     * maps the state to buttons, blinking and labels and then redraws the rows; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
     * title. valueOf throws when the state extra is null or names no constant.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATE");
                intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(value)) {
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
                    // Stopped clears a shown title to empty but keeps "no track" if that is what
                    // is shown.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing repaints the whole bar, which also restarts the once-a-second
                    // position updater.
                    case Playing:
                        updatePlayerUi();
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
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.NOW_PLAYING_TEXT");

                // Empty text shows "no track"; while the player is stopped and a real title is
                // shown, the new text is blanked instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);

                return;
            } else if (!"com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED".equals(action)
                && "com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; every access goes through this
         * reference rather than the outer instance.
         */
        Audio490034 activity;

        /**
         * Runs over every track in the background, stopping early if cancelled. For downloaded
         * tracks it makes the cached flag agree with the cache setting and the file on disk; with
         * a player it also starts queued downloads when auto download is on and sets PLAYING or
         * STREAMING states on tracks not playing to STOPPED. The track the player plays on this
         * list then gets STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist tracks = activity.playlist;
            boolean changed = false;

            if (tracks != null && activity.audioCacheService != null) {
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean queueCache = CachePrefs.isAutoDownload();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is the target of each
                    // track's matches() test.
                    AudioItem playingTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isPlayingTrack = track.matches(playingTrack);

                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached entry stays cached only if caching is enabled and
                                    // its file exists; a DOWNLOADED entry becomes cached under the
                                    // same test and otherwise drops to NONE.
                                    if (!(keepCached && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Uses the state as read before the updates above.
                                CacheItem.CacheState status = cacheItem.state;

                                if (queueCache && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfNeeded(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrentPlaylist || !isPlayingTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingCurrentPlaylist && isPlayingTrack) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A player that is neither playing nor paused leaves this
                                    // track's state unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flag is reconciled, by the same rules as
                    // above.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);

                                if (item.cached) {
                                    if (keepCached && activity.isCachedFilePresent(item.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFilePresent(item.filePath)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the rows only when the task finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object foo)
        {
            Boolean result = (Boolean) foo;

            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
