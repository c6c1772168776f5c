/*
 * An activity that lists audio tracks, drives a bound playback service, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, view its details, and manage cached
 * downloads. The playlist is either built at once from resource arrays, or loaded or expanded by
 * the playlist manager service, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. The activity hands that playlist to the audio service when the
 * service connects, and the receivers it registers in onStart repaint the controls as the service
 * changes state. Binding and receiver registration happen in onStart and are undone in onStop. A
 * system-sound request keeps its code and index in fields while permission dialogs and the
 * settings screen run. Track details use managed dialogs: preparing the progress dialog starts an
 * async fetch, and showTrackInfo or showTagInfo fill the trackInfo fields and open the details
 * dialog, whose preparation copies those fields into its views.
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
import android.graphics.Color;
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
 * Row taps from the adapter arrive in onItemClick and row context menus in
 * onCreateItemContextMenu. Button clicks arrive in onClick, and tag metadata arrives in
 * showTagInfo. All of them work on the shared playlist and audioService fields.
 */
public class Audio490047 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, TrackInfoHost
{
    // Request codes for setting a system sound
    private static final int SET_RINGTONE_CODE = 1;
    /**
     * Codes 1 to 3 serve two purposes. They are runtime-permission request codes, matched in
     * onRequestPermissionsResult, and in checkPermissionThenSet they select the RingtoneManager
     * sound type. For example, 2 becomes TYPE_NOTIFICATION.
     */
    private static final int SET_NOTIFICATION_CODE = 2;
    private static final int SET_ALARM_CODE = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen; onActivityResult
     * matches it and resumes the stored sound request.
     */
    private static final int SET_SYSTEM_SETTINGS = 50;

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are a separate
     * number space from the request codes above, so the shared value 2 does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
    /**
     * The group id of a context menu item selects the action in onContextItemSelected, and its
     * item id carries the track's list position. Besides these named groups, onContextItemSelected
     * also handles the numeric groups 11 to 19.
     */
    private static final int CONTEXT_MENU_TYPE_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_TYPE_ALARM = 3;
    private static final int CONTEXT_MENU_TYPE_SHARE = 4;
    private static final int CONTEXT_MENU_TYPE_TRACK_INFO = 6;

    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * The last text passed to setTrackTitle. It is saved in the instance state, and several places
     * compare it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onToolbarSwatchReady only when the swatch text colour is not white. It is then used
     * as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate looks it up with AppInfo.getAppId; used for the app name in share text.
     */
    int appIndex = -1;

    // items for requesting permission to set a system sound
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;
    /**
     * The track whose details are being fetched. It is non-null while the "getting track info"
     * dialog is active, and it is saved as a Parcelable so the fetch can be restarted after the
     * activity is recreated.
     */
    AudioItem pendingTrackItem;

    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when results are shown.
     */
    TrackInfoTask metadataTask;
    /**
     * The stream URL whose last metadata fetch reported an error. hasNewHtml returns false for it,
     * so the next details request on that stream skips the fetch and shows the dialog without
     * metadata. The field is volatile so that a write made from the fetch callback is visible to
     * other threads.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist goes through the manager's load, expand and save path rather than
     * being built directly. It decides whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * A request to start from track 0 once both the playlist and the service are ready. onCreate
     * resets it, and onServiceConnected or refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Null whenever the menu has no refresh item. In that case startRefreshAnimation only records
     * the request in progressStartPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * A spinner start requested before the refresh menu item existed. onCreateOptionsMenu applies
     * it, and stopRefreshAnimation cancels it.
     */
    private boolean progressStartPending;
    /**
     * Re-read from the podcast preferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast statusToast = null;
    /**
     * These defaults stay in effect until applyToolbarColors computes theme-based colours in
     * onCreate.
     */
    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;

