/*
 * Shows a list of audio tracks with a playback bar, drives playback through a bound AudioService,
 * and offers per-track actions: set as ringtone, notification or alarm sound, share, show track
 * info, and cache control. The playlist is either built directly from resource arrays or loaded
 * and expanded by Audio490033_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a service sync and a list refresh. Playback
 * state comes back through AudioServiceReceiver and the self-rescheduling progressUpdater, which
 * drive the seek bar, time labels and play/pause buttons. onStart binds the service and registers
 * the receivers, and onStop reverses both. Shuffle and repeat modes are stored in shared
 * preferences and applied to both the activity's playlist and the service's.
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
import android.content.res.Resources;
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
import android.view.ViewGroup;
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

public class Audio490033 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts as -1 and is filled once in onCreate from AppInfo.getAppId; share text uses it to
     * look up the app name when no track text is available.
     */
    int trackInfoAppInfoId = -1;

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the path
     * "material".
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Mirrors the text last passed to setTrackTitle, even when the view was not found. Several
     * handlers compare it with the no_track string to decide whether to overwrite or clear the
     * title, and it is saved across recreation.
     */
    private String statusText;
    private int swatchColor;

    /**
     * Taken from the binder in playerConnection and set to null in onDestroy; almost every
     * playback path checks it for null, because clicks and broadcasts can arrive before the
     * binding completes.
     */
    private AudioService service;
    private AudioServiceReceiver serviceReceiver;

    /**
     * Set when cacheConnection connects. When it is null, the cache actions fall back to starting
     * AudioCacheService with explicit intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog, read from the live view in onSaveInstanceState and
     * reapplied in onPrepareDialog, so the description keeps its place after recreation.
     */
    int trackInfoScrollY;

    /**
     * Contents of the track info dialog (id 2), filled by showTrackInfo or by the
     * TrackInfoCallback in onPrepareDialog and saved in the instance state, so the dialog can be
     * redrawn after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * trackInfoItem is the track whose info is being fetched; it is non-null only while progress
     * dialog 3 waits, and it is saved as a parcelable so the fetch can restart after recreation.
     * trackInfoTask is the running fetch, cancelled from the dialog's cancel listener and from
     * onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose metadata fetch reported an error; isNewHtml compares
     * against it so that asking again for the same failing stream shows empty metadata instead of
     * fetching. It is declared volatile, so a write on one thread is visible to reads on another.
     */
    volatile String lastBad7Html;

    /**
     * True when the track type and file arrays need expansion by the playlist manager. It decides
     * whether onCreate loads a saved JSON file or builds from resources, whether onStop saves, and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * When true, updateList and onServiceConnected start track 0; onCreate sets it to false, and
     * each use clears it so it fires at most once.
     */
    private boolean playFirstTrack;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the menu's refresh entry, or null when the menu was built without it.
     * progressPending records a spinner request made before that item existed, and needRefresh
     * decides whether onCreateOptionsMenu keeps the item at all.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefresh;

    /**
     * True while the track info dialog is meant to be visible; OK and cancel clear it, and
     * onPrepareDialog skips filling dialog 2 when it is false.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private AudioCacheApi cacheApi;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 in both means no pending request. The type uses the context-menu group ids (1 ringtone, 2
     * notification, 3 alarm), which are also the permission request codes, and the index is the
     * track position. Together they carry a request across the permission dialogs and callbacks.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so quick repeated taps on shuffle or repeat replace its text
     * instead of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * Placeholders until applyColors picks the active and inactive colours from the toolbar theme
     * or the swatch text colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound becomes true in onServiceConnected, and bindRequested becomes true as soon as
     * bindService is issued. Together they keep onStart and playTrack from binding twice, and
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Capability switches, all true here. They decide both which context-menu entries are added
     * and whether onContextItemSelected acts on them.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * A no-argument Handler attaches to the looper of the thread that builds it, here the
     * activity's UI thread. It is used to post dialog removal and track info display from the
     * fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Builds "title (album, artist, year)", skipping empty parts and commas, then appends the URI
     * after a space for streams; without a title it uses the URI alone. For example, title
     * "Intro", artist "Band" and no album or year give "Intro (Band)". The result is always passed
     * through the listening_to format string, including for a null item, where the inner text
     * stays empty.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);

                if (showAlbum || showArtist || showYear) {
                    listeningTo = title + " (";
                    if (showAlbum) {
                        listeningTo += album;
                        if (showArtist) listeningTo += ", " + artist;
                        if (showYear) listeningTo += ", " + year;
                    } else {
                        if (showArtist) {
                            listeningTo += artist;
                            if (showYear) listeningTo += ", " + year;
                        } else if (showYear) listeningTo += year;
                    }
                    listeningTo += ")";
                } else listeningTo = title;

                // Only reached when a title exists; for streams the URI follows so the shared text
                // points at the source.
                boolean isStream = item.isStream();
                if (isStream) {
                    if(listeningTo.length() > 0) listeningTo += " ";
                    listeningTo += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) listeningTo = item.uri;
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Returns "audio_event"; called next to getActivityTitleForAnalytics wherever playback starts.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM, which is what saveWithPermission and onRequestPermissionsResult supply.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * Stores statusText first, so the text survives even when the control bar is missing. The view
     * is looked up lazily, and playTrack and onStop reset the cached view to null so it is found
     * again.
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
     * Same lazy lookup as setTrackTitle; missing views are skipped silently.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Puts a new empty playlist, built with the stored shuffle and repeat modes and this class's
     * name as id, into the manager's static slot, then starts the manager with the EXPAND action.
     * The extras carry the resource array ids, the JSON file name and a request to save after
     * expanding. The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * calls stopRefresh.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490033_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio490033/playlist_923303_417767_490033";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio490033_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio490033_track_files);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio490033_track_titles);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio490033_track_descriptions);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio490033_track_types);

        String filename = "Audio490033_playlist.json";
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", filename);

        boolean saveAfterExpanding = true;
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);

        startService(intent);

        startRefresh();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the row stored by saveListState. It does nothing without a recycler view.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_audio490033;

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {

            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending auto-play is handled only once the service is bound; while it is null the flags
        // stay set and onServiceConnected handles them. A track index from the launch intent takes
        // priority over playFirstTrack.
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(service.getPlaylist());
                // A track is started only when the service is stopped (idle), or when it is
                // paused on a different playlist. A paused session on this same playlist is left
                // alone so its position is not lost.
                if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when no track was started, so a later list refresh does not restart
                // the launch track over a session the user has since changed.
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean samePlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Don't change the flag setting
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * A named preferences file shared by every activity that uses this name, holding shuffle and
     * repeat modes. getPreferences, used for the scroll position, is private to this activity
     * class instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the REPEAT_MODE name with OFF as default and converts it with valueOf, which throws on
     * an unknown name and never returns null. The fallback chain below is therefore reached only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (service != null) repeatMode = service.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString("PLAYLIST_MODE", defaultValue);

            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (service != null) shuffleMode = service.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row so updateList can scroll back to it.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. The playback state name and current index are stored too, and commit writes
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands the current playlist to the audio service once it is bound
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may give null, so the code below checks the service before each
            // use.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            updatePlayerUi();

            if (service != null) {
                // When the service is paused on this playlist, the time label stops blinking and
                // stays still.
                if (isPlaylistActive()) {
                    if (service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.stop();
                    }
                }
            }

            // Three cases. If the service has no tracks, it takes this playlist without auto-play.
            // If it holds the same list, the activity adopts the service's instance so the current
            // index and state are shared, and the adapter is pointed at it. If it holds a
            // different non-empty list, it is left alone so its playback is not disturbed.
            if (playlist != null) {
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        service.setPlaylist(playlist);
                        boolean resume = false;
                        service.startIndex = 0;
                        service.setAutoPlay(resume);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.startIndex = 0;
                        boolean resume = false;
                        service.setAutoPlay(resume);

                        // Relies on recyclerView having been set in onCreate, which always runs
                        // before onStart binds.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Completes auto-play requests that updateList had to leave pending while the
                    // service was still null.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstTrack = false;
                    } else if (playFirstTrack) {
                        playTrack(0);
                        playFirstTrack = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect it switches the cache service to the shared "audio_cache.dat" and merges this
     * activity's own cache file into it. On disconnect the cache API reference is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490033_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Marks the index as current, then looks the item up through the adapter; if the adapter has
     * no item there, nothing is sent. Otherwise it hands the playlist to the service, starts it
     * with the play action and the TRACK_INDEX extra, and binds with the same intent if not yet
     * bound, so the UI refreshes when the connection arrives. It needs recyclerView to be set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem trackInfo = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            trackInfo = (AudioItem) adapter.getItem(index);
        }

        if (trackInfo != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                boolean resume = false;
                service.startIndex = 0;
                service.setAutoPlay(resume);
                Intent serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                serviceIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", index);

                startService(serviceIntent);

                // Dropping the cached title view forces setTrackTitle to look it up again for the
                // new track.
                trackTitleView = null;
                if (!serviceBound) {
                    int bindFlags = Context.BIND_AUTO_CREATE;
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, bindFlags);
                } else {
                    updatePlayerUi();
                }
            }
        }

    }

    /**
     * True only when the service is bound and plays a playlist that Playlist.isSameAs considers
     * this one. The UI shows live playback state only in that case; a track from another list
     * leaves the controls idle.
     */
    private boolean isPlaylistActive() {
        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }

    /**
     * Looks up the seek bar on every call and returns if the layout has none. An inactive playlist
     * resets everything to an idle look: disabled bar, 0:00 times, no_track title, blinking time.
     * For an active one it sets the bar's max to the duration, shows position and duration (-1
     * means unknown and shows 0:00), and schedules progressUpdater for 1000 ms later while
     * playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (service == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (service.hasTrack()) {
            seekBar.setMax(service.getDuration());
            // The service title replaces the label only when it is empty or shows no_track, so
            // text set by NOW_PLAYING_TEXT broadcasts is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(service.getTrackTitle());
            int position = service.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalTime = service.getDuration();
            if (totalTime != -1) {
                setTotalTime(TimeFormatter.format(totalTime));
            } else {
                setTotalTime("0:00");
            }

            if (service.isPlaying()) {
                int updateInterval = 1000;
                seekBar.postDelayed(progressUpdater, updateInterval);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Installed on every call, replacing the previous listener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // fromUser separates drags from setProgress calls made by the updater and the
                // receivers, so programmatic updates never seek. The time label follows the drag
                // even when this playlist is not active.
                if (fromUser && service != null) {
                    if (isPlaylistActive()) {
                        service.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
                // do nothing
            }
        });

        updatePlayPause(service.isPlaying());
    }

    /**
     * True for a non-null URI that differs from the last one whose metadata fetch failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Checks the file at the path the cache service maps the spec to; false when the service is
     * unbound or the spec is null or empty.
     */
    private boolean cachedFileExists(String fileSpec) {
        return cacheService != null && fileSpec != null && fileSpec.length() > 0
                && new File(cacheService.getFilePath(fileSpec)).exists();
    }

    /**
     * Refreshes the bar and time, then posts itself again after 1000 ms only while the service
     * reports playing. Once playback stops the loop ends, and updatePlayerUi must post it again to
     * restart.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int currentTime = service.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying()) {
                        int progressUpdateInterval = 1000;
                        seekBar.postDelayed(progressUpdater, progressUpdateInterval);
                    }
                }
            }
        }
    };

    /**
     * Each tick toggles the current-time label, using blinkVisible as the next state; the tick
     * timing belongs to Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Only starts when the time label has already been looked up; the label is made visible right
     * away, so blinking begins from a shown state.
     */
    private void startBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the progress action view on the refresh item if it exists; otherwise it sets
     * progressPending so onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefresh() {
        boolean animatePending = false;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            animatePending = true;
        }

        progressPending = animatePending;
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Places the current playlist in the manager's static slot and starts the SAVE action with the
     * JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.action.SAVE", null, this, Audio490033_PlaylistManager.class);

        String filename = "Audio490033_playlist.json";
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", filename);

        Audio490033_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; cleared once
     * handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation captured in onCreate, -1 if no display was found.
     */
    private int rotation = -1;

    @Override
    protected boolean isParentReachable() {
        String path = "material";
        return reachabilityChecker.isReachable(this, path);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        int resourceId = R.array.activity_000_classes;
        String [] array = resources.getStringArray(resourceId);
        return array;
    }

    /**
     * Inflates the control bar stub before looking up its buttons, because the buttons live in
     * that layout. It restores saved state, reads the launch intent, and then picks a playlist
     * source depending on whether the playlist manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio490033_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (trackInfoAppInfoId == -1) {
            trackInfoAppInfoId = AppInfo.getAppId(this);
        }

        // Becomes true when a track info dialog was showing or a fetch was running before
        // recreation; either case changes the max age passed to loadPlaylist.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on first creation, so recreating after rotation does not replay the launch
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;

        // If the manager is idle, an expandable playlist is loaded from the saved JSON, and a
        // plain one is built at once from the resource arrays and shown. If the manager is busy,
        // only the flags are recomputed on first creation, and the spinner starts when it is
        // expanding.
        if (!Audio490033_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio490033_track_types,
                    R.array.Audio490033_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 × 3600 × 1000, one day; while track info was showing or being
                // fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio490033/playlist_923303_417767_490033";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio490033_track_files,
                        R.array.Audio490033_track_titles, R.array.Audio490033_track_descriptions,
                        R.array.Audio490033_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio490033_track_types,
                        R.array.Audio490033_track_files);
            }
            if (Audio490033_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no toolbar text colour is known yet, so applyColors takes the colour from the
        // theme.
        applyColors(-1);
    }

    /**
     * Handles the write settings activity result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings when it opens the system write-settings
        // screen. If writing is now allowed and a request is pending, the flow continues with the
        // stored type and index; otherwise the pending request is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        saveWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the back button event.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the song button clicks.
     */
    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and starts it at the current index (0 without a
        // playlist) with PLAYER_TYPE 0; unlike playTrack it does not bind. Prev and next go
        // through the service when it plays this playlist; otherwise they only move the local
        // selection and redraw the rows.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                Intent serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(service.getPrevAction(), null, this, service.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int error = R.string.error_no_playlist;
                    Toast.makeText(Audio490033.this, error, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(service.getNextAction(), null, this, service.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int error = R.string.error_no_playlist;
                    Toast.makeText(Audio490033.this, error, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
                // do nothing
                break;
            }
        }
    }

    /**
     * Ignores null or empty text; the single toast is created on first use and its text replaced
     * afterwards.
     */
    private void showToast(String text) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so no track is started for them.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions have no runtime check, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio490033.this);
        }
        return true;
    }

    /**
     * True when no TelephonyManager is returned or the phone type is anything but PHONE_TYPE_NONE,
     * so only devices reporting no phone radio lose the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handles the track context menu selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem option) {
        // The item id carries the track position, and -1 is passed to the superclass.
        int itemId = option.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(option);
        int groupId = option.getGroupId();
        final int setAsRingtoneId = 1;
        final int setAsNotificationId = 2;
        final int setAsAlarmId = 3;
        final int shareId = 4;
        final int trackInfoId = 6;
        final int autoCachingEnabledId = 11;
        final int cacheTrackId = 12;
        final int cancelTrackCacheId = 13;
        final int playAutoCacheId = 14;
        final int playTrackCacheId = 15;
        final int pauseId = 16;
        final int stopId = 17;
        final int clearTrackCacheId = 18;
        final int deleteCachedFileId = 19;
        // The group ids must match those added in onCreateItemContextMenu: 1 ringtone, 2 notification,
        // 3 alarm, 4 share, 6 track info. The item id is the track position.
        switch (groupId) {
        // Without write-settings access, the user is first sent to grant it; onActivityResult then
        // resumes with the stored type and index. Passing 1 keeps the type equal to the group id.
        case setAsRingtoneId: {
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    saveWithPermission(1, itemId);
                } else {
                    requestWriteSettings(1, itemId);
                }

                return true;
            }
            break;
        }
        // Same flow as the ringtone case, with type 2.
        case setAsNotificationId: {
            if (canSetNotification) {
                if (canWriteSettings()) {
                    saveWithPermission(2, itemId);
                } else {
                    requestWriteSettings(2, itemId);
                }

                return true;
            }
            break;
        }
        // Same flow as the ringtone case, with type 3.
        case setAsAlarmId: {
            if (canSetAlarm) {
                if (canWriteSettings()) {
                    saveWithPermission(3, itemId);
                } else {
                    requestWriteSettings(3, itemId);
                }

                return true;
            }
            break;
        }
        // Share text comes from getListeningText for the chosen row, with the app name as
        // fallback; a missing playlist or item produces an error toast and no chooser.
        case shareId: {
            if (canShare) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(itemId);
                    if (trackInfo != null) {
                        String listeningTo = getListeningText(trackInfo);
                        if (listeningTo.length() == 0) {
                            String appName = AppInfo.getAppName(Audio490033.this, trackInfoAppInfoId);
                            listeningTo = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        int error = R.string.error_could_not_get_selected_item;
                        Toast.makeText(Audio490033.this, error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int error = R.string.error_no_playlist;
                    Toast.makeText(Audio490033.this, error, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        }
        // Only records the item and shows progress dialog 3; onPrepareDialog for that dialog
        // starts the actual fetch.
        case trackInfoId: {
            if (playlist != null) {
                AudioItem trackInfo = playlist.getItem(itemId);
                if (trackInfo != null) {
                    trackInfo.type.isLiveStream();
                    trackInfoItem = trackInfo;
                    showDialog(3);
                }
            }
            break;
        }
        // For downloadable, non-live tracks, builds a PendingIntent that starts AudioService's
        // play action for this track and playlist, carrying the manager's action prefix and a
        // second PendingIntent that reloads the saved playlist, and attaches it to a download
        // request with autoplay on. Fresh IdGenerator request codes keep these PendingIntents
        // distinct, since a PendingIntent with the same intent and request code would be reused.
        case autoCachingEnabledId: {
            if (playlist != null) {
                AudioItem trackInfo = playlist.getItem(itemId);
                if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();

                    Playlist tplaylist = playlist;
                    String streamTitle = trackInfo.title;

                    Intent autoplayIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.PLAY", null, this, AudioService.class);
                    autoplayIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", itemId);
                    autoplayIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                    if (tplaylist != null) {
                        String playlistId = tplaylist.id;
                        autoplayIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_ID", playlistId);
                    }

                    autoplayIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio490033_PlaylistManager.getActionPrefix());

                    if (streamTitle != null && !streamTitle.isEmpty()) {
                        autoplayIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TITLE", streamTitle);
                    }

                    Intent playlistLoadIntent = Audio490033_PlaylistManager.createLoadIntent(this, "Audio490033_playlist.json");
                    autoplayIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                    PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode,
                                                                                   autoplayIntent, 0);
                    if (autoplayPendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(trackInfo.uri, false, true, autoplayPendingIntent);
                        } else {

                            // When the cache service is not bound, the same download request goes
                            // out as a DOWNLOAD intent.
                            Intent download = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD", null,
                                                         getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", trackInfo.uri);

                            boolean autoplayEnabled = true;
                            download.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", autoplayEnabled);

                            download.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(download);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    // Reached only when PendingIntent.getService returned null; the menu event
                    // still counts as handled.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
        }
        // Queues a download without autoplay, directly through the bound cache service or by
        // intent; live streams and non-downloadable items fall through to the final return.
        case cacheTrackId: {
            if (playlist != null) {
                AudioItem trackInfo = playlist.getItem(itemId);
                if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadIfNeeded(trackInfo.uri);
                        return true;
                    }

                    Intent download = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD", null,
                                                 getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", trackInfo.uri);

                    boolean autoplayEnabled = false;
                    download.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", autoplayEnabled);
                    startService(download);
                    return true;
                }
            }
            break;
        }
        // Needs the bound cache service; without it nothing is cancelled.
        case cancelTrackCacheId: {
            if (playlist != null && cacheService != null) {
                AudioItem trackInfo = playlist.getItem(itemId);

                if (trackInfo != null) {
                    cacheService.cancelDownload(trackInfo.uri);
                    return true;
                }
            }
            break;
        }
        // Acts only on the track currently loaded in the service from this playlist; pause and
        // stop both disable auto-play first.
        case pauseId: {
            if (service != null && playlist != null) {
                boolean currentTrack = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (currentTrack) {
                    boolean resume = false;
                    service.startIndex = 0;
                    service.setAutoPlay(resume);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    return true;
                }
            }
            break;
        }
        case stopId: {
            if (service != null && playlist != null) {
                boolean currentTrack = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (currentTrack) {
                    boolean resume = false;
                    service.startIndex = 0;
                    service.setAutoPlay(resume);

                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));

                    return true;
                }
            }
            break;
        }
        case playTrackCacheId:
        case playAutoCacheId: {
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        // Resets the stored progress for the track's URL to 0. When it is the service's current
        // track, playback also seeks to the start. Rows are redrawn whenever something changed.
        case clearTrackCacheId: {
            if (service != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    boolean resume = false;
                    service.startIndex = 0;
                    service.setAutoPlay(resume);
                    service.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(itemId), 0);
                    }

                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress2(playlist.getUrl(itemId), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        }
        // Deletes through the bound cache service, or sends a DELETE intent to AudioCacheService
        // when it is not bound.
        case deleteCachedFileId: {
            if (playlist != null) {
                AudioItem trackInfo = playlist.getItem(itemId);

                if (trackInfo != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(trackInfo.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DELETE",
                                                     null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", trackInfo.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(option);
        }
        // Cases that break out of the switch end here, so a recognised group counts as handled
        // even when no action was taken.
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Entries use the group id to select the action and the item id to carry the track
        // position, which onContextItemSelected reads back.
        int groupId = -1;

        // Invalid positions build no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {

            return;
        }

        AudioItem trackInfo = playlist.getItem(position);

        if (trackInfo != null) {
            menu.setHeaderTitle(trackInfo.title);
            groupId = 6;
            menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (canSetRingtone && hasTelephony()) {
            groupId = 1;
            menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotification) {
            groupId = 2;
            menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarm) {
            groupId = 3;
            menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            groupId = 4;
            menu.add(groupId, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill
        // it each time. Dialog 3 is an indeterminate progress shown while info is fetched;
        // cancelling it cancels the task and removes the dialog, so the next showDialog(3) builds
        // it again.
        switch (dialogId) {
        case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            int resource = R.layout.audio_track_info;
            ViewGroup root = null;
            trackInfoView = inflater.inflate(resource, root);

            Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                    trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     showingTrackInfo = false;
                 }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            return dialog;
        }
        case 3: {
            ProgressDialog dialog = new ProgressDialog(Audio490033.this);
            int messageId = R.string.getting_track_info;
            dialog.setMessage(getString(messageId));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        default:
            return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Creates the activity options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item becomes an always-shown action, or is removed when showShareAction is
        // false. The refresh item is kept only when needRefresh is set, and a spinner requested
        // earlier is started now; otherwise refreshItem is cleared so startRefresh will defer
        // again.
        MenuInflater inflater = getMenuInflater();

        int resourceId = R.menu.audio_list_options_menu;
        inflater.inflate(resourceId, menu);

        if (showShareAction) {
            int itemId = R.id.share;
            MenuItem shareItem = menu.findItem(itemId);
            if (shareItem != null) {
                int show = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(show);

                int displayOptions = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(displayOptions);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            int itemId2 = R.id.share;
            menu.removeItem(itemId2);
        }

        if (needRefresh) {
            int itemId = R.id.refresh;
            refreshItem = menu.findItem(itemId);
            boolean start = progressPending;
            if (start) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            int itemId = R.id.refresh;
            menu.removeItem(itemId);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int titleId = R.string.Audio490033_activity_title;
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        int contentAdLayoutId;
        super.onDelayedAdLoad();

        contentAdLayoutId = R.id.contentAdLayout;
        AdManager.load(this, (LinearLayout) findViewById(contentAdLayoutId));
    }

    @Override
    protected void onDestroy() {

        // Cancels any running info fetch and drops the service reference; unbinding already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        service = null;
        super.onDestroy();
    }

    /**
     * Handles the option menu button click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
        // Refresh saves the scroll position and re-expands the playlist. Share describes the
        // service's current track (with the stream URI), or the playlist's current item, or falls
        // back to the app name. Shuffle and repeat items clear handled, so the superclass also
        // sees them and its answer is returned.
        boolean handled = true;

        switch (option.getItemId()) {
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            // The current-track entry always reports that no current track is available.
            Toast.makeText(Audio490033.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share: {
            String listeningTo = "";
            if (service != null && service.hasTrack()) {

                String title = service.getTrackTitle();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) listeningTo = getString(R.string.listening_to, title);
                }

                AudioItem current = service.getCurrentItem();

                if (current != null) {
                    boolean isStream = current.isStream();
                    if (isStream) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += current.uri;
                    }
                }
            } else if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }
            }

            if (listeningTo.length() == 0) {
                String appName = AppInfo.getAppName(Audio490033.this, trackInfoAppInfoId);
                listeningTo = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            break;
        }
        case R.id.stop: {
            if (service != null) {
                startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            }
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        }
        default:
            handled = false;
        }

        if (handled) return true;
        else if (super.onOptionsItemSelected(option)) return true;

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track every time the activity leaves the
        // foreground.
        saveListState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
        case 2: {
            // Each field below shows its heading, divider line and text only when non-empty;
            // otherwise all three are hidden.
            if (!showingTrackInfo) return;
            if (trackInfoView == null) return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String titleString;

                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleString = trackInfoTitle;
                } else {
                    // A missing title is replaced by the track_has_no_title text instead of being
                    // hidden.
                    titleString = getString(R.string.track_has_no_title);
                }

                titleText.setText(titleString);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted rather than applied at once, so it runs after the
                        // new description text has been handled by the view.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }

            break;
        }
        case 3: {
            // Dialog 3 always starts its fetch from trackInfoItem, which onContextItemSelected or
            // restored state supplies.
            final AudioItem item = trackInfoItem;

            if (item == null) {
                // Removal is posted so it runs after showDialog has finished, not inside the
                // preparation.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
                break;
            }

            boolean isLive = item.type.isLiveStream();

            // Live streams get metadata from MetadataFetchTask unless their URI is the last one
            // that failed, in which case empty metadata is shown at once. An error only records
            // the URI.
            if (isLive) {
                String html = item.uri;
                if (isNewHtml(html)) {

                    trackInfoItem = item;

                    MetadataFetchTask.TrackListener fetchListener = new MetadataFetchTask.TrackListener() {
                        @Override
                        public void onMetadata(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError(String url, int code) {
                            lastBad7Html = url;
                        }
                    };

                    MetadataFetchTask task = new MetadataFetchTask(fetchListener);
                    trackInfoTask = task;

                    task.execute(new String[] {item.uri});
                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
            } else {
                trackInfoItem = item;

                // On completion the callback clears the fetch state and the progress dialog, fills
                // the fields (title falls back to the item's own title, description always comes
                // from the item), and shows dialog 2.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        String title = info != null ? info.title : null;
                        String album = info != null ? info.album : null;
                        String artist = info != null ? info.artist : null;
                        String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);

                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Asset tracks are opened as folder/uri, using the playlist folder or the default
                // folder when there is no playlist; an IOException clears the fetch state and
                // removes the progress dialog. Other tracks are read by HtmlInfoTask from their
                // URI.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String filePath = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio490033/playlist_923303_417767_490033";
                        if (folder != null && !"".equals(folder)) {
                            filePath = folder + "/" + filePath;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(filePath);
                        task.execute(new AssetFileDescriptor[] {afd});
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else {
                    HtmlInfoTask task = new HtmlInfoTask(listener);
                    trackInfoTask = task;

                    task.execute(new String[] {item.uri});
                }
            }
            break;
        }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // reflects the preferences and not any single playlist.
        int shuffleId = R.id.shuffle_mode;
        MenuItem menuItem = menu.findItem(shuffleId);

        MenuItem sm = null;
        SubMenu subMenu = null;

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                sm = subMenu.findItem(modeId);

                if (sm != null) {
                    sm.setChecked(true);
                }
            }
        }

        int repeatId = R.id.repeat_mode;
        MenuItem rm = menu.findItem(repeatId);

        if (rm != null) {
            subMenu = rm.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    subMenuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    subMenuId = R.id.repeat_mode_all;
                    break;
                default:
                    // do nothing
                    break;
                }
                sm = subMenu.findItem(subMenuId);

                if (sm != null) {
                    sm.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the types passed to requestPermissions, so each maps back to
        // its RingtoneManager type with the stored index.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int index = pendingPermissionIndex;
                    int type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(index, type);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int index = pendingPermissionIndex;
                    int type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(index, type);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int index = pendingPermissionIndex;
                    int type = RingtoneManager.TYPE_ALARM;
                    setRingtone(index, type);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared for every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload. An EXPANDED status triggers a fresh expansion, and a
        // SAVED one reloads from the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio490033_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24h
                long playlistExpiration = 24 * 3600 * 1000L;
                loadPlaylist(playlistExpiration);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears it again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the Bundle save instance.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Saving the item makes a fetch that was in progress restart after recreation, through
        // onCreate and dialog 3.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBad7Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is saved.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the bind uses the START
        // action with PLAYER_TYPE 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

            int bindFlags = Context.BIND_AUTO_CREATE;
            bindService(intent, playerConnection, bindFlags);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // resets the field, so repeated starts never register twice.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if(serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls immediately, before the binding completes, so they show the idle
        // state until the service connects.
        updatePlayerUi();
    }

    /**
     * Handles the activity stop event, saving the playlist, unbinding the audio
     * service and unregistering the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Writes the expandable playlist back to its JSON file unless the manager is already
        // saving or expanding it.
        if (playlistExpandable) {

            if (!Audio490033_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding does not clear `service`; only onDestroy does.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour; otherwise the control bar background takes the swatch.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to load the saved JSON file and passes the max age in milliseconds; its
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.action.LOAD", null, this, Audio490033_PlaylistManager.class);

        String filename = "Audio490033_playlist.json";
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", filename);

        long maxAgeMilliseconds = maxAge;
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * The active colour comes from the given text colour, or from the toolbar theme's primary
     * colour when -1 is passed. The inactive colour comes from the theme, defaulting to the active
     * one. Transport buttons and time labels get the active colour, and the shuffle and repeat
     * indicators the inactive one until their update methods recolour them.
     */
    private void applyColors(int textColor) {
        ImageView playView;
        ImageView pauseView;

        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int defaultColor = activeColor;
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), defaultColor);
        }

        playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Applies the mode to the service, the activity's playlist and the icon, stores it in
     * preferences, and toasts only when text is given; the options menu passes null and gets no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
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

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Shuffling reorders the activity's playlist. The service's playlist is reshuffled only when
     * there is no activity playlist or isSameOrder reports a different order from it, which avoids
     * shuffling a shared list twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (service != null) servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = playlist != null ? !servicePlaylist.isSameOrder(playlist) : true;
                if (reshuffle) servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL resets the drawable
     * and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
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
    }

    /**
     * Pause is shown only when playback is running and this playlist is the service's; play is
     * shown in every other case, so exactly one of the two buttons is visible.
     */
    private void updatePlayPause(boolean flag) {
        ImageButton playButton;
        ImageButton pauseButton;
        flag = flag && isPlaylistActive();
        playButton = this.playButton;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
            this.playButton = playButton;
        }
        if (playButton != null) {
            playButton.setVisibility(flag ? View.GONE : View.VISIBLE);
        }
        pauseButton = this.pauseButton;
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            this.pauseButton = pauseButton;
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the pending type and index, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, and any other button or a
     * cancel clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.JalteRen.ringthonepubgmobileofflinefree"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Records the request, then checks external storage write permission. If a rationale is
     * needed, a confirm dialog requests the permission on OK, using the stored type as request
     * code. Otherwise the permission is requested directly. When already granted, the sound is set
     * at once and the pending request cleared.
     */
    private void saveWithPermission(int requestCode, final int index) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(Audio490033.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested once the user confirms.
                String requestReason = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio490033.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showConfirmDialog(requestReason, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio490033.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {

            switch (requestCode) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    // do nothing
                }
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Clears the fetch state, then does all dialog work in a runnable posted to the UI-thread
     * handler, because the metadata listener may call in from elsewhere. StreamMetadata.empty() is
     * compared by identity to tell real metadata from the no-fetch case.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;

        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                if (metadata != null && metadata != StreamMetadata.empty()) {
                    String newLine = System.getProperty("line.separator");
                    String description = metadata.getDescription();
                    if (description.length() > 0) {
                        // A non-empty stream description is placed under the title after a blank
                        // line.
                        trackInfoTitle = item.title + newLine + newLine + description;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    String online = getString(metadata.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline);

                    int currentListeners = metadata.currentListeners;

                    int totalListeners = metadata.uniqueListeners;
                    int peakListeners = metadata.peakListeners;

                    int maxListeners = metadata.maxListeners;

                    int bitrate = metadata.bitrate;

                    // Builds the status block: online state, current and unique listeners, peak,
                    // maximum, and bitrate, one per line.
                    trackInfoShoutcast = online + newLine
                            + getString(R.string.metadata_current_listeners, currentListeners, totalListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners, peakListeners) + newLine
                            + getString(R.string.metadata_max_listeners, maxListeners) + newLine
                            + getString(R.string.metadata_bitrate, bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                String html = item.uri;
                isNewHtml(html);
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the `which` argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Refuses with a toast when external storage is not mounted, the index has no item, the item
     * is a live stream, or a ringtone is requested without telephony. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type; its result comes back as broadcasts to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(Audio490033.this,
                        this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio490033.this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                int error = R.string.error_could_not_get_selected_item;
                Toast.makeText(Audio490033.this, error, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            int error = R.string.error_no_playlist;
            Toast.makeText(Audio490033.this, error, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio490033.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    // Carries the playback position and state over from the service's playlist to a freshly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is handed over unchanged.
        if (service != null && newPlaylist != null) {
            Playlist currentPlaylist = service.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the old one, it must be the same as the
                // new one or nothing is handed over. Its current index is kept if the new list has
                // the same item there; otherwise the item is searched by identity, then by URI.
                // For example, if the service plays index 3 and that item now sits at 5, indexOf
                // gives 5.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrack), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) newPlaylist.setCurrentIndex(currentTrack);
                }

                // The playback state is copied whenever the service had a playlist, whether or not
                // the index was remapped.
                newPlaylist.playbackState = service.getState();
            }

            service.setPlaylist(newPlaylist);

            service.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so its events never
            // touch this screen.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATE");
                intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

                // The state extra carries the enum name. Preparing shows the title, pause button
                // and zero position. Playing refreshes the whole bar, which restarts the progress
                // loop. Paused stops the blinking. Stopped resets the position and clears a real
                // title.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    if (service != null) {
                        setTrackTitle(service.getTrackTitle());
                    }
                    updatePlayPause(true);
                    startBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayPause(true);
                    startBlink();
                    break;
                case Paused:
                    updatePlayPause(false);
                    if (blinker != null) blinker.stop();
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPause(false);
                    startBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    // do nothing
                    break;
                }

                // Rows are redrawn after every state change so their playing or paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED".equals(action)){
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a label already showing
                // a real title is cleared instead of being replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (service != null) {
                        AudioService.PlaybackState state = service.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR".equals(action)) {
                // Error messages take the title slot; a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tests the service against
                // the old list: it gets the new one only if it had none or was playing the
                // previous version.
                boolean syncService = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio490033_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if (syncService) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (service != null) {
                        if (isPlaylistActive()) {
                            if (service.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio490033_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Same handling as a loaded playlist, but without saving here; the expand
                    // request itself asked the manager to save afterwards.
                    if (syncService) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                stopRefresh();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490033.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs action,
                // stopping the spinner that expandPlaylist started.
                String statusText = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                    case ERROR_SAVING:
                        // do nothing
                        break;
                    case ERROR_LOADING:
                        // do nothing
                        break;
                    case ERROR_EXPANDING:
                        stopRefresh();
                        break;
                    default:
                        // do nothing
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records for every playlist track with the files on disk and the service's
     * playback state, reading the activity's fields from the background. The activity field must
     * be assigned before execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio490033 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                boolean keepDownloads = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();

                if (activity.service != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());
                    // When the service plays another playlist, an empty item is used so no track
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? activity.service.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {
                            String url = item.uri;

                            boolean isSameSet = item.matches(currentItem);

                            // A cached flag is dropped when keeping downloads is off or the file
                            // is gone. A DOWNLOADED record becomes cached when its file exists and
                            // keeping is on, and is reset to NONE otherwise.
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(keepDownloads && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are downloaded when auto download is on, and a
                                // PLAYING or STREAMING mark on any track that is not the service's
                                // current one is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isSameSet)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; when the service is stopped, the track is left as it
                            // is.
                            if (samePlaylist && isSameSet) {
                                CacheItem.CacheState state;
                                if (activity.service.isPlaying()) {
                                    state = activity.service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.service.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Skip
                                    continue;
                                }

                                activity.cacheService.setStatus(url, state);
                                changed = true;
                            }

                        }
                    }
                } else {
                    // Without a bound service, only the cached flags and the DOWNLOADED records
                    // are reconciled against the files.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Reports whether any record changed, so onPostExecute redraws only when needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean returnValue = (Boolean) result;

            // Skips the redraw after cancellation or when nothing changed.
            if (!isCancelled() && returnValue && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
