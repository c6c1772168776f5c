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

public class Audio490043 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The three sound request codes double as context-menu group ids in onCreateItemContextMenu
     * and as runtime permission request codes, so onContextItemSelected and
     * onRequestPermissionsResult switch on the same values; changing one value changes all three
     * uses at once.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * sound assignment that was waiting for that access.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog and onCreateDialog; they form a separate id space from the request
     * codes above, so sharing the value 2 with REQUEST_SET_NOTIFICATION_SOUND does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Context-menu group ids; onContextItemSelected dispatches on the group id while the item id
     * carries the row position. The share group 4 and the second play group 15 appear there as
     * bare literals rather than constants.
     */
    private static final int MENU_GROUP_PLAYLIST = 6;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_IF_NEEDED = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Preference file read by getPrefs for the shuffle and repeat modes; the scroll row, player
     * state and current track go to getPreferences instead, which is a separate file private to
     * this activity.
     */
    public static final String APP_PREFS_NAME = "com.JalteRen.ringthonepubgmobileofflinefree.AudioActivity";
    private static final String APPLICATION_TYPE = "Audio";
    /**
     * Keys under which setShuffleMode and setRepeatMode store the enum constant name;
     * getShuffleMode and getRepeatMode parse it back with valueOf.
     */
    public static final String SELECTED_SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    public static final String SELECTED_REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Key for the first fully visible list row, written by savePlaybackState and read by
     * refreshPlaylistView to restore the scroll position.
     */
    public static final String MIDDLE_ITEM_PREF = "listIndex";
    public static final String PLAYER_STATE_PREF = "playerState";
    public static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String UI_MODE = "material";
    /**
     * App id passed to AppInfo for the share fallback text; -1 means unset, and onCreate fills it
     * in once.
     */
    int appKey = -1;
    private int toolbarColor;
    /**
     * The sound request that is waiting for a permission answer, as a request code plus a playlist
     * index; -1 in both means nothing is pending, and every exit from the permission flow resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private String statusText;
    /**
     * Set by playerConnection on connect and cleared only in onDestroy; most methods null-check it
     * before use, and serviceBound separately tracks whether a binding is active.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but may not have connected yet, so onStart does not issue
     * a second bind; onStop resets it together with serviceBound.
     */
    private boolean serviceStarted = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private CacheSyncTask syncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Last live-stream URI whose metadata fetch reported an error; it is written from the fetch
     * task's onError callback, hence volatile. isNewHtml compares against it so a URI that already
     * failed is not fetched again.
     */
    volatile String lastHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * Marks a teardown for a configuration change; onRetainCustomNonConfigurationInstance sets it
     * and onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is meant to be visible; saved across recreation so onCreate
     * can pick a zero max age for the playlist load and onPrepareDialog can refill the dialog.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then calls showRefreshProgress again. It is saved and restored with the
     * instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Both tint colors start at the same fallback value and are replaced by applyThemeColors,
     * first from the theme in onCreate and later from the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private AudioCacheApi playerBinding;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Switches for the context menu entries and the share action; each menu branch and its handler
     * in onContextItemSelected checks the matching flag.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Visibility to apply on the next blinker tick; the runnable flips it each time, so the
     * current-time label alternates between visible and invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Blinker driving the current-time label. resetTitleBlink starts it and forces the label
     * visible; Paused playback and a paused reconnect call stop.
     */
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Shows the label when the flag is set and hides it otherwise, then flips the flag
                // so the next tick does the opposite.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Handler created with the activity, on the main thread, used to post dialog work from
     * background callbacks so showDialog and removeDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 means the display could not be read.
     */
    private int displayRotation = -1;
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity, queried by isParentReachable with the
     * UI mode string.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start; -1 means
     * none. It is consumed once, either by the service connection or by the first
     * refreshPlaylistView that finds the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it takes the service from the binder, syncs the two
     * playlists and starts any pending auto-play; on disconnect only the bound flag is cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service through serviceRef; the checks below allow
            // audioService to still be null afterwards.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist sync, so the seek bar and labels reflect
            // the service's state even when no local playlist exists yet.
            refreshControls();

            // If the service is paused on this same playlist, the blinker is stopped so the time
            // label stays steady.
            if ((audioService != null) && isPlayingCurrentTrack()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (titleBlinker != null)
                {
                    titleBlinker.stop();
                }
            }

            // Playlist sync: a non-empty service playlist equal to ours by isSameAs replaces the
            // local field so both sides share one object; an empty or missing service playlist
            // receives ours instead; a different non-empty service playlist is left playing
            // untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // The service already plays this playlist, so use its copy
                        playlist = servicePlaylist;
                        // startIndex 0 and auto-play off accompany every hand-off of a playlist to
                        // the service in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the shared instance so the rows show the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play track takes precedence over refreshPending; both are cleared
                // here so neither runs a second time from refreshPlaylistView.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons are refreshed from the stored modes after every connect, since the service may
            // have been holding other modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder pattern as the player connection, taking the cache service from
            // serviceRef.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // After switching to the shared cache file, the activity-specific cache file name is
            // handed to mergeAndDelete, so the order of these two calls matters.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490043_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Losing the cache service also drops playerBinding.
            playerBinding = null;
        }
    };

    /**
     * Builds "Listening to ..." status text that includes the song title with artist,
     * album and year info if available, and the URI if it is to be shared.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title "Song", artist "A", album "B" and no year gives "Song (A, B)"; a stream
        // item then appends a space and its URI. With no title the URI alone is used, and with
        // neither the format argument stays empty.
        String result = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesized part lists the present fields in artist, album, year order;
                // the else-if chain makes sure the first present field carries no leading ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                result = title;

                // Only stream items get their URI appended, so files are shared by title alone
                // while streams stay reachable from the shared text.
                if (item.isStream())
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }

                    result += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                result = item.uri;
            }
        }

        // Whatever was assembled becomes the argument of the listening_to format string.
        return getString(R.string.listening_to, result);
    }

    /**
     * Performs the right action for the given request code and track index, after possibly requesting
     * permission from the user first.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        // The pending fields are stored first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex to know which track to set.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings access is checked by the
        // callers before they get this far.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, a confirm dialog explains the
            // need first; OK then issues the real request with the stored code, while Cancel or
            // dismissal abandons it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The stored request code is passed as the permission
                                        // request code, so onRequestPermissionsResult can map the
                                        // answer straight back to the sound type.
                                        ActivityCompat.requestPermissions(Audio490043.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }

                                    // default falls through to the negative branch, so any button
                                    // other than OK also drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission already granted: the assignment runs at once. A code other than the three
            // sound codes does nothing here but still clears the pending state.
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_SET_NOTIFICATION_SOUND:
                {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_SET_ALARM_SOUND:
                {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the playlist from internal storage.
     *
     * @param maxAge maximum age of the stored playlist, in milliseconds
     */
    private void startPlaylistLoad(long maxAge)
    {
        // Loading runs asynchronously in the playlist manager; the result arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        // onCreate passes 0 while track info is shown or being restored and a one-day age
        // otherwise.
        Intent loadIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.action.LOAD",
                null, this, Audio490043_PlaylistManager.class);

        loadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490043_playlist.json");
        loadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // The task and pending item are cleared at once, but the dialog work is posted to the
        // handler because this runs from fetch callbacks that may not be on the main thread.
        this.infoTask = null;
        this.pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a fresh instance through onCreateDialog.
                    Audio490043.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcast = "";

                    // With no metadata, or the shared empty instance, only the item title is shown
                    // and the stream statistics text stays empty, which onPrepareDialog turns into
                    // a hidden section.
                    if ((metadata == null) || (metadata == StreamMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");

                        // A non-empty stream description is appended below the title after a blank
                        // line, since two separators follow the title.
                        trackInfoTitle = (metadata.getDescription().length() > 0) ?
                                (item.title + separator + separator + metadata.getDescription()) : item.title;

                        // The statistics text holds one line each for online status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString((metadata.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += separator + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += separator + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        shoutcast += separator + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        shoutcast += separator + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year, so those fields are cleared and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new info dialog starts scrolled to the top; onSaveInstanceState later
                    // captures the real offset while it is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator with activeColor for SHUFFLE and inactiveColor otherwise.
     * SEQUENTIAL and any other mode also reset the drawable, while SHUFFLE keeps whatever drawable
     * is set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int iconColor;

            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    iconColor = activeColor;
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity playlist and the service playlist, stores it, updates
     * the icon and optionally shows a toast. Only the switch to SHUFFLE reorders anything; going
     * back to SEQUENTIAL just changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is shuffled only when it is not already in the local order,
                // or when there is no local playlist to compare with, so a service list that
                // already matches the freshly shuffled local one is not reordered a second time.
                if ((playlist != null) ? !audioPlaylist.isSameOrder(playlist) : true)
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // commit writes the change synchronously; getShuffleMode reads the mode back from these
        // preferences, not from the playlist.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(Audio490043.SELECTED_SHUFFLE_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null here and get no toast; the indicator button passes a
        // message.
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon with inactiveColor, ONE_TRACK the repeat-one icon with
     * activeColor, ALL_TRACKS the plain icon with activeColor; an unknown mode resets to the plain
     * icon, inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            int iconColor;

            switch (mode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Get primary color from theme
                    int primaryColorValue = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // The theme's primary-color filter set here is replaced by the activeColor
                    // filter applied after the switch.
                    repeatButton.setColorFilter(primaryColorValue);
                    iconColor = activeColor;
                    break;
                }

                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives repeat through its setRepeatMode method, and the local
     * playlist field is set separately; then come the icon, the stored preference and the optional
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(Audio490043.SELECTED_REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * One click listener serves both OK and Cancel, telling them apart by the which argument; the
     * cancel listener covers back-press and outside-touch dismissal, which produce no button
     * click.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * activity's playlist, play in every other case. Both buttons are looked up on first use and
     * cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingCurrentTrack = isPlaying && isPlayingCurrentTrack();

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        ImageButton playButton = this.playButton;

        if (playButton != null)
        {
            if (isPlayingCurrentTrack)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        ImageButton pauseButton = this.pauseButton;

        if (pauseButton != null)
        {
            if (isPlayingCurrentTrack)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from the last URI whose metadata fetch failed, so
     * a null URI is never treated as new.
     */
    private boolean isNewHtml(String newHtml)
    {
        return ((newHtml != null) && !newHtml.equals(this.lastHtml));
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. The answer returns through onActivityResult with REQUEST_WRITE_SETTINGS, which
     * continues with setSoundWithPermission once access is granted.
     */
    private void requestWriteSettingsWithPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // OK opens the settings screen and leaves the pending fields set for
                            // onActivityResult; any other button falls through to the branch that
                            // clears them.
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.JalteRen.ringthonepubgmobileofflinefree"));
                                Audio490043.this.startActivityForResult(permissionIntent, Audio490043.REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                Audio490043.this.pendingRequestCode = -1;
                                Audio490043.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio490043.this.pendingRequestCode = -1;
                        Audio490043.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Brings the playlist of the audio service in line with the given newly loaded playlist.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        // Without a bound service or a new playlist nothing happens; the caller pushes the
        // playlist itself later if needed.
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            // A service without a playlist skips the merge and simply receives the new playlist
            // below.
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service plays something other than the activity's old playlist, only a
                // reload of that very playlist is merged; for anything else the method returns and
                // the service keeps its own list.
                if (!servicePlaylist.matches(this.playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is trusted only while the new list holds the item the
                    // service reports as current there. Otherwise that item is looked up in the new
                    // list, first as an item and then by URI, and -1 remains when nothing matches.
                    // For example, if the service is on index 4 but that track sits at index 2 in
                    // the reloaded list, the lookup yields 2.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1)
                            || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index as loaded.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied from the service into the new playlist whenever the
                // service had a playlist, so the rows show the right state after the swap.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // The merged playlist replaces the service's list; startIndex 0 matches every other
            // hand-off in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // A single Toast is created on first use and then reused with new text, so rapid
            // messages replace the current one instead of queuing behind it.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Generates the set of theme colors.
     *
     * @param primaryColor color of the primary toolbar in the current theme
     */
    private void applyThemeColors(int primaryColor)
    {
        // -1 means no swatch color: the active color then comes from the toolbar theme's primary
        // color, and keeps its previous value when the theme attribute is missing. The inactive
        // color is derived from the active one through the toolbar theme, or equals it when there
        // is no such theme.
        if (primaryColor == -1)
        {
            // Load color directly from theme.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.activeColor = primaryColor;
            }
        }
        else
        {
            this.activeColor = primaryColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
        }

        // Transport buttons and time and title text take activeColor; the shuffle and repeat
        // indicators take inactiveColor until updateShuffleIcon and updateRepeatIcon tint them by
        // mode.
        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Sets the item at the given index in the current playlist, if any, as the current
     * ringtone, notification sound, etc. (as specified by the soundTypeFlag argument).
     *
     * @param index         item's index in the current playlist
     * @param soundTypeFlag one of RingtoneManager.TYPE_RINGTONE, etc.
     */
    private void setItemAsSound(int index, int soundTypeFlag)
    {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and telephony for ringtones; only then is SetRingtoneService started, and its
        // outcome comes back as a local broadcast to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range index yields null here and is reported with the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    // Live streams have no file to copy, so every sound type is refused for them.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundTypeFlag)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && (soundTypeFlag == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the playlist folder and the RingtoneManager type are passed as
                        // extras, so the service can locate the file without a reference to this
                        // activity.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_TYPE", soundTypeFlag);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundTypeFlag)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text)
    {
        // The label is looked up once and cached; onStop does not clear this cache, unlike the
        // title view and seek bar.
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local index, then resolves the item through the adapter rather than the playlist,
     * so nothing plays before the adapter exists. The service gets the playlist and a play intent
     * with the index; if no binding is active yet, the same intent is used to bind, and
     * playerConnection refreshes the controls once connected.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

        if ((currentItem != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes refreshControls look it up again and take the
            // setTrackTitle branch, so the new track's title is shown.
            this.trackTitleView = null;

            if (!this.serviceBound)
            {
                // serviceStarted marks the pending bind so onStart does not bind a second time
                // before the connection arrives.
                this.serviceStarted = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshControls();
            }
        }
    }

    private void setCurrentTime(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns name to use for analytics events for the current activity type.
     */
    private static String getAnalyticsEventName()
    {
        // With APPLICATION_TYPE "Audio" this yields "audio_event".
        return APPLICATION_TYPE.toLowerCase() + "_event";
    }

    /**
     * Returns the name of the sound type represented by the given constant
     * from RingtoneManager (TYPE_RINGTONE, etc.).
     *
     * @param soundTypeFlag one of RingtoneManager.TYPE_RINGTONE, etc.
     *
     * @return name of sound type
     */
    private String getSoundTypeName(int soundTypeFlag)
    {
        // Any value other than the three RingtoneManager types throws IllegalArgumentException, so
        // every caller must pass one of them.
        int id;

        switch (soundTypeFlag)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundTypeFlag);
            }
        }

        return getString(id);
    }

    private void setTrackTitle(String text)
    {
        // statusText mirrors the shown title and is saved in onSaveInstanceState; other code
        // compares it with the no_track string to tell a real title from the placeholder.
        this.statusText = text;

        if (trackTitleView == null)
        {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to expand the playlist in the background.
     */
    private void startPlaylistExpand()
    {
        // Expanding rebuilds the playlist from the four resource arrays of files, titles,
        // descriptions and types, then saves it to the same JSON file that loading reads. The base
        // playlist travels through the manager's static setCurrentPlaylist rather than the intent,
        // so it is set before the intent is sent.
        Intent expandIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio490043_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio490043.this);
        builder.folder = "Audio490043/playlist_923303_417767_490043";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The playlist id is the activity class name, the same id the resource-built playlist in
        // onCreate receives.
        builder.id = getClass().getName();
        Audio490043_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio490043_track_files);
        expandIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio490043_track_titles);
        expandIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio490043_track_descriptions);
        expandIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio490043_track_types);
        expandIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490043_playlist.json");
        expandIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
        // PlaylistManagerReceiver, or until onStop hides it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first call and swaps the playlist into it afterwards, restores the
     * saved scroll row, then handles any pending auto-play or refresh start.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            // This activity serves as context and as both item-click and context-menu listener for
            // the adapter.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio490043));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // A missing entry defaults to row 0, so the list starts at the top when nothing was
            // saved.
            int listIndex = prefs.getInt(MIDDLE_ITEM_PREF, 0);

            if (layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // With no service yet, pending auto-play stays set and playerConnection handles it once
        // connected.
        if ((this.playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or when it is paused on a
                // different playlist. A paused session of this same playlist is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // The auto-play track is consumed even when playback was skipped because this same
                // playlist is paused, so it never fires later.
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                boolean isSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing pending: return before refreshPending is touched.
                return;
            }

            refreshPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored; Enum.valueOf throws
     * IllegalArgumentException on a stored name that is not a constant. The playlist and service
     * fallbacks below apply only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            String preferredMode = prefs.getString(SELECTED_REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(preferredMode);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null)
        {
            String preferredMode = prefs.getString(SELECTED_SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(preferredMode);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Runs in onPause and before a manual refresh. Nothing is stored while the layout manager is
     * missing, since the scroll row is the main value kept.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            // Remember the first fully visible item so the list can be scrolled
            // to the same position the next time
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list; row 0 is stored then.
            int adapterPosition = (position != -1) ? position : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(MIDDLE_ITEM_PREF, adapterPosition);

                    if (this.playlist != null)
                    {
                        // Player state and current index are stored only when a playlist exists;
                        // the scroll row is stored either way.
                        editor.putString(PLAYER_STATE_PREF, this.playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREF, this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares the playlists with isSameAs only, so this holds while the service is paused or
     * stopped on our list, not just while it is playing.
     */
    private boolean isPlayingCurrentTrack()
    {
        return (this.audioService != null)
                && (this.playlist != null)
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) write-settings access is granted at install time, so true is returned;
     * from M on the user must grant it in system settings.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Returns true if the device has cellular service, false if it does not.
     */
    private boolean hasCellularPhone()
    {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
        // cellular service.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh menu item with a progress layout. Before the options menu exists,
     * refreshSpinning remembers the request and onCreateOptionsMenu calls back here.
     */
    private void showRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshSpinning = false;
        }
        else
        {
            // Show the progress once the menu item is available
            this.refreshSpinning = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            // Clearing the action view restores the normal refresh icon; the flag is cleared too,
            // so a later menu rebuild does not restart the spinner.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.refreshSpinning = false;
    }

    /**
     * Syncs seek bar, time labels, title and play/pause with the service. The controls are live
     * only when the service holds this activity's playlist; otherwise everything resets to zero
     * and the no_track title. The seek bar is looked up on each call because onStop clears the
     * field.
     */
    private void refreshControls()
    {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentTrack())
            {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's maximum is the service duration, so progress values and seekTo
                    // share the scale of getPosition.
                    this.seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was dropped, nothing was shown yet,
                    // or the placeholder is shown, so a title set by a broadcast is not
                    // overwritten.
                    if ((this.trackTitleView == null)
                            || (this.statusText == null)
                            || this.statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }

                    int pos = audioService.getPosition();
                    String timeText;

                    // -1 from getPosition means no position is known; the bar and label then show
                    // 0 and "0:00". Example: a position of 65000 is formatted by TimeFormatter for
                    // the label and used as the bar progress as is.
                    if (pos != -1)
                    {
                        this.seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Polling starts only while playing; progressUpdater reschedules itself every
                    // second until playback stops.
                    if (audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // The listener is installed again on each call; only user drags, not programmatic
                // setProgress calls, reach the service.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // If user made the change, tell the audio service to seek to the position
                                if (fromUser && (audioService != null))
                                {
                                    // Seeking goes to the service only while it holds this
                                    // playlist, while the label follows the drag either way.
                                    if (isPlayingCurrentTrack())
                                    {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        });

                // The buttons follow the service's actual playing state, not just the playlist
                // match.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                // Rows are rebound so they drop any per-track playing state from before.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Same static hand-off as startPlaylistExpand: the playlist is placed in the manager before
     * the SAVE intent is sent. Called from onStop and after every successful load.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.action.SAVE",
                null, this, Audio490043_PlaylistManager.class);

        saveIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME",
                "Audio490043_playlist.json");
        Audio490043_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Starts the blinker and shows the label immediately, so it is not left hidden from an earlier
     * tick. Nothing happens before the time view has been looked up.
     */
    private void resetTitleBlink()
    {
        if (this.titleBlinker != null)
        {
            if (this.currentTimeView != null)
            {
                this.titleBlinker.start();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Polls the service once a second; it stops rescheduling as soon as isPlaying is false or the
     * seek bar field is null after onStop, so the loop ends without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        // -1 is passed to the bar as is, which ProgressBar clamps to its minimum,
                        // while the label shows 0:00.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each entry carries the row position as its item id and the action as its group id, and
     * onContextItemSelected decodes both. Track info needs a non-null item, the ringtone entry
     * also needs telephony, and an invalid position adds nothing at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((this.playlist != null) && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group MENU_GROUP_PLAYLIST is the track info action.
                menu.add(MENU_GROUP_PLAYLIST, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && hasCellularPhone())
            {
                menu.add(REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled)
            {
                menu.add(REQUEST_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled)
            {
                menu.add(REQUEST_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled)
            {
                // Group 4 is the share action, matched by case 4 in onContextItemSelected.
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio490043_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return APPLICATION_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the parent activities, read from a string array resource.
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
        // Uses the shared static checker with UI_MODE.
        return parentChecker.isReachable(this, UI_MODE);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: the stored request resumes only if access is
        // now granted and both pending fields are set; without access it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
                {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // super is called for every request code, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored; otherwise the view id selects the action.
        if (v == null)
        {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play)
        {
            // Tell the audio service to play the current track.
            if (this.audioService != null)
            {
                // Play hands the activity playlist to the service and starts at the playlist's
                // current index, or 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX",
                        (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (this.audioService != null)
            {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (this.audioService != null)
            {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // Prev and next go to the service only while it holds this playlist; otherwise they
            // just move the local selection and redraw the list, without starting playback.
            if (isPlayingCurrentTrack())
            {
                Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this,
                        this.audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentTrack())
            {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (this.playlist != null)
                {
                    // MANUAL tells the playlist the advance came from the user rather than from a
                    // finished track.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with any other mode
            // treated like SHUFFLE and switched off.
            Playlist.ShuffleMode activeMode = getShuffleMode();

            if (activeMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode activeMode = getRepeatMode();

            switch (activeMode)
            {
                // Repeat Off -> Repeat One -> Repeat All Tracks
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 is not a position, so
        // such items go to the superclass.
        int selectedTrack = item.getItemId();

        if (selectedTrack == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Track info stores the item and shows the progress dialog; onPrepareDialog then
            // starts the actual fetch and replaces it with the info dialog.
            case MENU_GROUP_PLAYLIST:
            {
                // Display track info
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(selectedTrack);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }

                break;
            }

            // Each sound case checks write-settings access first; without it the settings screen
            // is requested and the flow resumes in onActivityResult, with it the storage
            // permission step follows directly.
            case REQUEST_SET_RINGTONE:
            {
                if (this.ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, selectedTrack);
                    }
                    else
                    {
                        requestWriteSettingsWithPermission(REQUEST_SET_RINGTONE, selectedTrack);
                    }
                }

                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                if (this.notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, selectedTrack);
                    }
                    else
                    {
                        requestWriteSettingsWithPermission(REQUEST_SET_NOTIFICATION_SOUND, selectedTrack);
                    }
                }

                break;
            }

            case REQUEST_SET_ALARM_SOUND:
            {
                if (this.alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_SET_ALARM_SOUND, selectedTrack);
                    }
                    else
                    {
                        requestWriteSettingsWithPermission(REQUEST_SET_ALARM_SOUND, selectedTrack);
                    }
                }

                break;
            }

            // Sharing a row builds the text from that row's item; the app name is used when the
            // built text is empty.
            case 4:
            {
                if (this.shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(selectedTrack);

                        if (selectedItem != null)
                        {
                            String statusText = buildNowPlayingText(selectedItem);

                            if (statusText.length() == 0)
                            {
                                statusText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appKey));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // Builds a PendingIntent that plays this track later, then has the cache service
            // download with that intent as the auto-play action: directly when bound, or through a
            // DOWNLOAD intent otherwise. Live streams and items that are not downloadable are
            // skipped.
            case MENU_GROUP_DOWNLOAD_TRACK:
            {
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(selectedTrack);

                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents for equal intents with the same request code are treated
                        // as one and extras alone do not tell them apart.
                        int requestId = IdGenerator.next();
                        Playlist pl = this.playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", selectedTrack);
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);

                        if (pl != null)
                        {
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_ID", pl.id);
                        }

                        // The manager's action prefix and the load PendingIntent let the audio
                        // service reload this playlist on its own if it has to start without the
                        // activity.
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio490043_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TITLE", title);
                        }

                        // The audio service gets a way to reload the playlist when it is restarted
                        Intent loadPlaylistIntent = Audio490043_PlaylistManager.createLoadIntent(this,
                                "Audio490043_playlist.json");
                        playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent playerIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (playerIntent != null)
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(track.uri, false, true, playerIntent);
                            }
                            else
                            {
                                // Service is not running, send it an intent instead
                                Intent downloadIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                // The fallback intent asks for auto-play and carries the play
                                // PendingIntent, matching the bound call above.
                                downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT",
                                        playerIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Downloads without auto-play; live streams and items that are not downloadable are
            // skipped, as with the download-and-play action.
            case MENU_GROUP_DOWNLOAD_IF_NEEDED:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(selectedTrack);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.downloadIfNeeded(audioItem.uri);
                        }
                        else
                        {
                            // Service is not running, send it an intent instead
                            Intent serviceIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if ((this.playlist != null) && (this.cacheService != null))
                {
                    AudioItem audioItem = this.playlist.getItem(selectedTrack);

                    if (audioItem != null)
                    {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Groups 14 and 15 both play the row, the same as tapping it.
            case MENU_GROUP_PLAY:
            case 15:
            {
                playTrack(selectedTrack);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_GROUP_PAUSE:
            {
                // Pause acts only when the row is the service's current track of this same
                // playlist; other rows are ignored.
                if ((this.audioService != null)
                        && (this.playlist != null)
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(selectedTrack))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(pauseIntent);
                }

                break;
            }

            case MENU_GROUP_STOP:
            {
                // Stop follows the same rule as pause.
                if ((this.audioService != null)
                        && (this.playlist != null)
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(selectedTrack))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }

            case MENU_GROUP_RESET:
            {
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean handled = false;

                    // If this playlist is the service's and the item is current, playback also
                    // seeks to 0. Otherwise only the stored progress is reset, which needs the
                    // cache service.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(selectedTrack))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null)
                        {
                            // Progress is keyed by the playlist's URL for that index, and the same
                            // key is reset in the cache service's record.
                            this.cacheService.setProgress2(this.playlist.getUrl(selectedTrack), 0);
                        }

                        handled = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setProgress2(this.playlist.getUrl(selectedTrack), 0);
                        handled = true;
                    }

                    // The list is redrawn only when a reset actually happened.
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deleting goes to the bound cache service, or through a DELETE intent when it is not
            // bound.
            case MENU_GROUP_DELETE:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(selectedTrack);

                    if (audioItem != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true, even when its guards skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate runs first because the views looked up below exist only after the layout
        // has been set.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio490043_activity_title);

        // The controls bar is inflated from a stub; setInflatedId(-1), which is View.NO_ID, leaves
        // the inflated root with the id from its own layout, and a null result hides the stub.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View controls = musicControlsStub.inflate();

            if (controls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Media control button listeners
        if (this.playButton == null)
        {
            // Buttons are looked up once and wired to this activity's onClick, which dispatches by
            // view id.
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Set this for better performance if changes in content do not change the layout size
        // of the recycler view.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The app id is read once; later recreations keep it only if the field was already set.
        if (this.appKey == -1)
        {
            this.appKey = AppInfo.getAppId(this);
        }

        boolean restoringTrackInfo;

        // Restores the state written by onSaveInstanceState, using the same keys.
        // restoringTrackInfo is also true when a fetch was still pending, so the playlist load
        // below uses a zero max age.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // A saved title is shown at once, before the service reconnects.
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent launchingIntent = getIntent();

        // Auto-play is read only on a fresh start, so a recreated activity does not start the
        // track again.
        if ((launchingIntent != null) && (savedInstanceState == null))
        {
            this.autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;

        // If the manager is idle, expandable playlists are loaded from the saved JSON, and a
        // failed load triggers expansion through PLAYLIST_NOT_LOADED; fixed playlists are built
        // directly from the resource arrays and shown immediately.
        if (!Audio490043_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio490043_track_types,
                    R.array.Audio490043_track_files);

            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Max age is 0 while track info is shown or restored and 86400000 ms otherwise,
                // the one-day value onRestart writes as 24*60*60*1000.
                startPlaylistLoad((!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // Create resource-based playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Folder and id match those used by startPlaylistExpand, so both paths produce
                // comparable playlists.
                builder.folder = "Audio490043/playlist_923303_417767_490043";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio490043_track_files,
                        R.array.Audio490043_track_titles,
                        R.array.Audio490043_track_descriptions,
                        R.array.Audio490043_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is busy, so the playlist arrives through its broadcast. On a fresh start
            // the expandable flag is computed here; otherwise the restored value stands.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio490043_track_types,
                        R.array.Audio490043_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already running shows the spinner, or queues it until the menu exists.
            if (Audio490043_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the colors from the theme; onToolbarSwatchReady calls it
        // again once a swatch color is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The info view is kept in trackInfoView so onPrepareDialog can fill it each time
                // the dialog is shown, and onSaveInstanceState can read its scroll offset.
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.
                        inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(this.trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                Audio490043.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio490043.this.showingTrackInfo = false;
                            }
                        }).create();
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a fetch runs stops the task and removes the dialog so
                        // the next request builds a fresh one; without a task, cancel only
                        // dismisses it.
                        if (Audio490043.this.infoTask != null)
                        {
                            Audio490043.this.infoTask.cancel(true);
                            Audio490043.this.infoTask = null;
                            Audio490043.this.pendingItem = null;
                            Audio490043.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return dialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Called once when the options menu is first built. Share is forced into the action bar when
     * enabled and removed otherwise; refresh is kept only for expandable playlists, and its item
     * is stored so the spinner can be attached later.
     */
    @Override
    // This is called when the options menu is first shown.
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareButtonEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is shown now.
            if (this.refreshSpinning)
            {
                showRefreshProgress();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            // Clearing the field keeps showRefreshProgress from touching a removed item.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same container as onCreate.
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu selections; handled stays false for shuffle items and unknown ids,
     * which are then passed to the superclass.
     */
    @Override
    // Respond to menu selections
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;

        switch (id)
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            // The scroll position is saved before expanding so refreshPlaylistView can restore it
            // once the new list arrives.
            case R.id.refresh:
            {
                savePlaybackState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The repeat items need a local playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            // Share text prefers the service's current title, plus the URI for a stream; without a
            // service track it uses the local playlist's current item, and as a last resort the
            // app name.
            case R.id.share:
            {
                String nowPlayingText = "";

                if ((this.audioService != null) && this.audioService.hasTrack())
                {
                    String trackTitle = this.audioService.getTrackTitle();

                    // The no_track placeholder is not shared as a title.
                    if ((trackTitle != null)
                            && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isStream())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appKey));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so after setting the mode the selection is
            // also passed to the superclass.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }

                handled = true;
                break;
            }
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause, since the activity may be destroyed afterwards without further
        // callbacks.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled when the dialog is not meant to be showing or its view was not
                // created.
                if (!this.showingTrackInfo || (this.trackInfoView == null))
                {
                    return;
                }

                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null)
                {
                    // An empty title is replaced with the track_has_no_title text.
                    String title = getString(R.string.track_has_no_title);

                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                    {
                        title = this.trackInfoTitle;
                    }

                    titleTextView.setText(title);
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                        // The saved offset is applied through post so it runs after the text has
                        // been laid out; before layout the scroll view has no height to scroll
                        // within.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio490043.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                return;
            }

            // The progress dialog starts its fetch each time it is shown. Without a pending item,
            // removal is posted so it runs after showDialog has finished.
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final AudioItem audioItem = this.pendingItem;

                if (audioItem == null)
                {
                    if (this.handler != null)
                    {
                        this.handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                Audio490043.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }

                    return;
                }

                // Live streams fetch stream metadata unless this URI already failed, in which case
                // the info opens at once with empty metadata.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewHtml(audioItem.uri))
                    {
                        this.pendingItem = audioItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.TrackListener()
                        {
                            @Override
                            public void onMetadata(StreamMetadata metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Recording the failing URI makes the next request for it skip the
                                // fetch and use empty metadata.
                                lastHtml = url;
                            }
                        });
                        // Storing the task lets the progress dialog's cancel and onDestroy stop
                        // it.
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[] { audioItem.uri });
                        return;
                    }

                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                this.pendingItem = audioItem;
                TrackInfoCallback callback = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        Audio490043.this.infoTask = null;
                        Audio490043.this.pendingItem = null;
                        Audio490043.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                        // A null result falls back to the listed item, and so does an empty tag
                        // title. The description always comes from the listed item.
                        trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : audioItem.title;
                        // A non-null info supplies artist, album and year even when they are
                        // empty, which hides those rows; only a null info falls back to the listed
                        // item's values.
                        trackInfoArtist = (info != null) ? info.artist : audioItem.artist;
                        trackInfoAlbum = (info != null) ? info.album : audioItem.album;
                        trackInfoYear = (info != null) ? info.year : audioItem.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Asset items are opened from the app assets under the playlist folder: folder "F"
                // and uri "a.mp3" open "F/a.mp3". Without a playlist the fixed folder used to
                // build it is assumed.
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.infoTask = assetTask;

                    try
                    {
                        String assetName = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Audio490043/playlist_923303_417767_490043";

                        if ((folder != null) && !"".equals(folder))
                        {
                            assetName = folder + "/" + assetName;
                        }

                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                    }
                    catch (IOException exc)
                    {
                        // If the asset cannot be opened, the dialog still appears, with the item's
                        // own title and description through showTrackInfo.
                        exc.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;

                        if (this.handler != null)
                        {
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            });
                        }
                    }

                    return;
                }

                // Any other item is fetched from its URI by HtmlInfoTask, which reports to the
                // same callback.
                HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                this.infoTask = htmlTask;
                htmlTask.execute(new String[] { audioItem.uri });
                return;
            }
        }
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat items always reflect the
     * stored modes.
     */
    @Override
    // This is called each time the options menu is to be displayed.
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int selectedId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedModeItem = shuffleSubMenu.findItem(selectedId);

                if (selectedModeItem != null)
                {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();

            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedId;

                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }

                    // default shares the OFF branch, so an unknown mode checks the off item.
                    default:
                    case OFF:
                    {
                        selectedId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem selectedModeItem = repeatSubMenu.findItem(selectedId);

                if (selectedModeItem != null)
                {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result array is empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_SET_ALARM_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            // Other codes go to the superclass.
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Pending state is cleared after every result, granted or not, so a later answer cannot
        // act on a stale track.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists re-sync on restart: EXPANDED status starts a new expansion,
        // SAVED a load with a one-day max age, and other statuses leave the current playlist in
        // place.
        if (this.playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio490043_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 60 * 60 * 1000);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Keys here must match those read in onCreate. The info dialog scroll offset is read from
        // the live view only while the dialog is shown; otherwise no offset is written and
        // onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingItem != null)
        {
            // The pending item is saved only while a fetch is in progress; onCreate treats its
            // presence as restoring track info.
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        // super.onStart runs before binding and registering receivers.
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; onStop resets both flags so the next
        // start binds again.
        if (!this.serviceBound && !this.serviceStarted)
        {
            this.serviceStarted = true;

            Intent startIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field so it is registered again on the next start.
        if (this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio490043.SetRingtoneReceiver();

            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Sync UI with player's current state
        refreshControls();
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the sync task, unbinds and resets both flags, unregisters all receivers, and drops the
        // cached views that refreshControls and setTrackTitle look up again.
        super.onStop();

        if (this.playlistExpandable && !Audio490043_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save playlist to detect changes when app begins again
            savePlaylist();
        }

        if (this.syncTask != null)
        {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.serviceBound)
        {
            // Unbinding does not stop the audio service, so playback started with startService
            // continues after the activity stops.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Both views are looked up again the next time they are needed, and progressUpdater stops
        // once the seek bar field is null.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int vibrant)
    {
        // palette -1 means no toolbar color, so the controls bar keeps its background; vibrant is
        // passed on, and -1 there makes applyThemeColors fall back to the theme.
        if (palette != -1)
        {
            this.toolbarColor = palette;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(vibrant);
    }

    /**
     * Overrides the base behaviour without calling super.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Ignore; do nothing
    }

    @Override
    protected void setContentView()
    {
        // Sets the audio layout; the views looked up in onCreate come from it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
     * keep the stored modes, merge into the service and redraw; LOADED also saves the playlist and
     * refreshes controls, EXPANDED hides the spinner. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the old local one, so the new playlist is pushed to the
                // service below even if mergePlaylist returned early.
                boolean forceMergeAndPlay = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode activeRepeatMode = getRepeatMode();
                Playlist.ShuffleMode activeShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio490043_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The stored modes override any modes saved in the loaded file.
                    playlist.repeatMode = activeRepeatMode;
                    playlist.shuffleMode = activeShuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (forceMergeAndPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    // Like the service connection, a paused session on this same playlist stops
                    // the blinker.
                    if ((audioService != null) && isPlayingCurrentTrack()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.stop();
                        }
                    }
                }
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // A missing or too old saved playlist is rebuilt from the resource arrays instead.
                startPlaylistExpand();
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean forceMergeAndPlay = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode activeRepeatMode = getRepeatMode();
                Playlist.ShuffleMode activeShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio490043_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = activeRepeatMode;
                    playlist.shuffleMode = activeShuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (forceMergeAndPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490043.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusString = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // Enum.valueOf throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            // Only an expansion error affects the UI here, by stopping the spinner
                            // that startPlaylistExpand showed.
                            hideRefreshProgress();
                            break;
                        }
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
     * Ignores every broadcast unless the service holds this activity's playlist. STATE_CHANGED
     * maps each playback state onto buttons, blinker and time, then redraws the rows;
     * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentTrack())
            {
                if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATE");
                    intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        // Preparing shows the new title and the pause button and resets bar and
                        // time to zero before playback starts.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);
                            resetTitleBlink();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        }

                        case Stopped:
                        {
                            // The seek bar is looked up again because onStop may have cleared the
                            // field.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            resetTitleBlink();

                            // A real title is cleared on stop, while the no_track placeholder is
                            // left as it is.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        }

                        case Playing:
                        {
                            // Playing refreshes all controls, which also restarts progress
                            // polling.
                            refreshControls();
                            updatePlayPauseButtons(true);
                            resetTitleBlink();
                            break;
                        }

                        // Paused keeps the current position and stops the blinker.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (titleBlinker != null)
                            {
                                titleBlinker.stop();
                            }

                            break;
                        }
                    }

                    // Rows are rebound after any state change so each reflects the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 and is applied to the bar and label
                        // directly.
                        int position = intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track; text that arrives while the service is stopped
                    // and a real title is shown becomes empty instead.
                    if ((text == null) || (text.length() == 0))
                    {
                        text = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }

                    setTrackTitle(text);
                }
                else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE");

                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of cache records with the files on disk for every playlist item,
     * and of item cache states with the service's playback. It returns whether any record changed
     * so onPostExecute redraws the list, and it checks isCancelled on each item since onStop
     * cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio490043 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] ignored)
        {
            boolean anyUpdated = false;

            // Nothing is reconciled without both a playlist and a cache service.
            if ((this.activity.playlist != null) && (this.activity.cacheService != null))
            {
                // The cache settings are read once per run, so a change during the loop applies
                // only to the next run.
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean downloadEnabled = CachePrefs.isAutoDownload();

                if (this.activity.audioService != null)
                {
                    boolean playingSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, comparing with AudioItem.empty()
                    // means no item counts as current.
                    AudioItem currentItem = playingSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for (int i = 0; (i < count) && !this.isCancelled(); i++)
                    {
                        final AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);

                            if (this.activity.cacheService.isDownloaded(uri))
                            {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);

                                // A record marked cached loses the flag when caching is off, its
                                // path is empty, or the file no longer exists.
                                if (cacheItem.cached)
                                {
                                    boolean exists = cachingEnabled
                                            && (this.activity.cacheService != null)
                                            && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)
                                            && new File(this.activity.cacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (!exists)
                                    {
                                        this.activity.cacheService.setCached(uri, false);
                                        anyUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = cachingEnabled
                                            && (this.activity.cacheService != null)
                                            && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)
                                            && new File(this.activity.cacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (exists)
                                    {
                                        this.activity.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyUpdated = true;
                                }

                                CacheItem.CacheState s = cacheItem.state;

                                // Start any queued downloads now
                                if (downloadEnabled && (s == CacheItem.CacheState.QUEUED))
                                {
                                    // Queued downloads start only when auto-download is on, and
                                    // never for live streams or items that are not downloadable.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        this.activity.cacheService.downloadIfNeeded(item.uri);
                                    }
                                }
                                else if ((s == CacheItem.CacheState.PLAYING) || (s == CacheItem.CacheState.STREAMING))
                                {
                                    // PLAYING or STREAMING records are set to STOPPED unless they
                                    // belong to the service's current item of this same playlist.
                                    if (!playingSamePlaylist || !isCurrent)
                                    {
                                        // Mark items as stopped that are no longer playing
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyUpdated = true;
                                    }
                                }
                            }

                            // If item is playing or paused, set state to match regardless of its previous state.
                            if (playingSamePlaylist && isCurrent)
                            {
                                // The current item is marked STREAMING or PLAYING while playing,
                                // or PAUSED when paused; a stopped service leaves its record
                                // unchanged.
                                if (this.activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState s = this.activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    this.activity.cacheService.setStatus(uri, s);
                                    anyUpdated = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the state of downloaded files is updated.
                    int count = this.activity.playlist.size();

                    // Same file checks as the branch above, without any playback states.
                    for (int i = 0; (i < count) && !this.isCancelled(); i++)
                    {
                        final AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null)
                        {
                            final String uri = item.uri;

                            if (this.activity.cacheService.isDownloaded(uri))
                            {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    boolean exists = cachingEnabled
                                            && (this.activity.cacheService != null)
                                            && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)
                                            && new File(this.activity.cacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (!exists)
                                    {
                                        this.activity.cacheService.setCached(uri, false);
                                        anyUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = cachingEnabled
                                            && (this.activity.cacheService != null)
                                            && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)
                                            && new File(this.activity.cacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (exists)
                                    {
                                        this.activity.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService cs = this.activity.cacheService;
            }

            // The flag is boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(anyUpdated);
        }

        @Override
        protected final void onPostExecute(Object results)
        {
            // The result is unboxed from the Boolean returned by doInBackground.
            Boolean anyFileDataUpdated = (Boolean)results;

            // The list is redrawn only for a run that was not cancelled, changed at least one
            // record, and still has a list to redraw.
            if (!this.isCancelled() && anyFileDataUpdated && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