    /**
     * Inflated in onCreateDialog for the details dialog, and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the details dialog displays. They are written by
     * showTrackInfo and showTagInfo, and saved and restored with the instance state so the dialog
     * can be refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Null until onServiceConnected. onDestroy clears it, not onServiceDisconnected, so code must
     * still check it before use.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    /**
     * serviceBound is set by the connection callback. serviceStarted is set as soon as bindService
     * is called. Together they keep onStart and playTrackAt from binding twice while a connection
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    /**
     * These flags gate both which context menu items appear and whether onContextItemSelected acts
     * on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheApi trackDownloader;
    /**
     * Flipped on each blink, so the current-time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed. Runnables posted to it run on that thread's
     * looper, which is the thread that builds and shows the dialogs here.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private Blinker blinker;
    /**
     * The track index from the "AutoPlayTrack" launch extra, where -1 means none. It is cleared
     * once it has been used by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Creates both service connections and the blinker during construction, so they exist before
     * onStart binds. Their callbacks work only through this activity's fields.
     */
    public Audio490047()
    {
        super();
        playerConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder serviceBinder)
            {
                // The binder holds a reference to its service, and get() may return null. This is
                // why audioService is null-checked below while serviceBound is still set to true.
                ServiceBinder binder = (ServiceBinder) serviceBinder;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                // Refreshes the controls now that the service is reachable. Before the connection
                // they show the disabled "no track" state.
                refreshPlaybackControls();
                if (audioService != null)
                {
                    if (isCurrentPlaylistActive())
                    {
                        // A service paused on this activity's playlist makes the elapsed time
                        // blink, the same as a Paused broadcast does.
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }

                if (playlist != null)
                {
                    if (audioService != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // An empty service takes this playlist from index 0 without auto-playing.
                        if (servicePlaylist == null || servicePlaylist.size() == 0)
                        {
                            // The service has no playlist. Give it the current one.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        }
                        else if (playlist.isSameAs(servicePlaylist))
                        {
                            // The service has the same playlist. Use its copy so both stay in sync.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // The adapter must point at the adopted instance as well, or the rows
                            // would show state from the discarded copy.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }

                        // Start the requested track, if any.
                        if (autoPlayTrack >= 0)
                        {
                            playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        else
                        if (autoPlayPending)
                        {
                            playTrackAt(0);
                            autoPlayPending = false;
                        }
                    }
                }

                // Refreshed here because getShuffleMode and getRepeatMode can fall back to the
                // service when no preference is available.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                // Only the flag is reset. audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder serviceBinder)
            {
                ServiceBinder binder = (ServiceBinder) serviceBinder;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                // Both calls below need the bound service, so they wait for this callback rather
                // than running in onCreate.
                cacheBound = true;

                // Initialize the cache service to use the appropriate file.
                audioCacheService.switchCache("audio_cache.dat");

                // If there is old cache data to import, do it now.
                audioCacheService.mergeAndDelete("Audio490047_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                cacheBound = false;
                // Clears the downloader so it is not used after the cache service has gone.
                trackDownloader = null;
            }
        };
        // The blinker repeatedly runs this toggle while playback is paused. stopTimeBlink stops it
        // and makes the time visible again.
        blinker = new Blinker(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Lowercases "Audio", so the result is always "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource rather than from code.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio490047_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // The binding guard. serviceStarted is set before bindService so that a second onStart
        // before the connection arrives does not bind again. onStop clears both flags.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            // The START action with player type 0. BIND_AUTO_CREATE creates the service if it is
            // not already running.
            Intent i = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

            // Bind to the service
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the broadcast receivers.
        if (audioServiceReceiver == null)
        {
            // onStop sets each receiver field to null after unregistering it, so each onStart
            // builds and registers fresh receivers. The null checks keep a repeated onStart from
            // registering twice.
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Receives the results of the SetRingtoneService request started by setSystemSound.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Receives the manager's load, expand and save results. The resulting playlist is taken
        // from Audio490047_PlaylistManager.getCurrentPlaylist, not from the intent.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Until the service connects, audioService is null, so this shows the disabled controls.
        refreshPlaybackControls();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * The menu is inflated from audio_list_options_menu. The share action is promoted to the
     * action bar or removed according to showShareAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists keep the refresh item. A spinner start requested before the
        // menu existed is applied now through progressStartPending.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                startRefreshAnimation();
        }
        else
        {
            // With a null refreshMenuItem, startRefreshAnimation records the request instead of
            // acting on it.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false to the superclass's three-argument variant, and its result becomes this
        // method's result.
        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must be set before onStart registers receivers. That order holds because onCreate
        // always runs before onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio490047_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls are inflated into the stub. If inflation yields nothing, the stub is hidden
        // so it takes no space.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields may already hold the buttons, so each is looked up only when it is null.
        // Every transport button routes to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Set up the recyclerview
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app id is fetched once; it is used only for the app name in share text.
        if (appIndex == -1)
            appIndex = AppInfo.getAppId(this);

        // Are we in the process of getting track info?
        boolean gettingTrackInfo = false;

        // If we are restoring from a previous instance, then restore our state.
        if (savedInstanceState != null)
        {
            // Are we showing the track info dialog?
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restoring this keeps a stream whose metadata failed from being fetched again after
            // recreation.
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // Are we in the process of getting track info?
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;

            // Get the last data used for the track info dialog.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A default of 0 means a missing value starts the description at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Routed through setTrackTitle so statusText is re-stored and the title view is
            // filled.
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags restore the refresh spinner and menu state that the manager
            // broadcasts may still need.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so a rotation does not start the same
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the PlaylistManager is not loading or expanding the playlist, start the
        // load process or build the playlist from the resources.
        if (!Audio490047_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the playlist is expandable is decided from the track types and files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio490047_track_types, R.array.Audio490047_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 86400000 milliseconds, which is 24 hours. While a track-info
                // dialog is showing or being fetched, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built directly from the resource arrays, using the
                // persisted shuffle and repeat modes. Its id is this class's fully qualified name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio490047/playlist_923303_417767_490047";
                builder = builder.withResources(this,
                        R.array.Audio490047_track_files,
                        R.array.Audio490047_track_titles,
                        R.array.Audio490047_track_descriptions,
                        R.array.Audio490047_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation these values come from the bundle. On a fresh start while the
            // manager is busy they must be computed here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio490047_track_types, R.array.Audio490047_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh spinner for an expansion already in progress. PLAYLIST_EXPANDED or
            // an expansion error will stop it.
            if (Audio490047_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the starting rotation.
        WindowManager frontWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Records the rotation at creation. It stays -1 if no default display is returned.
        Display display = frontWindowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Color.WHITE acts as the marker meaning "derive the colours from the toolbar theme" in
        // applyToolbarColors.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * True only when both the service and a local playlist exist and the service's playlist
     * isSameAs this one.
     */
    private boolean isCurrentPlaylistActive()
    {
        boolean active = false;
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            active = playlist.isSameAs(servicePlaylist);
        }
        return active;
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so the result is true. From M
     * onward it asks Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Check for the WRITE_EXTERNAL_STORAGE permission. If the user has previously
     * denied the permission, then ask if the user wants to enable it. In either case,
     * request the permission from the OS. If the permission is granted, set the sound.
     * @param rcode the request code, which also selects the type of sound
     * @param rindex the index of the item in the playlist
     */
    private void checkPermissionThenSet(final int rcode, final int rindex)
    {
        // Remember the request; a dialog may come up before it can be handled.
        permissionRequestCode = rcode;
        permissionRequestIndex = rindex;

        // This is the second step of a system-sound request. Callers reach it only after
        // write-settings access is confirmed.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission. If we need to explain, then display the
            // dialog first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field, which still equals rcode unless
                                        // the dialog was answered after another request replaced
                                        // it.
                                        ActivityCompat.requestPermissions(Audio490047.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Never mind
                                        permissionRequestCode = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Never mind
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                            }
                        });
            }
            else
            {
                // The result returns in onRequestPermissionsResult with rcode as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, rcode);
            }
        }
        else
        {
            // Storage access is already granted, so the code maps straight to a sound type. For
            // example, SET_ALARM_CODE (3) becomes TYPE_ALARM. Any other code does nothing.
            int rtype;
            switch (rcode)
            {
                case SET_RINGTONE_CODE:
                    rtype = RingtoneManager.TYPE_RINGTONE;
                    setSystemSound(rindex, rtype);
                    break;

                case SET_NOTIFICATION_CODE:
                    rtype = RingtoneManager.TYPE_NOTIFICATION;
                    setSystemSound(rindex, rtype);
                    break;

                case SET_ALARM_CODE:
                    rtype = RingtoneManager.TYPE_ALARM;
                    setSystemSound(rindex, rtype);
                    break;

                default:
                    break;
            }

            // The request is complete, so the pending state is cleared.
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Permission has not been granted to write system settings. Ask the
     * user if we can have permission.
     * @param rcode
     * @param rindex
     */
    private void requestWriteSettingsThen(final int rcode, final int rindex)
    {
        // Remember the request; it is handled when the settings screen returns.
        permissionRequestCode = rcode;
        permissionRequestIndex = rindex;

        // Only the OK button leaves the request pending, until the settings screen returns to
        // onActivityResult.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This only works on Android 6.0+, but we're not calling it
                                // unless we get here because we're on 6.0+.
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI sends the user straight to this app's entry on
                                // the write-settings screen.
                                requestIntent.setData(Uri.parse("package:"+"com.JalteRen.ringthonepubgmobileofflinefree"));
                                startActivityForResult(requestIntent, SET_SYSTEM_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Never mind
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Never mind
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                });
    }

    /**
     * Show a dialog to get permission to do something.
     * @param message
     * @param clickListener
     * @param cancelListener
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the button value. The
        // cancel listener covers Back and touches outside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Ask the SetRingtoneService to set the track at the given index as a system sound.
     *
     * @param index the index of the item in the playlist
     * @param soundType the RingtoneManager sound type
     */
    private void setSystemSound(int index, int soundType)
    {
        // The sound file needs mounted external storage, so without it only a message is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                // An out-of-range index gives a null item, which leads to the "could not get
                // selected item" message.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null)
                {
                    // A live stream has no fixed file to install as a sound, so it is rejected
                    // with the sound type's name in the message.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused on devices without a phone radio. Notification and
                    // alarm sounds are still allowed there.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's asset folder and the sound
                    // type, and reports back with a RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the display name of a RingtoneManager sound type.
     */
    private String getSoundTypeName(int soundType)
    {
        // Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
        // other. Every caller here passes one of the three.
        int nameId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Set the indicator for the REPEAT mode.
     *
     * @param mode the repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // The plain repeat drawable is set first, so leaving ONE_TRACK restores it. Active modes
        // take the accent colour, and OFF takes the dimmer icon tint.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            switch (mode)
            {
                case OFF:
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode and update the UI.
     *
     * @param mode the repeat mode
     * @param toastMessage optional message to display in a Toast as confirmation
     *                     that the mode change has taken effect. Pass null or an
     *                     empty string to suppress the Toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // The mode is applied to the service, the local playlist, the icon and the preferences, in
        // that order, so all of them agree.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        // Save the repeat mode.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored, and getRepeatMode reads it back with valueOf. commit
                // writes synchronously.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Update the PLAY and PAUSE buttons, making the one that is appropriate
     * for the current state visible, and the other invisible.
     *
     * @param isPlaying true if the current player is playing, false if it is paused or stopped
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing alone is not enough to show the pause button: the service must be playing this
        // playlist. For example, if it is playing another activity's list, the play button stays
        // visible.
        boolean isCurrentActivePlaylist = false;
        if (isPlaying)
            isCurrentActivePlaylist = isCurrentPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isCurrentActivePlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isCurrentActivePlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Store SHUFFLE mode and update the UI.
     *
     * @param mode the shuffle mode
     * @param toastMessage optional message to display in a Toast as confirmation
     *                     that the mode change has taken effect. Pass null or an
     *                     empty string to suppress the Toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Shuffling the local playlist reorders it at once.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service copy is shuffled only when there is no local playlist or its order
                // differs from the freshly shuffled local one. A copy that already matches keeps
                // its order.
                if (playlist == null || !servicePlaylist.isSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // Save the shuffle mode.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * This one preference file holds the shuffle and repeat modes; mode 0 is private. It is
     * separate from the activity-scoped getPreferences used for list position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.AudioActivity", 0);
    }

    /**
     * Get the repeat mode.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Try to get the mode from the preferences.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            // The mode is stored by enum name with OFF as the default. valueOf throws
            // IllegalArgumentException if the stored name is not a RepeatMode constant.
            String strMode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(strMode);
        }

        // If we didn't get it from the preferences, get it from either the
        // playlist or the service.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Get the shuffle mode.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Try to get the mode from the preferences.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            // The same scheme as getRepeatMode, with SEQUENTIAL as the default and as the last
            // fallback.
            String strMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(strMode);
        }

        // If we didn't get it from the preferences, get it from either the
        // playlist or the service.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, where NO_POSITION becomes 0, plus the playlist's state
     * and current track, into the activity-scoped preferences. refreshPlaylistView scrolls back to
     * "listIndex".
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then handles a pending
     * auto-play request. It returns early when there is no recycler view.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // Hook the adapter up to the recyclerview.

        if (recyclerView.getAdapter() == null)
        {
            // The adapter has not been set up. Create it now.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490047));
        }
        else
        {
            // The adapter has been set up, but the playlist may be new.
            PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerViewAdapter != null)
                recyclerViewAdapter.setPlaylist(playlist);
        }

        // Scroll to the saved position.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }

        // Start a requested track if the service is idle, or paused on another playlist.
        if(playlist != null && audioService != null)
        {
            // Starts the requested track only when the service is stopped, or paused on a
            // different playlist. A service paused on this same list is left alone. autoPlayTrack
            // is cleared either way.
            if(autoPlayTrack >= 0)
            {
                boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused()&&!isSameAsServicePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending start-at-0 request, it returns before autoPlayPending is
                // reset.
                if (!autoPlayPending)
                    return;
                boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused()&&!isSameAsServicePlaylist))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds an empty playlist carrying the folder, modes and id, and hands it to the manager
     * through its static setCurrentPlaylist. It then asks the manager to fill the playlist from
     * the four resource arrays and save it as JSON afterwards.
     */
    private void expandPlaylist()
    {
        // Signal the PlaylistManager to expand the playlist from the resource.
        // Tell it to save it once it is expanded.
        Intent intent;
        intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio490047_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio490047/playlist_923303_417767_490047";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist p = builder.build();
        Audio490047_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio490047_track_files);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio490047_track_titles);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio490047_track_descriptions);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio490047_track_types);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490047_playlist.json");
        // Because of this extra, the PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Paired with stopRefreshAnimation when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        startRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        // Saving on every pause keeps the scroll position and current track up to date, even if
        // the activity is later killed.
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item ID is the index of the track in the list; the group ID is the action.
        boolean result = true;
        int position = item.getItemId();
        // An item id of -1 means the item has no playlist position, so the superclass handles it.
        if (position != -1)
        {
            int group = item.getGroupId();
            AudioItem audioItem;
            switch (group)
            {
                // Each sound type follows the same two steps. Write-settings access comes first,
                // through the settings screen if needed, then storage permission, then
                // setSystemSound.
                case CONTEXT_MENU_TYPE_RINGTONE:
                    // Ringtone
                    if (ringtoneAllowed)
                    {
                        if (canWriteSystemSettings())
                            checkPermissionThenSet(SET_RINGTONE_CODE, position);
                        else
                            requestWriteSettingsThen(SET_RINGTONE_CODE, position);
                    }
                    break;

                case CONTEXT_MENU_TYPE_NOTIFICATION:
                    // Notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSystemSettings())
                            checkPermissionThenSet(SET_NOTIFICATION_CODE, position);
                        else
                            requestWriteSettingsThen(SET_NOTIFICATION_CODE, position);
                    }
                    break;

                case CONTEXT_MENU_TYPE_ALARM:
                    // Alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSystemSettings())
                            checkPermissionThenSet(SET_ALARM_CODE, position);
                        else
                            requestWriteSettingsThen(SET_ALARM_CODE, position);
                    }
                    break;

                // Shares the row's display title as plain text. If the title is empty, the share
                // falls back to "listening to" and the app name.
                case CONTEXT_MENU_TYPE_SHARE:
                    if (shareAllowed)
                    {
                        Intent sharingIntent = null;
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String message = buildDisplayTitle(audioItem);

                                // If there was no title and URL, just say we're listening to the app.
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (sharingIntent != null)
                            startActivity(sharingIntent);
                    }
                    break;

                case CONTEXT_MENU_TYPE_TRACK_INFO:
                    // Track info
                    if (playlist != null)
                    {
                        // Only records the item and shows the progress dialog. onPrepareDialog
                        // then starts the actual fetch.
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Builds a PendingIntent for the PLAY action with the track index, playlist id,
                // manager prefix and title. The downloader fires it when the partial download
                // allows playback.
                case 11:
                    // Play while caching
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Build the play intent which the downloader sends to the
                            // audio service when the download allows playback.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                            if (p != null)
                                playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_ID",
                                        p.id);
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio490047_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TITLE", title);

                            // Put the intent to load the playlist in the intent object.
                            Intent loadIntent = Audio490047_PlaylistManager.createLoadIntent(this,
                                    "Audio490047_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            if (pendingIntent != null)
                            {
                                // With the cache service bound, it is called directly. Otherwise
                                // the same request is sent as a DOWNLOAD intent with autoplay set,
                                // which starts the service if needed.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true,
                                            pendingIntent);
                                }
                                else
                                {
                                    Intent svcintent;
                                    svcintent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    svcintent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                            audioItem.uri);
                                    svcintent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", true);
                                    svcintent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(svcintent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 12:
                    // Download now
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // A bound cache service downloads only if needed. Otherwise a DOWNLOAD
                            // intent with autoplay set to false starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadIfNeeded(audioItem.uri);
                            }
                            else
                            {
                                Intent dlIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                dlIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                        audioItem.uri);
                                dlIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14: // Play
                case 15: // Play next
                    // Play and play-next both go straight to playTrackAt.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    if (audioService != null && playlist != null)
                    {
                        // The service is paused only when it is on this playlist and this row is
                        // the current track. A pause on any other row is ignored.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: // Set progress to 0:00
                    if (audioService != null && playlist != null)
                    {
                        boolean hasNewProgress = false;
                        // Resets the saved position to 0:00. On the playing track it also seeks
                        // the service to 0. On any other track only the cached position changes,
                        // and only if the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            hasNewProgress = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            hasNewProgress = true;
                        }

                        // The rows are repainted so they show the reset progress.
                        if (hasNewProgress)
                            if (recyclerView.getAdapter() != null)
                                recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    break;

                case 19: // Delete
                    if (playlist != null)
                    {
                        // Delete the local cache file, if there is one.
                        audioItem = playlist.getItem(position);
                        // Deletes the cached file directly when the cache service is bound, and
                        // otherwise through a DELETE intent.
                        if (audioItem != null && audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else if (audioItem != null)
                        {
                            Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    // We didn't handle it
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the Manager is already saving or expanding it.
        if (playlistExpandable)
        {
            // The playlist is saved only when the manager is not already saving or expanding it.
            // Otherwise the two requests would overlap.
            if (!Audio490047_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If we are bound to the service, then unbind.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Each receiver is unregistered and set to null, so onStart creates a fresh one.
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

        // Cleared so the next use looks the views up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // An unfinished metadata task is cancelled so its callback does not act on a destroyed
        // activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When the activity restarts, an EXPANDED status triggers a new expansion, and a SAVED
        // status reloads the saved playlist with the 24-hour age limit. Any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdManager.reset();

            // Check the playlist status, to see if it needs to be expanded or loaded.
            PlaylistStatus status = Audio490047_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED when a fresh enough saved file exists, or
     * PLAYLIST_NOT_LOADED, which makes this activity expand the playlist.
     */
    private void startPlaylistLoad(long maxAge)
    {
        // Tell the PlaylistManager to load the saved playlist, if it is not older than maxAge.
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.action.LOAD",
                null, this, Audio490047_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490047_playlist.json");
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void startRefreshAnimation()
    {
        // With no menu item yet, the start is only recorded. onCreateOptionsMenu replays it once
        // the refresh item exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        }
        else
            progressStartPending = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        // A later stop overrides any recorded start, so the flag is cleared whether or not the
        // item exists.
        progressStartPending = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The scroll offset is read only while the details dialog is showing. Otherwise the last
        // stored value is saved.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is about to be recreated for a configuration change, and cleared
        // again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                // The dialog is filled only when the showing flag is set and its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    //Fill in the view for the track info dialog box.

                    // Show the title.
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty or missing title is shown as the track_has_no_title text
                        // instead of a blank line.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show the artist.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each field has a heading, a divider line and a text view. All three are
                    // hidden when the value is empty and shown otherwise. Album, year, stream and
                    // description follow the same pattern.
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                    {
                        // If there is no data to show, hide the title and the text.
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Show the title and the data.
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    // Show the album.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                    {
                        // If there is no data to show, hide the title and the text.
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Show the title and the data.
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    // Show the year.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0)
                    {
                        // If there is no data to show, hide the title and the text.
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Show the title and the data.
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    // Show the shoutcast info.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                    {
                        // If there is no data to show, hide the title and the text.
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Show the title and the data.
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    // Show the description.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                    {
                        // If there is no data to show, hide the title and the text.
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Show the title and the data.
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scroll the description view to the previous position.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                // The scroll is posted so it runs after the dialog's layout pass,
                                // when the scroll view knows its content height. An immediate
                                // scrollTo could be clamped.
                                sv.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null)
                {
                    final AudioItem saveItem = pendingTrackItem;
                    // Live streams fetch stream metadata, assets read their file tags, and other
                    // tracks go through an HTML fetch.
                    if (saveItem.type.isLiveStream())
                    {
                        // A URL that failed last time, or a null URL, skips the fetch and shows
                        // the dialog at once without metadata.
                        if (hasNewHtml(saveItem.uri))
                        {
                            // This is a live stream. Get stream metadata asynchronously, then
                            // show it.
                            pendingTrackItem = saveItem;
                            MetadataFetchTask.TrackListener metadataCallback = new MetadataFetchTask.TrackListener()
                            {
                                @Override
                                public void onMetadata(StreamMetadata metadata)
                                {
                                    // A null result still opens the dialog, with empty metadata.
                                    if (saveItem != null && metadata != null)
                                        showTrackInfo(saveItem, metadata);
                                    else
                                        // The callback did not get any metadata. Show without it.
                                        showTrackInfo(saveItem, StreamMetadata.empty());
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Only records the failing URL, so the next details request
                                    // for this stream skips the fetch.
                                    lastBad7Html = url;
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                            metadataTask = task;
                            task.execute(new String[]{saveItem.uri});
                        }
                        else
                        {
                            showTrackInfo(saveItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // This is an on-demand track. Get its metadata asynchronously, then
                        // show it.
                        pendingTrackItem = saveItem;
                        TrackInfoCallback metadataCallback = new TrackInfoReceiver(this, saveItem);
                        final String url = saveItem.uri;
                        if (saveItem.isAsset())
                        {
                            // This is an asset track. Read its metadata from the asset file.
                            AssetInfoTask task = new AssetInfoTask(metadataCallback);
                            metadataTask = task;
                            try
                            {
                                // Without a playlist, the fixed asset folder is used.
                                String assetFolder = playlist != null ? playlist.folder : "Audio490047/playlist_923303_417767_490047";
                                // The asset path joins a non-empty folder and the URL: folder
                                // "audio" and URL "a.mp3" give "audio/a.mp3". With no folder, the
                                // URL is used as it is.
                                String assetFileName = assetFolder != null && !"".equals(assetFolder) ?
                                        assetFolder + "/" + url : url;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor, for example when it is stored
                                // compressed.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                // The dialog is still shown, with empty metadata, after a failed
                                // open. The call is posted rather than made during dialog
                                // preparation.
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The callback did not get any metadata. Show without it.
                                            showTrackInfo(saveItem, StreamMetadata.empty());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            HtmlInfoTask task = new HtmlInfoTask(metadataCallback);
                            metadataTask = task;
                            task.execute(new String[]{url});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog is removed. This is posted so it
                    // happens after the current preparation finishes.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Audio490047.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                }
                break;
        }
    }

    /**
     * The framework creates each managed dialog once and calls onPrepareDialog on every
     * showDialog. removeDialog discards the cached one, so the next show creates it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can find its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK clicked
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // User pressed Back
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running task and drops the dialog. If no task exists, the
                // cancel listener changes nothing.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            Audio490047.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // Returning from the settings screen, the check is repeated. If access was granted,
            // the stored request continues to the storage permission step; if not, the request is
            // dropped.
            case SET_SYSTEM_SETTINGS:
                if (canWriteSystemSettings())
                {
                    if (permissionRequestCode != -1 && permissionRequestIndex != -1)
                        checkPermissionThenSet(permissionRequestCode, permissionRequestIndex);
                }
                else
                {
                    // Permission request denied
                    permissionRequestCode = -1;
                    permissionRequestIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each request code is mapped to its sound type. The stored index is used because the
        // permission result carries no track position.
        int rtype;
        switch (requestCode)
        {
            case SET_RINGTONE_CODE:
                rtype = RingtoneManager.TYPE_RINGTONE;
                // The length check guards against an empty result array, which occurs when the
                // request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(permissionRequestIndex, rtype);
                break;

            case SET_NOTIFICATION_CODE:
                rtype = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(permissionRequestIndex, rtype);
                break;

            case SET_ALARM_CODE:
                rtype = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(permissionRequestIndex, rtype);
                break;

            default:
                // Handle the other requests normally.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // We're done; clear the code and index
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Set the current track title field in the user interface.
     *
     * @param title
     */
    private void setTrackTitle(String title)
    {
        // The text is stored even when the view is missing, so a later lookup and the saved state
        // still have it.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Set the current position time in the user interface.
     *
     * @param time
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Set the total duration time in the user interface.
     *
     * @param time
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private boolean hasNewHtml(String url)
    {
        // For example, if "u1" failed last time, hasNewHtml("u1") is false and hasNewHtml("u2") is
        // true. A null URL is always false.
        return url != null && !url.equals(lastBad7Html);
    }

    private boolean cachedFileExists(String fileName)
    {
        // Requires the bound cache service and a non-empty name. The existence check is made on
        // the path that the service resolves for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void showTrackInfo(final AudioItem track, final StreamMetadata metadata)
    {
        // Dismiss the progress dialog box.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutCast = "";
                    // Empty metadata is recognised by identity with StreamMetadata.empty(), and
                    // then only the plain title is used.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        StringBuilder sb = new StringBuilder();
                        // A stream description is appended to the title after a blank line. For
                        // example, title "A" and description "Rock" give "A", an empty line, then
                        // "Rock".
                        if (metadata.getDescription().length() > 0)
                            trackInfoTitle = track.title + nl + nl + metadata.getDescription();
                        else
                            trackInfoTitle = track.title;
                        // Any non-zero online value counts as online. The remaining lines list
                        // current and unique listeners, peak and maximum listeners, and bitrate.
                        sb.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)).append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(nl);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutCast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                    }
                    // Artist, album and year do not come from stream metadata, so they are
                    // emptied, and their rows hide in onPrepareDialog.
                    trackInfoShoutcast = shoutCast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio490047.this.showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(track.uri);
                }
            });
        }
    }

    @Override
    public void showTagInfo(AudioItem item, TrackInfo trackInfo)
    {
        // This is the tag-metadata path. It clears the fetch state the same way showTrackInfo
        // does, but runs directly instead of posting.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        metadataTask = null;
        pendingTrackItem = null;
        trackInfoTitle = item.title;
        // Null tags leave artist, album and year empty, so their rows are hidden.
        if (trackInfo != null)
        {
            trackInfoArtist = trackInfo.artist;
            trackInfoAlbum = trackInfo.album;
            trackInfoYear = trackInfo.year;
        }
        else
        {
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
        }
        // Always cleared, since the tags supply no value for it.
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        // A freshly opened dialog starts at the top; onPrepareDialog fills its views.
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    private void showToast(String msg)
    {
        // Null or empty messages are ignored. The shared toast gets the new text and is shown
        // again.
        if (msg != null && msg.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * Hand a newly loaded or expanded playlist to the audio service, keeping the
     * service's current track selected when the playlist holds the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without both the service and a new playlist. Otherwise the new playlist
        // ends up set on the service, after the steps below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // If the service's playlist does not match the current local playlist and is not
                // the same as the new one either, the method returns early. The service then keeps
                // playing its own list.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Finds the service's current track in the new list. It keeps the service's
                    // index if the new list holds the same item there. Otherwise it searches by
                    // item, then by URI. For example, a track at index 4 that moved to 2 is found
                    // at 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new playlist takes the service's playback state, so the rows show whether it
                // is playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded playlist replaces the local one and
     * is synced with the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Resume on the new playlist only if the service has no playlist or the same one.
                boolean resume = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static field; null means nothing was
                // produced.
                Playlist loadedPlaylist = Audio490047_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Persisted user modes override whatever the loaded file contained.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Attach the adapter and scroll to appropriate position.
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved again, so the file reflects the modes just
                    // applied.
                    savePlaylist();

                    if (resume)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Once the service holds the new list, the controls are refreshed and the
                    // pause blink restarted if needed.
                    refreshPlaybackControls();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistActive())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no playlist to load, so expand it from the resources.
                expandPlaylist();
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Resume on the new playlist only if the service has no playlist or the same one.
                boolean resume = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio490047_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Attach the adapter and scroll to appropriate position.
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (resume)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is stopped even if no playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String strStatus = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS");
                if (strStatus != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only an expansion error changes the UI, by stopping
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each track's cache record with the files on disk and the service's playback
     * state, then repaints the list if anything changed. It reads everything through its activity
     * field, which must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio490047 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean needsRefresh = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // With caching enabled, a downloaded file is kept when it still exists. With
                // auto-download, queued items are requeued.
                final boolean keepFileIfNotInList = CachePrefs.isCacheEnabled();
                final boolean requeueOnStart = CachePrefs.isAutoDownload();

                if (activity.audioService != null)
                {
                    // Find the track the service is on, if it is playing this playlist.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty placeholder item stands in
                    // for the playing track.
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int maxItem = activity.playlist.size();
                    // Checking isCancelled in each iteration lets onStop's cancel end the loop
                    // early.
                    for (int ix = 0; ix < maxItem && !this.isCancelled(); ix++)
                    {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null)
                        {
                            String urlKey = item.uri;
                            boolean isCurrentTrack = item.matches(playingItem);
                            if (activity.audioCacheService.isDownloaded(urlKey))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(urlKey);
                                // A record marked cached loses that mark unless caching is enabled
                                // and the file exists.
                                if (cacheItem.cached)
                                {
                                    boolean keepFile = keepFileIfNotInList &&
                                            activity.cachedFileExists(cacheItem.filePath);
                                    if (!keepFile)
                                    {
                                        activity.audioCacheService.setCached(urlKey, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean keepFile = keepFileIfNotInList &&
                                            activity.cachedFileExists(cacheItem.filePath);
                                    if (keepFile)
                                        activity.audioCacheService.setCached(urlKey, true);
                                    else
                                        activity.audioCacheService.setStatus(urlKey, CacheItem.CacheState.NONE);
                                    needsRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (requeueOnStart && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Requeue the queued item for download.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadIfNeeded(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    // The cache says this item is playing, but the service is not on it.
                                    activity.audioCacheService.setStatus(urlKey, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // Match the cache state of the current track to the service state.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                CacheItem.CacheState currentState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        currentState = CacheItem.CacheState.STREAMING;
                                    else
                                        currentState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                    currentState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                activity.audioCacheService.setStatus(urlKey, currentState);
                                needsRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no service, only the cached and downloaded marks are reconciled, using
                    // the same keep-file rule. Playback states are left as they are.
                    int maxItem = activity.playlist.size();
                    for (int ix = 0; ix < maxItem && !this.isCancelled(); ix++)
                    {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null)
                        {
                            String urlKey = item.uri;
                            if (activity.audioCacheService.isDownloaded(urlKey))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(urlKey);
                                if (cacheItem.cached)
                                {
                                    if (keepFileIfNotInList && activity.cachedFileExists(cacheItem.filePath))
                                        continue;
                                    activity.audioCacheService.setCached(urlKey, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepFileIfNotInList && activity.cachedFileExists(cacheItem.filePath))
                                        activity.audioCacheService.setCached(urlKey, true);
                                    else
                                        activity.audioCacheService.setStatus(urlKey, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed for AsyncTask's Object result and unboxed again in onPostExecute.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needsRefresh = (Boolean)result;
            // A cancelled task or an unchanged cache repaints nothing.
            if (!isCancelled() && needsRefresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while this activity's playlist is
     * the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts unless this activity's playlist is the active one.
            if (!isCurrentPlaylistActive())
                return;

            if("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED".equals(action))
            {
                String strState = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATE");
                intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state)
                {
                    case Preparing:
                        // While a track is preparing, the service's title is shown, the pause
                        // button appears and the time resets to 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // After a stop the title is cleared, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing reloads duration, position and the progress loop through
                        // refreshPlaybackControls.
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the elapsed-time blink. The next Preparing, Playing or
                        // Stopped state ends it.
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        // do nothing
                        break;
                }

                // Tell the list to repaint itself.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped until refreshPlaybackControls has found the seek
                // bar.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String safeName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.NOW_PLAYING_TEXT");
                // For example, empty text shows no_track. A non-empty text while the service is
                // stopped becomes "", unless the status already shows no_track.
                if (safeName == null || safeName.length() == 0)
                {
                    // No text: show the "no track" message.
                    safeName = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        // The player is stopped; clear the status line unless it shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            safeName = "";
                    }
                }
                setTrackTitle(safeName);
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR".equals(action))
            {
                // An error occurred in the audio service. Display it.
                String errorMessage = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR".equals(action))
            {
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

    @Override
    protected void onToolbarSwatchReady(int toolbarTextColor, int viewTextColor)
    {
        LinearLayout musicControls;
        // White swatch text is treated as "no colour", so the controls' background is left
        // unchanged.
        if (toolbarTextColor != Color.WHITE)
        {
            toolbarColor = toolbarTextColor;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(viewTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void applyToolbarColors(int viewTextColor)
    {
        // White means no colour was chosen, so the toolbar theme's primary colour becomes the
        // accent. If the theme attribute is missing, the previous accent is kept.
        if (viewTextColor == Color.WHITE)
        {
            // No color given; derive it from the toolbar theme.
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
                viewTextColor = color;
                accentColor = color;
            }
        }
        else
        {
            accentColor = viewTextColor;
        }

        // The shuffle and repeat icons use a dimmed version of the accent color.
        iconTint = accentColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            // The inactive variant comes from the toolbar theme, and without it the tint equals
            // the accent.
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null)
            track.setTextColor(accentColor);

        TextView curtime = (TextView)findViewById(R.id.time_current);
        if (curtime != null)
            curtime.setTextColor(accentColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        TextView totaltime = (TextView)findViewById(R.id.time_total);
        if (totaltime != null)
            totaltime.setTextColor(accentColor);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // SHUFFLE keeps the current drawable and only takes the accent colour. Other modes
            // restore the shuffle drawable with the dimmer tint.
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indices are ignored.
        if (index < 0)
            return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void savePlaylist()
    {
        // Signal the PlaylistManager to save a copy of the playlist for use next time
        // the activity is started.
        Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490047.PlaylistManager.action.SAVE",
                null, this, Audio490047_PlaylistManager.class);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490047_playlist.json");
        // The manager reads the playlist from its static handoff, so it must be set before the
        // SAVE intent starts the service.
        Audio490047_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;
        // Each item uses its action as the group id and the row position as the item id, and
        // onContextItemSelected decodes them. Invalid positions get no menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone item also requires a phone radio, matching the check in setSystemSound.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(CONTEXT_MENU_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(CONTEXT_MENU_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(CONTEXT_MENU_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXT_MENU_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean hasPhoneService()
    {
        boolean result = true;
        // If no telephony manager is returned, the device is assumed to have a phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    private void playTrackAt(int position)
    {
        // Set the new playlist position.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // If the selected track exists, then ask the player service to start
        // playing the playlist at that index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so nothing is played for a row the adapter does not
        // hold.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // The service receives this playlist and a PLAY intent with the index. Setting
            // startIndex to 0 and turning off auto-play mean only the intent's index decides the
            // track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", position);
            startService(intent);

            // Clears the cached title view so it is looked up again.
            titleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and the
            // connection callback refreshes the controls. Otherwise they are refreshed at once.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackControls();
        }
    }

    private String buildDisplayTitle(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            String itemTitle = item.title;

            // The title gets artist, album and year in brackets, and streams add their URL. For
            // example, "Song" with artist "Band" and album "Live" gives "Song (Band, Live)". With
            // no title, the URL is used. The result is wrapped in listening_to.
            if (itemTitle != null && itemTitle.length() > 0)
            {
                title = itemTitle;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";

                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isStream())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else
            {
                // No title; use the URL if there is one.
                if (item.uri != null && item.uri.length() > 0)
                    title = item.uri;
            }
        }

        title = getString(R.string.listening_to, title);
        return title;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands this playlist to the service and starts at the current index, or at 0
                // without a playlist.
                if (audioService != null)
                {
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
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only while it is on this playlist. Otherwise
                // they only move the local selection and repaint the rows.
                if (isCurrentPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle the mode
                Playlist.ShuffleMode mode = getShuffleMode();
                // Toggles between sequential and shuffle and confirms the change with a toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Toggle the mode
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (mode)
                {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved first, so the list can return to it after the
                // expansion rebuilds the playlist.
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The shuffle items leave result false, so the superclass's handler is also called.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one, the superclass
                // handles the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.share:
            {
                String message = "";

                // If the AudioService has a track, share that. Otherwise share the
                // currently selected item on the list.
                AudioItem audioItem;
                // Shares the service's track when it has one, adding the URL for streams.
                // Otherwise it shares the list's current item. If nothing is found, the share
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String name = audioService.getTrackTitle();
                    if (name != null && name.length() > 0 &&
                        !name.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, name);
                    }

                    // If we have an audio item, add its URL to the message.
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1)
                    {
                        audioItem = playlist.getCurrentItem();
                        message = buildDisplayTitle(audioItem);
                    }
                }

                // If there was no title and URL, just say we're listening to the app.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                result = true;
                break;
            }
        }

        // If we didn't handle it, let the superclass try.
        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleitem = menu.findItem(R.id.shuffle_mode);
        if (shuffleitem != null)
        {
            SubMenu submenu = shuffleitem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The checked shuffle and repeat items are taken from the persisted modes each
                // time the menu is prepared.
                int subitemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subitem = submenu.findItem(subitemId);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        MenuItem repeatitem = menu.findItem(R.id.repeat_mode);
        if (repeatitem != null)
        {
            SubMenu submenu = repeatitem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subitemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        subitemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subitemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subitem = submenu.findItem(subitemId);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void refreshPlaybackControls()
    {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Live values appear only while the service is on this playlist. Otherwise the
            // controls are disabled and reset to "no track" and 0:00.
            if (audioService != null && isCurrentPlaylistActive())
            {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack)
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the current title only when the view was not
                    // found yet, nothing was shown, or it shows no_track. An error message stays
                    // on screen.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    int position = audioService.getPosition();
                    String timeStr;
                    // A value of -1 means the position or duration is unknown, so it is shown as
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);

                    int duration = audioService.getDuration();
                    timeStr = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeStr);
                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener replaces the previous one each time the controls are refreshed.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. Progress set by code has fromUser false, so it
                        // does not seek back.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Update the PLAY and PAUSE buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Tell the list to repaint itself.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are repainted so no track stays marked as playing.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopTimeBlink()
    {
        // The blink can only be stopped once the time view has been found. The view is then forced
        // visible, since the blink may have hidden it.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and time, then reposts itself every 1000 ms while the service is
     * playing. The chain ends once the service is null or no longer playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // If the service is closed, no update required.
            if (audioService == null)
            {
                return;
            }

            // Update the seek bar position.
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setCurrentTime(timeStr);
                }
                else
                {
                    seekBar.setProgress(position);
                    String timeStr = "0:00";
                    setCurrentTime(timeStr);
                }

                // Call this method again in 1 second, if we are playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };
}
