/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService, and lets the user set
 * a track as ringtone, notification or alarm sound, share it, or view its details. The playlist is
 * built from resource arrays directly, or comes from Audio490035_PlaylistManager, which loads,
 * expands and saves a JSON file and answers with local broadcasts; PlaylistManagerReceiver then
 * swaps the new playlist in and syncServicePlaylist reconciles it with the copy held by the
 * service. onStart binds the service and registers three local receivers, and onStop undoes both,
 * so player UI updates only arrive between those two calls. Shuffle and repeat modes are stored in
 * a named SharedPreferences file and read back from there first. Setting a sound runs through a
 * WRITE_SETTINGS check, a storage permission request and then SetRingtoneService, with
 * pendingRequestCode and pendingRequestArg carrying the choice across dialogs and callbacks.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.Manifest;
import android.app.Activity;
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

public class Audio490035 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, TrackInfoHost {
    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Vibrant colour from onToolbarSwatchReady, painted as the background of the inflated music
     * controls bar.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so it cannot
     * outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle, and several branches compare it with R.string.no_track to decide whether a new
     * title may overwrite it.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * State of the track info dialog. showTrackInfo and showTagInfo fill these fields,
     * onPrepareDialog copies them into the dialog view, and onSaveInstanceState/onCreate carry
     * them across recreation so a reopened dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before DIALOG_TRACK_INFO_PROGRESS is shown,
     * read by onPrepareDialog to start the fetch, and cleared when the result arrives or the fetch
     * is cancelled. Because it is saved as a Parcelable, a recreated activity restarts the fetch
     * and onCreate forces a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch task; cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Stream URI compared by isNewHtml. When a live stream's URI equals this value,
     * onPrepareDialog skips the metadata fetch and shows empty stream metadata instead. Saved and
     * restored through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the track-type resource array holds expandable entries; then the playlist is
     * loaded and expanded through the playlist manager, the refresh menu item appears, and onStop
     * and onRestart save or reload the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; consumed by
     * onServiceConnected or refreshList, whichever first sees both, and cleared after one use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu, or null when the menu is not created yet or has no refresh
     * action; the refresh animation swaps this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu starts it once the item exists. Saved in the bundle so a rotation during
     * expansion keeps the spinner.
     */
    private boolean progressRunning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown; the dialog's OK and cancel listeners clear
     * it. When onCreate finds it set, the playlist load uses a max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this activity shows. It may be replaced by the service's own instance on connect
     * when both are the same list, or by the playlist manager's result after a load or expand.
     */
    private Playlist playlist;
    private AudioCacheApi pendingSyncTask;

