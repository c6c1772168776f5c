package com.JalteRen.ringthonepubgmobileofflinefree;

import android.Manifest;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Audio490044 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String FOLDER = "Audio490044/playlist_923303_417767_490044";
    private static final String PLAYLIST_FILE = "Audio490044_playlist.json";

    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * -1 until onCreate looks up the app id once.
     */
    private int appInfoId = -1;

    private String statusText;

    private AudioService service;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private View trackInfoView;
    int trackInfoScrollY;

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;

    /**
     * The item whose track info is being fetched, and the task fetching it; both null when none is.
     */
    private AudioItem trackInfoItem;
    private TrackInfoTask trackInfoTask;

    /**
     * A live stream's status page that failed with -1 or -3 (set by Audio490044$16); it is not
     * fetched again.
     */
    volatile String lastHtml;

    private boolean playlistExpandable;
    private boolean needRefresh;
    /**
     * Records a refresh that was started before the menu item existed.
     */
    private boolean progressPending;
    private MenuItem refreshItem;

    private Playlist playlist;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * -1 means no permission request is pending. A request sets both fields, and every outcome
     * resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    private Toast toast = null;

    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so that onStart does
     * not bind twice.
     */
    private boolean bindRequested = false;

    private final Handler handler = new Handler();

    /**
     * Builds the share text "title (artist, album, year)", leaving out empty parts. A stream also
     * gets its URL appended after a space; without a title only the URL is used.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        String title = item.title;
        if (title != null && title.length() > 0) {
            String details = "";
            for (String part : new String[] {item.artist, item.album, item.year}) {
                if (part != null && part.length() > 0) {
                    details += (details.length() > 0 ? ", " : "") + part;
                }
            }
            listeningTo = details.length() > 0 ? title + " (" + details + ")" : title;

            if (item.isStream()) {
                listeningTo += " " + item.uri;
            }
        } else if (item.uri != null) {
            listeningTo = item.uri;
        }

        return getString(R.string.listening_to, listeningTo);
    }

    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The RingtoneManager type of a context-menu group, which is also the permission request code:
     * 1 ringtone, 2 notification, 3 alarm.
     */
    private static int getRingtoneType(int requestCode) {
        switch (requestCode) {
            case 1:
                return RingtoneManager.TYPE_RINGTONE;
            case 2:
                return RingtoneManager.TYPE_NOTIFICATION;
            default:
                return RingtoneManager.TYPE_ALARM;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept across saved state and compared in later updates.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        trackTitleView.setText(title);
    }

    private void setCurrentTime(String time) {
        currentTimeView.setText(time);
    }

    private void setTotalTime(String totalTime) {
        ((TextView) findViewById(R.id.time_total)).setText(totalTime);
    }

    private void notifyListChanged() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The manager rebuilds the playlist from the four resource arrays and saves the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490044.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490044_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = FOLDER;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager takes the playlist from its static slot, so it is set before the intent.
        Audio490044_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490044_track_files);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490044_track_titles);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490044_track_descriptions);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490044_track_types);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefresh();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490044.PlaylistManager.action.SAVE", null, this, Audio490044_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        Audio490044_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAge is in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490044.PlaylistManager.action.LOAD", null, this, Audio490044_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void updateList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490044));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }

        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    /**
     * Shuffle and repeat modes live in this named file, which is separate from the per-activity
     * getPreferences store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Stores the first fully visible row, so updateList can scroll back to it.
     */
    private void saveListState() {
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list, and is stored as 0.
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", listIndex == -1 ? 0 : listIndex).commit();
    }

    // Hands the current playlist to the audio service once it is bound
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            updatePlayerUi();

            if (service != null) {
                if (isPlaylistActive() && service.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }

                if (playlist != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    // An empty service is given this playlist. When it already holds the same
                    // playlist, its instance replaces the local one so the position is shared.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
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

    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(index);

        if (playlist.getItem(index) != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoPlay(false);
            Intent serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            serviceIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Clearing the cached title view makes updatePlayerUi show the new track's title.
            trackTitleView = null;
            // The play intent also serves as the bind intent when the service is not bound yet.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this activity. Most controls check
     * this before acting on the service.
     */
    private boolean isPlaylistActive() {
        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }

    private void updatePlayerUi() {
        // When the service is missing or playing another playlist, the controls show the no-track
        // state and are disabled.
        if (!isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            notifyListChanged();
            return;
        }

        seekBar.setEnabled(true);

        if (service.hasTrack()) {
            seekBar.setMax(service.getDuration());
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(service.getTrackTitle());
            }
            // -1 from the service means unknown, shown as 0:00.
            int position = service.getPosition();
            seekBar.setProgress(Math.max(position, 0));
            setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
            int totalTime = service.getDuration();
            setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

            // progressUpdater polls every second while playing.
            if (service.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        updatePlayPause(service.isPlaying());
    }

    /**
     * True only for a non-null value that differs from lastHtml. Null is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Sets the seek bar and label from the service position, every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                int currentTime = service.getPosition();
                seekBar.setProgress(currentTime);
                setCurrentTime(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the visibility of the current-time label.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    private boolean blinkVisible = false;

    /**
     * The time label blinks while this playlist is paused.
     */
    private void startBlink() {
        blinker.start();
    }

    private void stopBlink() {
        blinker.stop();
        // A stop in the middle of a blink must not leave the time hidden.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * When no refresh item exists yet, progressPending records the request so that
     * onCreateOptionsMenu can start it later.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        progressPending = refreshItem == null;
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio490044_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the inflated layout's own id, so it can be found by it later.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();

        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        currentTimeView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // Only drags by the user seek, and only when this playlist is the one playing.
                if (fromUser && service != null) {
                    if (isPlaylistActive()) {
                        service.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        appInfoId = AppInfo.getAppId(this);

        // A parcelled item in the saved state means a fetch was in progress when it was saved.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if (!Audio490044_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio490044_track_types, R.array.Audio490044_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A restore that was showing or fetching track info takes a file of any age;
                // otherwise it may be 24 h old (86400000 ms).
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = FOLDER;
                builder.withResources(this, R.array.Audio490044_track_files, R.array.Audio490044_track_titles,
                        R.array.Audio490044_track_descriptions, R.array.Audio490044_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        } else {
            // After a restore the flags come from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio490044_track_types, R.array.Audio490044_track_files);
            }
            // A load or expand still running in the manager resumes the refresh indicator.
            if (Audio490044_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColors to take the active color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Handles the write settings activity result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Write-settings access is checked again instead of trusting resultCode.
            if (canWriteSettings() && pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                saveWithPermission(pendingPermissionType, pendingPermissionIndex);
            } else {
                clearPendingPermission();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the song button clicks.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                Intent serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                // Play resumes from the playlist's current index.
                serviceIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // When the service is not playing this playlist, only the local cursor moves.
            if (isPlaylistActive()) {
                String action = id == R.id.prev ? service.getPrevAction() : service.getNextAction();
                startService(new Intent(action, null, this, service.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                notifyListChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            default:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, so quick toggles replace its text instead of queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handles the track context menu selection. The group ids are those added in
     * onCreateItemContextMenu: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info; the item
     * id is the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem option) {
        int itemId = option.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(option);
        }
        int groupId = option.getGroupId();
        switch (groupId) {
        case 1:
        case 2:
        case 3:
            if (canWriteSettings()) {
                saveWithPermission(groupId, itemId);
            } else {
                requestWriteSettings(groupId, itemId);
            }
            break;
        case 4: {
            AudioItem item = playlist != null ? playlist.getItem(itemId) : null;
            if (item != null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getListeningText(item));
                startActivity(intent);
            } else {
                Toast.makeText(this, playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case 6: {
            AudioItem item = playlist != null ? playlist.getItem(itemId) : null;
            if (item != null) {
                trackInfoItem = item;
                showDialog(3);
            }
            break;
        }
        default:
            return super.onContextItemSelected(option);
        }
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony.
        if (hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
        case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // Both OK and cancel clear the flag, so a restore does not reopen the dialog.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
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
        }
        case 3: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and discards dialog 3, so the next request builds
                    // a new one.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The refresh action exists only for expandable playlists. A startRefresh that ran before
        // the menu existed is replayed here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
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
        // A running track-info task is cancelled so its callback cannot reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Only the reference is dropped here. Unbinding happens in onStop.
        service = null;
        super.onDestroy();
    }

    /**
     * Handles the option menu button click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
        boolean handled = true;

        switch (option.getItemId()) {
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.share: {
            String listeningTo = "";
            // Share text comes from the service's track if there is one, otherwise from the
            // playlist's current item, otherwise from the app name.
            if (service != null && service.hasTrack()) {
                String title = service.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, title);
                }

                AudioItem current = service.getCurrentItem();
                if (current != null && current.isStream()) {
                    if (listeningTo.length() > 0) listeningTo += " ";
                    listeningTo += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = getListeningText(playlist.getCurrentItem());
            }

            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            break;
        }
        case R.id.stop:
            if (service != null) {
                startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // The submenu choices report unhandled, so the superclass still sees them.
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_all:
            handled = playlist != null;
            if (handled) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            break;
        case R.id.repeat_mode_single:
            handled = playlist != null;
            if (handled) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            break;
        case R.id.repeat_mode_off:
            handled = playlist != null;
            if (handled) setRepeatMode(Playlist.RepeatMode.OFF, null);
            break;
        default:
            handled = false;
        }

        return handled || super.onOptionsItemSelected(option);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
    }

    /**
     * Shows a track-info line with its heading and rule when the value is non-empty, and hides all
     * three otherwise. Returns whether the line is shown.
     */
    private boolean showTrackInfoLine(int headingId, int lineId, int textId, String value) {
        boolean show = value != null && value.length() > 0;
        int visibility = show ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (show) {
            text.setText(value);
        }
        text.setVisibility(visibility);
        return show;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
        case 2: {
            // The lines are filled only while the dialog is meant to be showing.
            if (!showingTrackInfo || trackInfoView == null) return;

            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackTitle != null && trackTitle.length() > 0
                    ? trackTitle : getString(R.string.track_has_no_title));
            showTrackInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showTrackInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showTrackInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
            showTrackInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
            if (showTrackInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription)) {
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // The saved offset is applied after layout; before it scrollTo has no effect.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
            break;
        }
        // Dialog 3 is the progress dialog; each showDialog(3) starts a fetch for trackInfoItem.
        case 3: {
            AudioItem item = trackInfoItem;

            if (item == null) {
                // Posted, so it runs after showDialog has finished with this dialog.
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A status page that failed before is not fetched again; the dialog opens with
                // empty metadata.
                if (isNewHtml(item.uri)) {
                    MetadataFetchTask task = new MetadataFetchTask(new Audio490044$16(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new Audio490044$17(this, item));
                trackInfoTask = task;
                try {
                    // For example, folder "Audio490044/playlist_923303_417767_490044" and uri
                    // "a.ogg" open "Audio490044/playlist_923303_417767_490044/a.ogg".
                    String folder = playlist != null ? playlist.folder : FOLDER;
                    String filePath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                    task.execute(getAssets().openFd(filePath));
                } catch (IOException exception) {
                    // The dialog then shows the item's own data.
                    exception.printStackTrace();
                    trackInfoTask = null;
                    trackInfoItem = null;
                    handler.post(new Audio490044$18(this, item));
                }
            } else {
                HtmlInfoTask task = new HtmlInfoTask(new Audio490044$17(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries mirror the stored shuffle and repeat modes.
        MenuItem shuffleItem = menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleItem != null) {
            shuffleItem.setChecked(true);
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        MenuItem repeatItem = menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        if (repeatItem != null) {
            repeatItem.setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1, 2 and 3 are the context-menu group ids.
        if (requestCode >= 1 && requestCode <= 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionIndex, getRingtoneType(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not.
        clearPendingPermission();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            // An expanded but unsaved playlist is expanded again; a saved one is reloaded if it is
            // no older than 24 h.
            PlaylistStatus status = Audio490044_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // trackInfoItem is saved only while a fetch is pending; a restore then fetches again.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // bindRequested covers the gap between bindService and onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters the receivers and sets them back to null.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.Audio490044.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490044.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlayerUi();
    }

    /**
     * Saves the playlist, unbinds the audio service and unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Not while the manager is already saving or expanding it.
        if (playlistExpandable && !Audio490044_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view is looked up again after a restart, which also shows the current title.
        trackTitleView = null;
        stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch; the controls then keep their layout background.
        if (swatchColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
        }

        applyColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyColors(int textColor) {
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // A textColor of -1 means none was given: the active color comes from the toolbar theme.
        if (textColor != -1) {
            activeColor = textColor;
        } else if (toolbarThemeId != 0) {
            activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
        }
        // The inactive color falls back to the active one when the theme has none.
        inactiveColor = toolbarThemeId != 0
                ? ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), activeColor) : activeColor;

        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(activeColor);
        }
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The mode goes to the service, to the playlist and to the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(text);
    }

    /**
     * The activity playlist is shuffled first. The service's playlist is shuffled only if its
     * order still differs from it, so a shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffle) playlist.shuffle();
        }

        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffle && (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        showToast(text);
    }

    /**
     * The inactive color shows OFF, the active color one track or all tracks.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        repeatIndicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatIndicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(
                shuffleMode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The pause button is shown only when playing and this playlist is active. Otherwise play is
     * shown.
     */
    private void updatePlayPause(boolean playing) {
        playing = playing && isPlaylistActive();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void clearPendingPermission() {
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Cancelling either permission dialog drops the pending request.
     */
    private final DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            clearPendingPermission();
        }
    };

    private void requestWriteSettings(int requestCode, int index) {
        // onActivityResult continues the save once the settings screen returns with code 50.
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.JalteRen.ringthonepubgmobileofflinefree"));
                    startActivityForResult(intent, 50);
                } else {
                    clearPendingPermission();
                }
            }
        }, permissionCancelListener);
    }

    private void saveWithPermission(int requestCode, int index) {
        // Recorded first, so a permission result that arrives later finds the track index.
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio490044.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                        } else {
                            clearPendingPermission();
                        }
                    }
                }, permissionCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            setRingtone(index, getRingtoneType(requestCode));
            clearPendingPermission();
        }
    }

    /**
     * The same listener serves both buttons, and the click handlers tell them apart by which.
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

    private void setRingtone(int index, int type) {
        // The first check that fails shows its toast and stops: storage mounted, playlist present,
        // valid index, not a live stream, and telephony for the ringtone type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
        // The service takes the new instance unless it is playing a different playlist.
        if (service != null && newPlaylist != null) {
            Playlist currentPlaylist = service.getPlaylist();

            if (currentPlaylist != null) {
                // When the service's playlist differs from the one shown here, its current item is
                // looked up in the new list, by item first and by URL second.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentTrack = currentPlaylist.getCurrentIndex();
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrack), currentItem)) {
                        currentTrack = -1;
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }

                    // A failed lookup leaves -1, and the new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(currentTrack)) newPlaylist.setCurrentIndex(currentTrack);
                }

                newPlaylist.playbackState = service.getState();
            }

            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    /**
     * Clears the fetch state at once. The dialog work is posted to the handler, which belongs to
     * the thread that built the activity.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                // Only the StreamMetadata.empty() instance counts as no metadata.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    String newLine = System.getProperty("line.separator");
                    String description = metadata.getDescription();
                    // The song follows the title after a blank line.
                    trackTitle = description.length() > 0 ? item.title + newLine + newLine + description : item.title;

                    trackShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackTitle = item.title;
                    trackShoutcast = "";
                }
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Called by the live listener, Audio490044$16.
     */
    static void showTrackInfo(Audio490044 activity, AudioItem item, StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Called by Audio490044$17 and $18 once the fetch has finished: clears its task and item.
     */
    static void resetTitleBlink(Audio490044 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * onPrepareDialog(2) fills the views from the fields; a new text starts at the top.
     */
    static void updateTrackInfoViews(Audio490044 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do: the dialog is filled when showDialog(2) prepares it.
     */
    static void refreshTrackInfo(Audio490044 activity) {
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws on an unknown name, so the service sends exact PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATE"))) {
                case Preparing:
                    setTrackTitle(service.getTrackTitle());
                    updatePlayPause(true);
                    stopBlink();
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayPause(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPause(false);
                    startBlink();
                    break;
                case Stopped:
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPause(false);
                    stopBlink();
                    // A real title is blanked on stop. The no-track text is left as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }

                notifyListChanged();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED".equals(action)) {
                int position = intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track text. While stopped, a new title is blanked if a
                // real title is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (service.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);

            if (loaded || "com.JalteRen.ringthonepubgmobileofflinefree.Audio490044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist.
                boolean syncService = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

                Playlist loadedPlaylist = Audio490044_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes replace whatever modes the file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();

                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(playlist.shuffleMode);
                    updateRepeatIcon(playlist.repeatMode);
                    // A loaded playlist is saved again at once, with the modes just applied.
                    if (loaded) {
                        savePlaylist();
                    }

                    if (syncService) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    if (loaded) {
                        updatePlayerUi();
                        if (isPlaylistActive() && service.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }

                // The refresh indicator stops whether or not a playlist came back.
                if (!loaded) {
                    stopRefresh();
                }
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that cannot be loaded is rebuilt by expanding it.
                expandPlaylist();
            } else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490044.PlaylistManager.broadcast.ERROR".equals(action)) {
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS"))) {
                    stopRefresh();
                }
            }
        }
    }
}