    /**
     * Views looked up lazily by findViewById and cached here. onStop nulls seekBar and
     * trackTitleView so that the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * -1 means the id has not been read yet; onCreate fills it from AppInfo, and the share actions
     * use it to name the app when no track text is available.
     */
    int appId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position kept while the
     * permission dialogs or the system settings screen are open. Both go back to -1 once the
     * request is carried out, refused or cancelled, so onActivityResult only continues a request
     * that is still live.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message changes the text of the same Toast instead
     * of creating another one.
     */
    private Toast toast = null;
    /**
     * Starting colours until applyThemeColors runs at the end of onCreate. accentColor tints the
     * active controls and time text; iconColor tints the shuffle and repeat indicators when those
     * modes are off.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy.
     * serviceBound is true from connection until onStop unbinds or the service disconnects;
     * serviceStarted is true once a bind has been requested, so onStart does not bind a second
     * time before the connection arrives.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Switches for the context menu entries; each menu entry and each action checks its own flag,
     * and the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Only one of these two buttons is visible at a time; updatePlayPauseButtons picks which one.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility the next blink tick gives the current-time view; flipped on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, the main thread, and used to post dialog
     * changes from fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is read only on a
     * fresh start and reset to -1 after its first use, so it starts playback at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService. On connect it gives the service this playlist when the service has
     * none, adopts the service's instance when both are the same list, then runs any pending
     * autoplay and syncs the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service hands out a ServiceBinder whose serviceRef holds the AudioService
            // instance.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();
            // A paused service on this same playlist makes the current time blink as a paused cue.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // If the service holds no tracks it receives this playlist without autoplay. If it
            // already holds the same list, the activity switches to the service's object so both
            // share one current index and state, and the adapter is pointed at it. A different
            // list in the service is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent wins over autoPlayPending; each request is
                // cleared after use so it plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Mode indicators are read from preferences after the playlist exchange above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Binding to AudioCacheService; when connected it switches the service to "audio_cache.dat"
     * and then calls mergeAndDelete with this activity's own "Audio490035_cache.dat". A disconnect
     * drops the pending sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio490035_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            pendingSyncTask = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible. It is started when the
     * service is paused on this playlist, and stopTitleBlink stops it and leaves the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service position once a second. It reschedules
     * itself only while the service is playing, so the updates end by themselves on pause or stop.
     * A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for one track. With a title, any of artist, album and year follow in
     * parentheses, comma separated: title "Intro", artist "Band" and album "Live" give "Intro
     * (Band, Live)"; title alone gives "Intro". Streams also get their URI appended after a space.
     * Without a title the URI is used alone. The result is always wrapped in
     * R.string.listening_to, even when desc stays empty.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    desc = title + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                if (item.isStream()) {
                    desc = (desc.length() > 0 ? desc + " " : desc) + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS is confirmed. With storage permission
     * already granted it sets the sound at once; otherwise it shows a rationale dialog first when
     * Android asks for one, or requests the permission directly, and the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void askStoragePermissionAndSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        // Check whether we already have the necessary permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field set on entry as the request code, so
                                        // onRequestPermissionsResult receives 1, 2 or 3 and maps
                                        // it back to the sound type.
                                        ActivityCompat.requestPermissions(Audio490035.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing forgets the request, so neither
                                        // permission callback nor onActivityResult can replay it
                                        // later.
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter starts an expand. A max age of 0 treats
     * any saved file as too old.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent =
                new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.action.LOAD",
                        null, this, Audio490035_PlaylistManager.class);
        loadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490035_playlist.json");
        loadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Result callback for a live stream's metadata fetch. The task and pending item are cleared at
     * once, and the dialog work is posted to handler so it runs on the main thread whatever thread
     * calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata data) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // StreamMetadata.empty() is compared by reference as a sentinel. Any other non-null
                    // data, even with zero counts, fills the status block.
                    if (data != null && data != StreamMetadata.empty()) {
                        // A non-empty stream description goes under the track title after one
                        // blank line.
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = data.getDescription().length() > 0 ?
                                item.title + newLine + newLine + data.getDescription() :
                                item.title;
                        // Status block, one line each: online or offline, current and unique
                        // listeners, peak listeners, max listeners, bitrate.
                        trackInfoShoutcast = (data.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, data.currentListeners,
                                        data.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, data.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, data.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata carries no tags here, so artist, album and year are blanked
                    // and onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the tags a TrackInfoReceiver found for a track that is not a live stream. The title
     * stays the playlist title; null info clears artist, album and year to empty strings, so
     * values from an earlier track are not shown.
     */
    @Override
    public void showTagInfo(AudioItem item, TrackInfo info) {
        // Unlike showTrackInfo, this makes its dialog calls directly instead of posting them to
        // handler, so it relies on being called on the main thread.
        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        currentTask = null;
        pendingItem = null;
        trackInfoTitle = item.title;
        if (info != null) {
            trackInfoArtist = info.artist;
            trackInfoAlbum = info.album;
            trackInfoYear = info.year;
        } else {
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
        }
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * SHUFFLE only recolours the button with the accent colour; every other mode also resets the
     * drawable and uses the inactive iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is always updated. The service copy is reshuffled only when playlist is
     * null or isSameOrder reports a difference, so entries already shuffled above are not
     * shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ||
                        !servicePlaylist.isSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        // Persisted because getShuffleMode reads preferences before anything else, so the menu
        // checks and the indicators follow the stored value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, newMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ALL_TRACKS shows the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon
     * in the accent colour, and OFF or any other value the plain icon in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the new repeat mode to the service and to the local playlist, updates the indicator,
     * stores the mode under PREF_REPEAT_MODE and shows the optional toast. Unlike shuffle, nothing
     * here depends on whether both sides hold the same list.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, newMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which must tell them apart by the which argument; back or
     * touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when the caller passes true and the service holds this
     * playlist; in every other case play is shown. refreshPlayerControls passes the service's
     * isPlaying value here.
     */
    private void updatePlayPauseButtons(boolean fromPlayButton) {
        final boolean playPlaylist = fromPlayButton && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * Ids for showDialog, onCreateDialog and onPrepareDialog: the finished info dialog and the
     * spinner shown while it is fetched.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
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
     * Looks the view up on first use; silently does nothing if the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Moves the local current index, then plays only when the adapter has an item at index and the
     * service exists. The whole playlist goes to the service with startIndex 0 and autoplay off,
     * and the chosen index travels in the TRACK_INDEX extra.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // Binding when not bound delivers the controls refresh through onServiceConnected;
            // when already bound the refresh runs at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Receives the service's local broadcasts between onStart and onStop. Everything is ignored
     * while the service holds another playlist, so UI from this list never shows a different
     * list's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws for null or an unknown name.
                String state = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATE");
                intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: show its title, switch to the pause button, stop
                    // blinking and reset the time to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows so their per-track state stays in step.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text while the service is
                // stopped and the title is not already the no-track string is blanked, matching
                // the blank title the Stopped branch leaves.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR".equals(action)) {
                // Service errors take the place of the track title.
                String message = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Lazy lookup like setCurrentTime; missing views are skipped.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio490035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no colour was given: the accent then comes from the toolbar theme's primary colour
     * when a toolbar theme is set, and otherwise keeps its current value. iconColor is the theme's
     * inactive shade of that accent, or the accent itself without a theme. The accent tints play,
     * pause, prev, next and the time and title text; iconColor tints shuffle and repeat.
     */
    private void applyThemeColors(int toolbarIconColor) {
        if (toolbarIconColor == -1) { // No color specified
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
            }
        } else {
            accentColor = toolbarIconColor;
        }
        iconColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), accentColor);
        }
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleIndicator = (TextView) findViewById(R.id.track_title);
        if (titleIndicator != null) {
            titleIndicator.setTextColor(accentColor);
        }
        TextView currentTimeIndicator = (TextView) findViewById(R.id.time_current);
        if (currentTimeIndicator != null) {
            currentTimeIndicator.setTextColor(accentColor);
        }
        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeIndicator = (TextView)findViewById(R.id.time_total);
        if (totalTimeIndicator != null) {
            totalTimeIndicator.setTextColor(accentColor);
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * and layout manager exist before refreshList can run, and saved state is restored before the
     * playlist decision reads showingTrackInfo and pendingItem.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio490035_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // NO_ID leaves the inflated root with the id from its own layout; onToolbarSwatchReady
            // later finds R.id.music_controls as a LinearLayout.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        // Later code uses recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        boolean gettingTrackInfo = false;
        // A recreated activity gets its dialog state, status title, refresh flags and
        // expandability back from the bundle.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }


        Intent startIntent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not play the autoplay
        // track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is never requested on entry; only an explicit AutoPlayTrack index
        // starts playback.
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built straight from the resource arrays. When it is busy, the activity
        // waits for its broadcast and only restores the refresh item and spinner.
        if (!Audio490035_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio490035_track_types,
                    R.array.Audio490035_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before being
                // widened to long.
                long maxAge = 1000 * 60 * 60 * 24; // One day
                if (showingTrackInfo || gettingTrackInfo) { // Force refresh if showing track info
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else { // No expandable tracks, so create playlist from hard-coded values
                // Modes come from preferences so a rebuilt playlist matches the indicators; the
                // class name is the playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio490035/playlist_923303_417767_490035";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio490035_track_files,
                        R.array.Audio490035_track_titles,
                        R.array.Audio490035_track_descriptions,
                        R.array.Audio490035_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else { // We're already loading or expanding the playlist
            // After recreation the bundle already restored these flags, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                // Show the refresh menu item if there are expandable tracks
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio490035_track_types,
                        R.array.Audio490035_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio490035_PlaylistManager.isExpanding(this)) {
                // Start the animation
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme's own colours until the toolbar swatch arrives.
        applyThemeColors(-1); // Default color

    }

    /**
     * Called once per dialog id until removeDialog. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the task and removes the dialog, so the next
                // showDialog builds a fresh one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Share becomes an always-visible icon or is removed. The refresh item stays only for
     * expandable playlists, and a refresh begun before the menu existed starts its spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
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

    /**
     * Cancels any info fetch so no callback reaches a destroyed activity, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices apply the mode but return through the base class with handled false; repeat
     * choices are handled only when a playlist exists. Refresh saves the list position before
     * expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text comes from the service's current track when it has one, with a
                // stream's URI appended; otherwise from the playlist's current item; and as a last
                // resort names the app.
                String intentText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        intentText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (intentText.length() > 0) {
                            intentText += " ";
                        }
                        intentText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    intentText = describeTrack(playlist.getCurrentItem());
                }
                if (intentText.length() == 0) {
                    intentText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, intentText);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here returns the base class result.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list scroll position and current track every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section and hides heading,
     * divider and text of empty ones. For the spinner it starts the fetch that fits the track
     * type; the task's listener later calls showTrackInfo or showTagInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Sections are filled only while showingTrackInfo holds and the view was inflated by
            // onCreateDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            if (pendingItem != null) {
                AudioItem trackItem = pendingItem;
                // Live streams get stream metadata, unless their URI equals lastBadHtml, in which
                // case empty metadata is shown at once without a fetch.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingItem = trackItem;
                        final TrackMetadataListener fetchListener = new TrackMetadataListener(this, trackItem);
                        currentTask = new MetadataFetchTask(fetchListener);
                        ((MetadataFetchTask) currentTask).execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = trackItem;
                    final TrackInfoReceiver fetchListener = new TrackInfoReceiver(this, trackItem);
                    // Bundled assets are read through an AssetFileDescriptor; the path is the
                    // playlist folder plus "/" plus the URI, so "a.mp3" becomes
                    // "Audio490035/playlist_923303_417767_490035/a.mp3" with the default folder.
                    if (trackItem.isAsset()) {
                        currentTask = new AssetInfoTask(fetchListener);
                        try {
                            String assetPath = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : "Audio490035/playlist_923303_417767_490035";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            ((AssetInfoTask) currentTask)
                                    .execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // The dialog removal is posted so it runs after the current showDialog
                            // call has finished.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-stream track has its info fetched from its URI.
                        currentTask = new HtmlInfoTask(fetchListener);
                        ((HtmlInfoTask) currentTask).execute(trackItem.uri);
                    }
                }
            } else {
                // Without a pending item, for example after the result already arrived, the
                // spinner is removed again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes: any mode other than SEQUENTIAL
     * checks "shuffle on", and unknown repeat modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int modeItem = R.id.shuffle_mode;
        MenuItem shuffleModeMenuItem = menu.findItem(modeItem);
        if (shuffleModeMenuItem != null) {
            SubMenu subShuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (subShuffleModeMenu != null) {
                int itemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem subShuffleModeMenuItem = subShuffleModeMenu.findItem(itemId);
                if (subShuffleModeMenuItem != null) {
                    subShuffleModeMenuItem.setChecked(true);
                }
            }
        }

        modeItem = R.id.repeat_mode;
        MenuItem repeatModeMenuItem = menu.findItem(modeItem);
        if (repeatModeMenuItem != null) {
            SubMenu subRepeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (subRepeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subRepeatModeMenuItem = subRepeatModeMenu.findItem(itemId);
                if (subRepeatModeMenuItem != null) {
                    subRepeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from askStoragePermissionAndSet; the position is taken from
     * pendingRequestArg, because the framework callback carries none. A refusal sets nothing, and
     * the pending request is always cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Coming back from stopped: an expandable playlist is expanded again when the manager's status
     * is EXPANDED, or reloaded with a one-day max age when it is SAVED; other statuses leave it
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio490035_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24; // One day
                startPlaylistLoad(maxAge);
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
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and the restore in onCreate; each saved value must
     * be read back under the same key.
     */
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String BUNDLE_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * The pending item is stored only while a fetch is running, which is how onCreate tells a
     * pending fetch from a finished one. The info dialog's scroll offset is read from the live
     * view when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, progressRunning);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with a START action unless a bind is already active or requested, then
     * registers the three local receivers, each only if not already registered. It ends with
     * refreshPlayerControls so the controls match audioService at this point; onServiceConnected
     * refreshes again once the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed; this intent is not
            // passed to startService.
            Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }


        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter actionFilter =
                    new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, actionFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter actionFilter =
                    new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, actionFilter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and unregisters what onStart set up, drops cached views and stops the
     * spinner. Resetting serviceStarted lets the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio490035_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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
        stopRefreshAnimation();
    }

    /**
     * -1 means the swatch has no vibrant colour, so the controls keep their background. The
     * dominant colour becomes the accent, and -1 there falls back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int dominantColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(dominantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registers an empty playlist shell with the manager, carrying folder, load mode, modes and
     * id, then sends the resource array ids so the manager can fill it and save it afterwards. The
     * result arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and both stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio490035_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio490035/playlist_923303_417767_490035";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio490035_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio490035_track_files);
        expandIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio490035_track_titles);
        expandIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio490035_track_descriptions);
        expandIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio490035_track_types);
        expandIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490035_playlist.json");
        expandIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Prev and next go to the service only when it holds this playlist;
     * otherwise they just move the local index and redraw the list. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Reads the stored mode first, defaulting to SEQUENTIAL when nothing is stored; valueOf throws
     * if the stored string is not a constant name. The playlist, then the service, then SEQUENTIAL
     * are consulted only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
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
     * Same order as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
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

    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is simply handed over. Otherwise, when
        // the service's list does not match this.playlist, it must still be the same list as
        // newPlaylist or the service is left untouched. The current track is then found in
        // newPlaylist, first by the service's index, then by item, then by URI, and the service's
        // playback state is copied across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if newPlaylist has the same item there;
                    // otherwise it is searched.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves newPlaylist's own current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED swap in the manager's playlist with the
     * stored modes, sync it to the service and redraw; NOT_LOADED falls back to expanding; ERROR
     * stops the spinner only for a failed expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list: a service holding no playlist or the old one is switched to the new one
                // below.
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio490035_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again at once; after an expand the manager saves
                    // it itself because expandPlaylist asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();

                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio490035_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                String errorName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorName);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }


    /**
     * The manager reads the playlist from setCurrentPlaylist, so it must be registered before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490035.PlaylistManager.action.SAVE", null,
                this, Audio490035_PlaylistManager.class);
        saveIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490035_playlist.json");
        Audio490035_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, and the playlist's playback state and
     * current index in this activity's private preferences. refreshList reads listIndex back to
     * restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, position is valid, the track
     * is not a live stream, and a ringtone needs telephony. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type; each
     * failed check shows its own toast.
     */
    private void setRingtoneOrSound(int position, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is saved and restored
     * with the bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types passed by setRingtoneOrSound and throws
     * IllegalArgumentException for anything else.
     */
    private String getTypeLabel(int type) {
        int labelResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * Background pass that brings cache records in line with files on disk and with current
     * playback, then redraws the list if it changed anything. activity must be set before execute,
     * since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio490035 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            // Needs both a playlist and a bound cache service; otherwise it returns false and
            // onPostExecute does nothing.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Get cache settings
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean cleanupEnabled = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // so matches is expected to match no item here.
                    boolean isSamePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            isSamePlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // Cancellation is checked before each item, so a cancelled task stops partway
                    // and leaves later items as they were.
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isSameItem = item.matches(currentItem);
                            if (activity.audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        fromUri);
                                // If this is marked as cached, make sure the file exists and
                                // the caching option is enabled
                                if (cacheItem.cached) {
                                    boolean isFile =
                                            cacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(
                                                            cacheItem.filePath)).exists();
                                    // success records that a cache record changed and the rows
                                    // need redrawing.
                                    if (!isFile) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        success = true;
                                    }
                                // If this item is downloaded but not marked as cached, check
                                // whether the file exists and the cache is enabled
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFile =
                                            cacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(
                                                            cacheItem.filePath)).exists();
                                    if (isFile) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    success = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Retry queued items
                                if (cleanupEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfNeeded(item.uri);
                                    }
                                // Items which are no longer the current track are marked stopped
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A record left PLAYING or STREAMING for a track that is no
                                    // longer the service's current one is set to STOPPED.
                                    if (!isSameItem || !isSamePlaylist) {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        success = true;
                                    }
                                }
                            }
                            // If this is the item currently in the service, mark it as such
                            if (isSamePlaylist && isSameItem) {
                                // See whether we're playing or streaming
                                if (activity.audioService.isPlaying()) {
                                    // The service's current track gets STREAMING or PLAYING while
                                    // it plays, or PAUSED while paused; a stopped service leaves
                                    // its record unchanged.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        success = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        success = true;
                                    }
                                // Otherwise mark it paused if the service is paused
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    success = true;
                                }
                            }
                        }
                    }
                // If audio service isn't available
                } else {
                    // Without a service there is no current track, so only the file checks run.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isInCache(fromUri)) {
                                // If this is marked as cached, make sure the file exists and
                                // the caching option is enabled
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        fromUri);
                                if (cacheItem.cached) {
                                    boolean isFile =
                                            cacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(
                                                            cacheItem.filePath)).exists();
                                    if (!isFile) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        success = true;
                                    }
                                // If this item is downloaded but not marked as cached, check
                                // whether the file exists and the cache is enabled
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFile =
                                            cacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(
                                                            cacheItem.filePath)).exists();
                                    if (isFile) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    success = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && aBoolean && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry carries the playlist position as its item id and its action as the group id.
     * An invalid position gives an empty menu. The track info entry appears only when the item
     * exists, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        item = playlist != null && playlist.isValidIndex(position) ?
                playlist.getItem(position) :
                null;
        if (playlist != null && playlist.isValidIndex(position)) {
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        final int itemId = aItem.getItemId();

        // -1 item ids belong to menus not built here and go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(aItem);
        }
        int groupId = aItem.getGroupId();

        // Group ids come from onCreateItemContextMenu, and the item id is the playlist position.
        // Groups 1 to 3 are also the request codes used by the permission flow, so these numbers
        // must stay in step with askStoragePermissionAndSet and onRequestPermissionsResult.
        switch(groupId) {
            // When WRITE_SETTINGS is not granted the system settings screen comes first, and
            // onActivityResult then continues with the storage step.
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        askStoragePermissionAndSet(1, itemId);
                    } else {
                        askWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2: // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        askStoragePermissionAndSet(2, itemId);
                    } else {
                        askWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        askStoragePermissionAndSet(3, itemId);
                    } else {
                        askWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String intentText = describeTrack(item);
                            if (intentText.length() == 0) {
                                intentText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, intentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Storing the item and showing the spinner is all that is needed; onPrepareDialog
            // starts the fetch.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Builds the play intent that the cache service fires after the download. It carries
            // the track index, the playlist id, the manager's action prefix, the title when there
            // is one, and a pending load intent for the saved playlist file. The bound cache
            // service is used directly, and otherwise the request is sent as a DOWNLOAD intent.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator.next(). Android
                        // treats PendingIntents that differ only in their extras as the same one,
                        // so a shared code would let a later download reuse this play intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio490035_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio490035_PlaylistManager.buildLoadIntent(this,
                                "Audio490035_playlist.json");
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, without autoplay; the bound service skips the download when
            // downloadIfNeeded finds it unnecessary.
            case 12: // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfNeeded(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                    item.uri);
                            downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling works only through the bound cache service; without it nothing happens.
            case 13: // Stop download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the item is the service's current track on this same
            // playlist.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the service's current track both playback and stored progress go to 0; for any
            // other track only stored progress is reset, and only when the cache service is bound.
            // The rows are redrawn only if something changed.
            case 18: // Rewind to start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // Deletes through the bound cache service, or by DELETE intent when it is not
                // bound.
                break;
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                    item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }

        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    static final int ACTIVITY_REQUEST_CHECK_SETTINGS = 50;

    /**
     * Before Android 6.0 (API 23) this returns true without checking; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Keeps the request, asks the user, and on OK opens the system write-settings screen for this
     * package. onActivityResult continues the request when the user returns.
     */
    private void askWriteSettingsAndSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.JalteRen.ringthonepubgmobileofflinefree"));
                                startActivityForResult(intent,
                                        ACTIVITY_REQUEST_CHECK_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Continues to the storage step only when write settings is now allowed and a request is still
     * pending; otherwise the pending request is forgotten.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_CHECK_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    askStoragePermissionAndSet(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE, so
     * a missing manager also counts as telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));
        if ( telephonyManager != null ) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Replaces the refresh item's action view with the progress layout. Without the item,
     * progressRunning is set so onCreateOptionsMenu starts the spinner once the menu exists.
     */
    private void startRefreshAnimation() {
        boolean needNewAnimation = true;
        if (refreshMenuItem != null) {
            MenuItem refresh = refreshMenuItem;
            if (refresh != null) {
                MenuItemCompat.setActionView(refresh, R.layout.refresh_progress);
                needNewAnimation = false;
            }
        }
        progressRunning = needNewAnimation;
    }

    /**
     * Restores the normal refresh icon and clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Named file holding the shuffle and repeat modes; it is separate from getPreferences, which
     * savePlaybackState and refreshList use for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.JalteRen.ringthonepubgmobileofflinefree.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this playlist, the bar is
     * enabled and set from the service's duration and position, the times are shown, per-second
     * updates start while playing, and user drags seek. Otherwise every control is reset to the
     * no-track state.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is empty or shows the no-track text, so
                    // an error message stays visible.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String current = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(current);
                    int duration = audioService.getDuration();
                    String total = "0:00";
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    }
                    setTotalTime(total);
                    // The first tick runs a second later; progressUpdater then reschedules itself
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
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
                // Passes isPlaying, so a paused service shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Works only once the current-time view has been looked up; the view is made visible again
     * because the blinker may have left it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only gives it the new playlist, then scrolls
     * to the row saved by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio490035));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay from the launching intent starts only while the service is stopped (idle) or is
        // paused on another playlist. The request is consumed even when it doesn't play, so it
        // never fires twice.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even when it did not play.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Checks only that the service holds this activity's playlist, not whether it is actually
     * playing.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
