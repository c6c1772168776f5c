/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView and
 * hands playback to a bound AudioService, whose state it mirrors in a seek bar, time labels and
 * play/pause buttons. Loading, expanding and saving the playlist run in a separate playlist
 * manager service that reports back by local broadcast, and PlaylistManagerReceiver then swaps the
 * new playlist into both the list and the player service. Row context menus set a track as
 * ringtone, notification or alarm sound after storage and system-settings permission checks, share
 * it, manage cached downloads, or show track info gathered by background tasks. Shuffle and repeat
 * modes live in shared preferences and are pushed to both the local and the service playlist.
 * onStart binds the player and registers the receivers; onStop unbinds, unregisters and saves an
 * expandable playlist.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * Serves as the click listener for the control buttons and as the row-click and context-menu
 * listener for PlaylistAdapter, so every user action on this screen enters through this class.
 */
public class Audio490054
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean enabled = true;
  /**
   * Shared by every instance of the screen; isParentReachable passes it this activity and the
   * string "material".
   */
  private static AndromoActivity.ReachabilityChecker parentReachability = new AndromoActivity.ReachabilityChecker();
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
   * dialog shows, onPrepareDialog scrolls back to it, and each new set of info resets it to 0.
   */
  int trackInfoScrollY;
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when no view exists. refreshPlayerUi only
   * replaces it from the service when it is null or equals the no-track string, and it is saved as
   * StatusText.
   */
  private String trackTitle;
  /**
   * Set from the binder in playerConnection and cleared in onDestroy; nearly every player action
   * here is skipped while it is null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Set by cacheConnection. When it is null, download and delete requests are sent as intents to
   * AudioCacheService instead of being made as direct calls.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Text shown by the track info dialog (id 2). showTrackInfo or the TrackInfoCallback fills these
   * fields, onPrepareDialog reads them and onSaveInstanceState keeps them; a null or empty field
   * hides its heading, divider and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched behind the progress dialog (id 3). It is saved as a
   * Parcelable, so a recreated activity counts as restoring track info and the fetch starts again
   * when the dialog is prepared.
   */
  AudioItem pendingTrackInfo;
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose metadata fetch reported an error; onPrepareDialog skips the
   * fetch for that same URI and shows empty metadata. It is volatile so a write from another
   * thread is seen.
   */
  volatile String lastBad7Html;
  /**
   * True when the resource arrays describe a playlist the manager service must expand. It switches
   * onCreate, onRestart and onStop between the manager path and building the playlist in place.
   */
  private boolean playlistExpandable;
  /**
   * Asks the next refreshPlaylistView or service connection to start track 0; each of them clears
   * it once acted on.
   */
  private boolean refreshPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshing runs before the refresh menu item exists; onCreateOptionsMenu then
   * shows the spinner once it finds the item.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; onCreate sets it for an expandable playlist.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * The playlist this screen lists. onServiceConnected may replace it with the service's own
   * object when the two are equal by isSameAs, after which both sides share one list.
   */
  private Playlist playlist;
  private AudioCacheApi playlistLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resolved once in onCreate through AppInfo.getAppId and used to put the app name into fallback
   * share text.
   */
  int brandId = -1;
  /**
   * Request code and track index waiting on a permission prompt, -1 meaning none. The prompt paths
   * reset both to -1 when they end, whether the permission was granted or refused.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and then reused, so repeated messages go through a single
   * Toast.
   */
  private Toast toast = null;
  /**
   * Tints for controls in the active and inactive state; applyToolbarTint overwrites both from the
   * theme or the toolbar swatch.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private boolean serviceBound = false;
  /**
   * Stops onStart and playTrackAt from binding a second time before onServiceConnected sets
   * serviceBound; onStop clears both flags after unbinding.
   */
  private boolean serviceStartRequested = false;
  /**
   * Gate which context menu entries are added and which selected entries are acted on; all start
   * true.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed, on the main thread, so runnables posted from fetch
   * callbacks do their dialog work there.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. The first of
   * onServiceConnected or refreshPlaylistView that has both a playlist and a service consumes it.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service object; the cast requires the bound service
      // to be an AudioService.
      audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
      serviceBound = true;
      refreshPlayerUi();
      // A service already paused on this playlist makes the current-time label blink, the same cue
      // a Paused broadcast gives.
      if ((audioService != null) && (isPlayingOurPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinker != null) {
          blinker.start();
        }
      }
      // Reconciles the two playlists. If the service holds a non-empty list equal by isSameAs,
      // this screen adopts the service's object and the adapter is pointed at it; if the service
      // holds none or an empty one, it is handed ours. A different non-empty service list is left
      // alone.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A pending auto-play track wins over refreshPending, and either one is consumed here.
        // Unlike refreshPlaylistView, this path plays without checking whether the service is
        // stopped or paused.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // The icons follow the stored preferences rather than the modes the service reports.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
      cacheBound = true;
      // Points the cache service at the shared cache file, then passes it this screen's own cache
      // file name to merge and delete.
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio490054_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The loader depends on the cache service, so it is dropped together with the connection.
      playlistLoader = null;
    }
  };
  /**
   * Each tick flips the current-time label between shown and hidden. blinkVisible starts false, so
   * the first tick hides the label and the next shows it; stopBlinking stops the ticks and leaves
   * the label visible.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE); else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = (!blinkVisible);
      }
    }
  });
  /**
   * Polls the service position once a second. A position of -1 means none and shows 0:00. The
   * runnable reposts itself through the seek bar only while isPlaying holds, so a pause or stop
   * ends the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds share text from a title plus a bracketed list of its non-empty artist, album and year,
   * joined with ", ". For title "Song", no artist, album "Best" and year "Y" it gives "Song (Best,
   * Y)"; with only artist "A" it gives "Song (A)". A stream item gets a space and its uri
   * appended. Without a title the uri alone is used, and the result is always wrapped in the
   * listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String text = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String extraInfo = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasExtraInfo = (extraInfo != null) && (extraInfo.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasExtraInfo))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) details = details + ", " + album;
            if (hasExtraInfo) details = details + ", " + extraInfo;
          }
          else if (!hasAlbum) {
            if (hasExtraInfo) details = details + extraInfo;
          }
          else {
            details = details + album;
            if (hasExtraInfo) details = details + ", " + extraInfo;
          }
          title = details + ")";
        }
        if (audioItem.isStream()) {
          text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
        } else {
          text = title;
        }
      } else {
        String url = audioItem.uri;
        if ((url != null) && (url.length() > 0)) text = audioItem.uri;
      }
    }
    return getString(R.string.listening_to, new Object[] { text });
  }

  /**
   * Runs a set-as-sound request once WRITE_EXTERNAL_STORAGE is held. Request codes 1, 2 and 3 map
   * to sound types 1, 2 and 4, the values getSoundTypeLabel names ringtone, notification and
   * alarm. Without the permission it shows a rationale dialog or asks at once, passing the request
   * code along so onRequestPermissionsResult can finish the job with pendingTrackIndex.
   */
  private void setAsSoundWithPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is missing.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            // -1 is DialogInterface.BUTTON_POSITIVE; the negative button takes the default branch
            // and drops the pending request.
            case -1:
              ActivityCompat.requestPermissions(Audio490054.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
        );
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode) {
    case 1:
      setAsSound(trackIndex, 1);
      break;
    case 2:
      setAsSound(trackIndex, 2);
      break;
    case 3:
      setAsSound(trackIndex, 4);
      break;
    default:
      break;
    }
    // Cleared even for an unknown code, so a stale request cannot run later.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
   * through. onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000. The outcome
   * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.action.LOAD", null, this, Audio490054_PlaylistManager.class);
    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", "Audio490054_playlist.json");
    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Called from fetch callbacks, so the dialog work is posted to handler. It closes the progress
   * dialog (id 3), fills the track info fields and opens the info dialog (id 2). Metadata that is
   * present and not the empty marker adds the description under the title, plus lines for online
   * status, current and unique listeners, peak, maximum and bitrate.
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
    trackInfoTask = null;
    pendingTrackInfo = null;
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String shoutcastText;
          // Compares with the StreamMetadata.empty() instance by reference; onPrepareDialog passes
          // that instance when it makes no fetch.
          if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            if (metadata.getDescription().length() > 0) trackInfoTitle = (audioItem.title + separator + separator + metadata.getDescription()); else
              trackInfoTitle = audioItem.title;
            shoutcastText = new StringBuilder()
              .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
              .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) })).append(separator)
              .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) })).append(separator)
              .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) })).append(separator)
              .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) })).toString();
          } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
          }
          trackInfoShoutcast = shoutcastText;
          // Artist, album and year are not filled from stream metadata, so they are blanked and
          // onPrepareDialog hides their rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastHtml(audioItem.uri);
        }
      });
  }

  /**
   * SHUFFLE tints the button with activeColor and the other modes use inactiveColor. Nothing
   * happens when the layout has no shuffle button.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    int color;
    if (button != null) switch (shuffleMode) {
    default:
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      break;
    case SEQUENTIAL:
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      color = inactiveColor;
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      break;
    case SHUFFLE:
      color = activeColor;
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling when
   * it is turned on. The mode is stored under PLAYLIST_MODE, which getShuffleMode and the next
   * click read back, and a non-empty message is shown as a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    Playlist servicePlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    if (audioService != null) servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // Skipped when the service list already has the local list's order, so a shared or matching
      // list is not shuffled a second time.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.isSameOrder(playlist)))) servicePlaylist.shuffle();
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a click that follows reads the new value in
        // getShuffleMode.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) showToast(message);
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with activeColor,
   * while OFF and any other mode use inactiveColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    int color;
    if (view != null) switch (repeatMode) {
    default:
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      break;
    case OFF:
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = inactiveColor;
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      break;
    case ONE_TRACK:
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      color = activeColor;
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      break;
    case ALL_TRACKS:
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
      color = activeColor;
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and to the local playlist, then stores it under REPEAT_MODE,
   * which getRepeatMode reads for the icon cycle in onClick and for onPrepareOptionsMenu.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) showToast(message);
  }

  /**
   * The positive and negative buttons share one listener that tells them apart by its which
   * argument; dismissing the dialog without a button goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows exactly one of play and pause. Pause appears only when playing is true and the service
   * plays this screen's playlist, so playback of another playlist still shows play.
   */
  private void updatePlayControls(boolean playing)
  {
    boolean showPause = false;
    if ((playing) && (isPlayingOurPlaylist())) showPause = true;
    if (playButton == null) playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
      if (showPause) playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    if (pauseButton == null) pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null)
      if (showPause) pauseButton.setVisibility(View.VISIBLE); else
        pauseButton.setVisibility(View.GONE);
  }

  /**
   * True for a non-null url that is not equal to lastBad7Html; when lastBad7Html is null, any
   * non-null url differs.
   */
  private boolean differsFromLastHtml(String url)
  {
    boolean differs = false;
    if ((url != null) && (!url.equals(lastBad7Html))) differs = true;
    return differs;
  }

  /**
   * False when the cache service is unbound or the path is null or empty; otherwise it checks
   * whether a file exists at the path the service resolves.
   */
  private boolean cachedFileExists(String path) {
    return (audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(audioCacheService.getFilePath(path)).exists());
  }

  /**
   * Used when Settings.System.canWrite is false. After a rationale dialog, OK opens the system
   * write-settings screen for this package with request code 50, and onActivityResult resumes the
   * stored request if the permission has been granted. The package in the URI must be this app's
   * own.
   */
  private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.JalteRen.ringthonepubgmobileofflinefree"));
          Audio490054.this.startActivityForResult(intent, 50);
          return;
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    );
  }

  // Keeps the service's playlist in step with a newly loaded one, carrying over the current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service list no longer matches the local one but isSameAs the new one, the
        // service's current track is carried over. Its index is kept if the new list holds the
        // same item there; otherwise the item is looked up by identity, then by uri. Example: the
        // service is at index 3, the new list holds that item at 5, so the new current index
        // becomes 5; a miss gives -1, which fails isValidIndex and changes nothing.
        if (!servicePlaylist.matches(playlist)) {
          // A service playing some other playlist is left untouched.
          if (!servicePlaylist.isSameAs(newPlaylist)) return;
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
        }
        // The new list takes the service's playback state before it replaces the service's list.
        newPlaylist.playbackState = audioService.getState();
      }
      // Also reached when the service had no playlist at all, so a first load is handed to the
      // service here.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      // 0 is Toast.LENGTH_SHORT; the text is set just below on each call.
      if (toast == null) toast = Toast.makeText(this, "", 0);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (totalTimeView != null) totalTimeView.setText(text);
  }

  /**
   * A color of -1 means no swatch color, so activeColor comes from the toolbar theme's primary
   * color when that theme attribute resolves. inactiveColor starts equal to activeColor and is
   * replaced by the theme's inactive variant of it. Play, pause, previous, next, title and times
   * get activeColor; shuffle and repeat start with inactiveColor until their update methods run.
   */
  private void applyToolbarTint(int color)
  {
    int themeResId;
    if (color == -1) {
      themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
    } else {
      activeColor = color;
    }
    inactiveColor = activeColor;
    themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResId), this.activeColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) textView.setTextColor(activeColor);
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) textView.setTextColor(activeColor);
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null) totalView.setTextColor(activeColor);
  }

  /**
   * Hands one track to SetRingtoneService along with the playlist folder and the sound type. It
   * refuses with a toast when external storage is not mounted, there is no playlist or item, the
   * item is a live stream, or a ringtone (type 1) is requested on a device without telephony;
   * notification and alarm sounds skip that telephony check.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            // 1 is Toast.LENGTH_LONG, used for every refusal in this method.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeLabel(soundType) }), 1).show();
            return;
          }
          if ((hasTelephony()) || (soundType != 1)) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_TYPE", soundType);
            // SetRingtoneReceiver is registered in onStart for this service's RINGTONE_SET and
            // ERROR broadcasts.
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeLabel(soundType) }), 1).show();
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored; any other tap plays that row.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Selects index in the local playlist. Only when the adapter has an item there and the service
   * is known does it hand the playlist to the service and send the play action with TRACK_INDEX
   * through startService, so the service keeps running after unbinding. Clearing trackTitleView
   * makes setTrackTitle look the view up again. If not yet bound it binds with the same intent,
   * flag 1 being BIND_AUTO_CREATE.
   */
  private void playTrackAt(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    AudioItem audioItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) audioItem = (AudioItem)adapter.getItem(index);
    if ((audioItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(intent, playerConnection, 1);
      } else { refreshPlayerUi(); }
    }
  }

  private static String getEventName() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps sound types 1, 2 and 4 to their label strings. Any other value throws
   * IllegalArgumentException, so callers may pass only these three.
   */
  private String getSoundTypeLabel(int soundType) {
    int labelId;
    switch (soundType) {
    case 1:
      labelId = R.string.ringtone;
      break;
    case 2:
      labelId = R.string.notification_sound;
      break;
    case 4:
      labelId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(labelId);
  }

  private void setTrackTitle(String text) {
    // Stored before the view lookup, so onSaveInstanceState keeps the text even when the view is
    // missing.
    trackTitle = text;
    if (trackTitleView == null) trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (trackTitleView != null) trackTitleView.setText(text);
  }

  /**
   * Rebuilds the playlist from the resource arrays in the manager service. A builder with the
   * current modes and this class name as id is published through setCurrentPlaylist, and the
   * intent names the four arrays and asks for a save after expanding. The result returns as
   * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner runs until one arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490054_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio490054/playlist_923303_417767_490054";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio490054_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490054_track_files);
    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490054_track_titles);
    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490054_track_descriptions);
    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490054_track_types);
    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", "Audio490054_playlist.json");
    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshing();
  }

  /**
   * Creates the adapter on first use, otherwise points it at the current playlist, then scrolls to
   * the first fully visible row that savePlaybackState stored.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490054));
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }
    // Auto-play needs both the playlist and the service; without them the request stays pending
    // for onServiceConnected.
    if ((playlist == null) || (audioService == null)) return;
    // Auto-play fires only if the service is stopped, or paused on a different playlist. A service
    // paused on this same playlist is not restarted. Either way the request is consumed.
    if (autoPlayTrack >= 0) {
      boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) playTrackAt(autoPlayTrack);
      autoPlayTrack = -1;
      refreshPending = false;
    } else if (refreshPending) {
      boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) playTrackAt(0);
      refreshPending = false;
    }
  }

  private SharedPreferences getPrefs() {
    // One preference file shared by all instances for shuffle and repeat modes, unlike
    // getPreferences, which is per activity and holds the list position and playback state.
    return getSharedPreferences("com.JalteRen.ringthonepubgmobileofflinefree.AudioActivity", 0);
  }

  /**
   * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException for a name
   * that is not a RepeatMode constant, so only enum names may be stored under this key.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (repeatMode == null) {
      if (playlist != null) repeatMode = playlist.repeatMode; else if (audioService != null) repeatMode = audioService.getRepeatMode(); else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Reads PLAYLIST_MODE with SEQUENTIAL as the default; as with repeat mode, the stored string
   * must be a ShuffleMode constant name or valueOf throws.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null) {
      if (playlist != null) shuffleMode = playlist.shuffleMode; else if (audioService != null) shuffleMode = audioService.getShuffleMode(); else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Records the first completely visible row, or 0 when none is and the lookup returns -1, plus
   * the playback state name and current index when a playlist exists. It runs in onPause and
   * before a refresh, and refreshPlaylistView reads listIndex back.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) firstVisible = 0;
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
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
   * True only when the service's playlist isSameAs ours. Play/pause display, seeking, prev/next
   * routing and every broadcast in AudioServiceReceiver depend on this check.
   */
  private boolean isPlayingOurPlaylist() {
    boolean ours = false;
    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())))
      ours = true;
    return ours;
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no runtime write-settings permission, so the answer is true.
    if (Build.VERSION.SDK_INT >= 23) return Settings.System.canWrite(this);
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // Counts a device as having telephony when the service is missing or its phone type is not 0,
    // which is PHONE_TYPE_NONE.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * Puts a progress view into the refresh menu item. If the menu is not built yet,
   * progressWhenReady defers the spinner to onCreateOptionsMenu.
   */
  private void showRefreshing() {
    boolean startWhenReady = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startWhenReady = false;
    }
    progressWhenReady = startWhenReady;
  }

  private void hideRefreshing() {
    // Also clears the deferred flag, so a later menu build does not bring the spinner back.
    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    progressWhenReady = false;
  }

  private void refreshPlayerUi() {
    // Looked up again on each call because onStop drops the seek bar reference.
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar == null) return;
    // With no service, or with the service playing another playlist, every control resets to 0:00
    // and the no-track title, blinking stops and the rows are redrawn.
    if ((audioService == null) || (!isPlayingOurPlaylist())) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayControls(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
      return;
    }
    seekBar.setEnabled(true);
    // Max and progress come from duration and position, where -1 means unknown and shows 0:00. The
    // title is taken from the service only when none is set yet, and progressUpdater starts while
    // playing.
    if (audioService.hasTrack()) {
      seekBar.setMax(audioService.getDuration());
      if ((trackTitleView == null) || (trackTitle == null) || (trackTitle.equals(getString(R.string.no_track)))) setTrackTitle(audioService.getTrackTitle());
      int position = audioService.getPosition();
      String timeText;
      if (position != -1) {
        seekBar.setProgress(position);
        timeText = TimeFormatter.format(position);
      } else {
        seekBar.setProgress(0);
        timeText = "0:00";
      }
      setCurrentTimeText(timeText);
      int duration = audioService.getDuration();
      setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
      if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
    } else {
      seekBar.setProgress(0);
    }
    // The listener is attached again on every call; only drags made by the user are acted on.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if ((fromUser) && (audioService != null)) {
          // Seeks only while our playlist plays, but the time label follows the drag either way.
          if (isPlayingOurPlaylist()) audioService.seekTo(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        }
      }

      @Override
      public final void onStartTrackingTouch(SeekBar bar)
      {
      }

      @Override
      public final void onStopTrackingTouch(SeekBar bar)
      {
      }
    });
    updatePlayControls(audioService.isPlaying());
  }

  private void savePlaylist() {
    // The intent carries only the file name; the playlist itself reaches the manager through the
    // static setCurrentPlaylist call before the service starts.
    Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.action.SAVE", null, this, Audio490054_PlaylistManager.class);
    intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.FILENAME", "Audio490054_playlist.json");
    Audio490054_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void stopBlinking() {
    // Leaves the label visible, since stopping mid-cycle could otherwise leave it hidden.
    if ((blinker != null) && (currentTimeView != null)) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds the per-row menu. Each entry's group id selects the action in onContextItemSelected and
   * its item id carries the row position. Group 6 is track info, 1 to 3 the sound types and 4
   * share; the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneAllowed) && (hasTelephony())) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio490054_activity_title);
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

  @Override
  protected boolean isParentReachable() {
    // Passes this activity and "material" to the shared reachability checker.
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 comes back from the write-settings screen opened by requestWriteSettingsThenSet. If
   * the permission is now granted, the stored request resumes through the storage check; otherwise
   * it is dropped. The result code is ignored because the permission itself is checked again.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) return;
    int id = view.getId();
    // Play always hands our playlist to the service and starts at its current index, or 0 without
    // a playlist; it sends the play intent even if another playlist was playing.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = 0;
        if (playlist != null) trackIndex = playlist.getCurrentIndex();
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // Prev and next steer the service only when it plays our playlist; otherwise they move the
      // local selection and redraw the rows, and without a playlist they only show a toast.
      if (isPlayingOurPlaylist()) {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else { Toast.makeText(this, R.string.error_no_playlist, 1).show(); }
    } else if (id == R.id.next) {
      if (isPlayingOurPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else { Toast.makeText(this, R.string.error_no_playlist, 1).show(); }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE based on the stored preference, with a toast naming
      // the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, each step with its own
      // toast.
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
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the row position set by onCreateItemContextMenu, and -1 goes straight to the
    // superclass. Each handled group returns true even when its checks skip the action.
    int itemId = menuItem.getItemId();
    if (itemId == -1) return super.onContextItemSelected(menuItem);
    switch (menuItem.getGroupId()) {
    case 1:
      if (ringtoneAllowed) {
        // The write-settings permission is checked first, then external storage inside
        // setAsSoundWithPermission.
        if (canWriteSettings()) setAsSoundWithPermission(1, itemId); else {
          requestWriteSettingsThenSet(1, itemId);
        }
      }
      return true;
    case 2:
      if (notificationAllowed) {
        if (canWriteSettings()) setAsSoundWithPermission(2, itemId); else {
          requestWriteSettingsThenSet(2, itemId);
        }
      }
      return true;
    case 3:
      if (alarmAllowed) {
        if (canWriteSettings()) setAsSoundWithPermission(3, itemId); else {
          requestWriteSettingsThenSet(3, itemId);
        }
      }
      return true;
    case 4:
      if (shareAllowed) {
        Intent shareIntent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            String text = buildNowPlayingText(audioItem);
            // Falls back to naming the app when the built text comes out empty.
            if (text.length() == 0) {
              text = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, brandId) });
            }
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      return true;
    case 6:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          // onPrepareDialog for dialog 3 reads this item and starts the matching fetch.
          pendingTrackInfo = audioItem;
          showDialog(3);
        }
      }
      return true;
    case 11:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
          // Downloads a track and plays it afterwards. The play intent carries the track index,
          // playlist id, manager prefix, title and a PendingIntent that reloads the saved
          // playlist; it is itself wrapped in a PendingIntent given to the download. Each
          // PendingIntent gets a fresh request code from IdGenerator, so an existing one for the
          // same service is not returned in its place.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_MANAGER_PREFIX", Audio490054_PlaylistManager.getPackagePrefix());
          if ((title != null) && (!title.isEmpty())) playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.TITLE", title);
          Intent loadIntent = Audio490054_PlaylistManager.createLoadIntent(this, "Audio490054_playlist.json");
          playIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            return true;
          }
          // A bound cache service is called directly; otherwise the same request goes out as a
          // DOWNLOAD intent with AUTOPLAY true.
          if (audioCacheService != null) {
            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
          } else {
            Intent downloadIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY_INTENT", playPendingIntent);
            startService(downloadIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      return true;
    case 12:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        // Downloads the track only if needed, with no playback afterwards; live streams and
        // non-downloadable items are skipped.
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
          if (audioCacheService != null) {
            audioCacheService.downloadIfNeeded(audioItem.uri);
          } else {
            Intent downloadIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
      return true;
    case 13:
      // Cancelling needs a bound cache service and has no intent fallback.
      if ((playlist != null) && (audioCacheService != null)) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      return true;
    case 14:
    case 15:
      playTrackAt(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16:
      // Pause and stop act only when the row is the current track of the playlist the service
      // plays.
      if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      return true;
    case 17:
      if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return true;
    case 18:
      // Rewinds a track. For the current track of the playing playlist the service seeks to 0 and
      // the cache's saved progress is zeroed; for any other row only the cache progress is zeroed,
      // which needs the cache service. Rows are redrawn only when something was reset.
      if ((audioService != null) && (playlist != null)) {
        boolean reset = false;
        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
          }
          reset = true;
        } else if (audioCacheService != null) {
          audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
          reset = true;
        }
        if (reset) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
      return true;
    case 19:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          // The cached file is deleted directly when the cache service is bound, otherwise through
          // a DELETE intent.
          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(audioItem.uri);
          } else {
            Intent deleteIntent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
        }
      }
      return true;
    default:
      return super.onContextItemSelected(menuItem);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio490054_activity_title);
    // Inflates the music controls stub. An inflated id of -1 leaves the inflated root with the id
    // from its layout, so the control lookups below and in onToolbarSwatchReady find it.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) stub.setVisibility(View.GONE);
    }
    if (playButton == null) playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) button.setOnClickListener(this);
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Stays valid only while onCreate runs before any use, since recyclerView is dereferenced
    // without null checks in several methods.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (brandId == -1) brandId = AppInfo.getAppId(this);

    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      // A pending fetch also counts as restoring track info, which later makes the playlist load
      // use a max age of 0.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBad7Html = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfo = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingTrackInfo != null) restoringTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      trackTitle = savedInstanceState.getString("StatusText");
      if (trackTitle != null) { setTrackTitle(trackTitle); }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // AutoPlayTrack is read only on a fresh start, so recreating the activity does not start
    // playback again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;

    // If the manager is already loading or expanding, its broadcast will deliver the playlist.
    // Then only the expandable flag is recomputed on a fresh start, and the spinner is shown while
    // expanding.
    if (!Audio490054_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio490054_track_types, R.array.Audio490054_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Max age is 86400000 ms (24 hours) normally and 0 when the track info dialog is showing
        // or being restored.
        loadPlaylist((!showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      } else {
        // A playlist that needs no expansion is built straight from the resource arrays and listed
        // at once, without the manager service.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio490054/playlist_923303_417767_490054";
        Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this
          , R.array.Audio490054_track_files
          , R.array.Audio490054_track_titles
          , R.array.Audio490054_track_descriptions
          , R.array.Audio490054_track_types);

        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this
          , R.array.Audio490054_track_types
          , R.array.Audio490054_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio490054_PlaylistManager.isExpanding(this)) showRefreshing();
    }

    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) displayRotation = display.getRotation();
    // -1 makes applyToolbarTint take its colors from the theme until onToolbarSwatchReady supplies
    // one.
    applyToolbarTint(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case 2:
      // The view is kept in trackInfoView so onPrepareDialog can fill it each time dialog 2 is
      // shown.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      return new android.support.v7.app.AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // OK and cancel both clear showingTrackInfo, so a closed dialog is not saved as open.
            showingTrackInfo = false;
          }
        }
        )
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }
        )
        .create();

    case 3:
      // Indeterminate progress while track info loads. Cancelling it cancels the fetch task and
      // removes the dialog, so the next showDialog(3) creates and prepares it anew.
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfo = null;
            removeDialog(3);
          }
        }
      }
      );
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set, and a spinner deferred by
    // showRefreshing is applied now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) showRefreshing();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancelling the task here keeps its callback from opening a dialog on a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfo = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = false;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, 1).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before expanding, so refreshPlaylistView can scroll back
        // after the new playlist arrives.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share:
        // Share text prefers the service's current title and, for a stream, its uri; without a
        // service track it uses the selected playlist item, and as a last resort the app name.
        String text = "";
        if ((audioService != null) && (audioService.hasTrack())) {
          String currentTitle = audioService.getTrackTitle();
          if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track)))) text = getString(R.string.listening_to, new Object[] { currentTitle });
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isStream())) {
            if (text.length() > 0) text = text + " ";
            text = text + currentItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) text = buildNowPlayingText(playlist.getCurrentItem());
        if (text.length() == 0) text = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, brandId) });
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", text);
        startActivity(shareIntent);
        handled = true;
        break;
      // The shuffle items leave handled false, so they also fall through to
      // super.onOptionsItemSelected.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(menuItem))
        return true;
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Runs on every pause, so the list position and playback state are current whenever the screen
    // is left.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // For dialog 2, each of artist, album, year, shoutcast and description shows its heading,
    // divider and text only when non-empty; the title falls back to the no-title string.
    if (id == 2) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text has been laid out; scrolling at
            // once would clamp to the old content height.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // For dialog 3, the fetch for pendingTrackInfo is chosen by item kind: live stream, asset,
      // or anything else.
      final AudioItem audioItem = pendingTrackInfo;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          // A live stream is fetched for stream metadata unless this uri failed last time, in
          // which case empty metadata is shown at once.
          if (differsFromLastHtml(audioItem.uri)) {
            pendingTrackInfo = audioItem;
            MetadataFetchTask.TrackListener metadataListener = new MetadataFetchTask.TrackListener()
            {
              @Override
              public final void onMetadata(StreamMetadata metadata) {
                showTrackInfo(audioItem, metadata);
              }

              // An error only records the url, so the next request for it skips the fetch.
              @Override
              public final void onError(String url, int code) {
                lastBad7Html = url;
              }
            };
            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[] { audioItem.uri });
            return;
          }
          showTrackInfo(audioItem, StreamMetadata.empty());
          return;
        }
        pendingTrackInfo = audioItem;
        TrackInfoCallback infoListener = new TrackInfoCallback()
        {
          @Override
          public final void onTrackInfo(TrackInfo info) {
            trackInfoTask = null;
            pendingTrackInfo = null;
            removeDialog(3);
            trackInfoTitle = audioItem.title;
            trackInfoArtist = info != null ? info.artist : "";
            trackInfoAlbum = info != null ? info.album : "";
            trackInfoYear = info != null ? info.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };

        // An asset resolves to folder/uri inside the app's assets, or to the bare uri when the
        // folder is empty. If it fails to open, the info is shown with empty metadata instead.
        if (audioItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(infoListener);
          trackInfoTask = assetTask;
          try {
            String fileName = audioItem.uri;
            String folder = playlist != null ? playlist.folder : "Audio490054/playlist_923303_417767_490054";
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfo = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run() {
                  Audio490054.this.removeDialog(3);
                  showTrackInfo(audioItem, StreamMetadata.empty());
                }
              });
            }
            return;
          }
        }
        // Items that are neither streams nor assets go to HtmlInfoTask. Its callback shows the
        // loaded tags with the item's title and description.
        HtmlInfoTask htmlTask = new HtmlInfoTask(infoListener);
        trackInfoTask = htmlTask;
        htmlTask.execute(new String[] { audioItem.uri });
        return;
      }
      // With no pending item, for example after a cancel cleared it, the progress dialog is only
      // removed.
      if (handler != null)
        handler.post(new Runnable()
        {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu items that match the stored shuffle and repeat modes each time the menu
    // is shown.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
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
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 are those sent by setAsSoundWithPermission; on grant the stored track is set
    // with sound type 1, 2 or 4. Other codes go to the superclass, and the pending fields are
    // cleared in every case.
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) setAsSound(pendingTrackIndex, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) setAsSound(pendingTrackIndex, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) setAsSound(pendingTrackIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Re-syncs an expandable playlist when the activity comes back: EXPANDED status runs the
    // expansion again and SAVED reloads with a 24-hour max age. Ads are reset first.
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio490054_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) expandPlaylist(); else
        if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a recreation for a configuration change; onPause clears it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keys match the ones onCreate reads. The dialog's live scroll position is captured only while
    // it shows; otherwise TrackInfoScrollY is not written and onCreate defaults it to 0.
    if (pendingTrackInfo != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", trackTitle);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    streamType = PodcastPreferences.getPlayerType(this);
    // Binds to AudioService with the START action unless already bound or a bind is pending; the
    // service's state then arrives through playerConnection.
    if ((!serviceBound) && (!serviceStartRequested)) {
      serviceStartRequested = true;
      Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, 1);
    }
    // Each receiver is registered once with LocalBroadcastManager, so only broadcasts sent inside
    // this process reach it; onStop unregisters and nulls it.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED");
      filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED");
      filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED");
      filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    // Brings the controls up to date at once, before the bind completes or any broadcast arrives.
    refreshPlayerUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is written out once on leaving if the manager is not saving or expanding it.
    if ((playlistExpandable) && (!Audio490054_PlaylistManager.isSavingOrExpanding(this))) savePlaylist();
    // Everything bound or registered in onStart is released here so no callback reaches a stopped
    // activity.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached title view and seek bar are dropped so the next onStart looks them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshing();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // -1 means no background color, which leaves the controls' background unchanged; a
    // foregroundColor of -1 makes applyToolbarTint use the theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(toolbarColor);
    }
    applyToolbarTint(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies playlist manager results. LOADED and EXPANDED both take the manager's current
   * playlist, keep the stored modes, sync it into the service, relist it and update the icons. The
   * service is re-pointed only when it had no playlist or was playing one equal to the old local
   * list.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean loaded = "com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean attachToService = true;
      if (loaded) {
        // Decided before playlist is replaced, so the comparison is with the previous local list.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) attachToService = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist pendingPlaylist = Audio490054_PlaylistManager.getCurrentPlaylist();
        if (pendingPlaylist != null) {
          playlist = pendingPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A loaded playlist is saved back and the player UI refreshed, with blinking resumed if
          // the service is paused.
          savePlaylist();
          if (attachToService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlayerUi();
          if ((audioService != null) && (isPlayingOurPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
            if (blinker != null) blinker.start();
        }
        return;
      }
      if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing was saved to load, so the playlist is expanded from the resources instead.
        expandPlaylist();
        return;
      }
      if ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) attachToService = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist pendingPlaylist = Audio490054_PlaylistManager.getCurrentPlaylist();
        if (pendingPlaylist != null) {
          playlist = pendingPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (attachToService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // An expanded playlist clears the refresh spinner whether or not the manager had a
        // playlist ready.
        hideRefreshing();
        return;
      }
      // Only the ERROR broadcast reaches the status switch; ERROR_EXPANDING clears the spinner and
      // the other statuses change nothing.
      if ((!"com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.JalteRen.ringthonepubgmobileofflinefree.Audio490054.PlaylistManager.broadcast.ERROR".equals(action))) {
        String status = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            hideRefreshing();
            return;
          default:
            return;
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
   * Mirrors player broadcasts into the controls, ignoring every one of them unless the service
   * plays our playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingOurPlaylist()) return;

      if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.STATE");
        intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.PLAYER_TYPE", 0);
        // Preparing and Playing show pause and stop blinking; Stopped resets the position and
        // blanks a real title; Paused shows play and starts blinking. The rows are redrawn after
        // any state change.
        switch (AudioService.PlaybackState.valueOf(state)) {
        case Preparing:
          if (audioService != null) setTrackTitle(audioService.getTrackTitle());
          updatePlayControls(true);
          stopBlinking();
          if (seekBar != null) seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          // The seek bar may have been dropped by onStop, so it is looked up again before
          // resetting.
          if (seekBar == null) seekBar = ((SeekBar)findViewById(R.id.seekbar));
          if (seekBar != null) seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          updatePlayControls(false);
          stopBlinking();
          if ((trackTitle != null) && (!trackTitle.equals(getString(R.string.no_track))))
            setTrackTitle("");
          break;
        case Playing:
          refreshPlayerUi();
          updatePlayControls(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayControls(false);
          if (blinker != null) blinker.start();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return;
      }
      // Moves the seek bar and time label to the position the service reports, or 0 when the extra
      // is absent.
      if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      // Empty or missing text shows the no-track string. Non-empty text is blanked while the
      // service is stopped and a real title is already shown.
      if ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0)) {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (trackTitle != null) && (!trackTitle.equals(getString(R.string.no_track))))
            text = "";
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // Only the ERROR broadcast sets the title, from its message when one is present.
      if ((!"com.JalteRen.ringthonepubgmobileofflinefree.broadcast.TRACK_CHANGED".equals(action))
          && ("com.JalteRen.ringthonepubgmobileofflinefree.broadcast.ERROR".equals(action))) {
        String message = intent.getStringExtra("com.JalteRen.ringthonepubgmobileofflinefree.extra.ERROR_MESSAGE");
        if (message != null) setTrackTitle(message);
      }
    }
  }

  /**
   * Reconciles cache records with the current playlist on a background thread. For each item it
   * checks cached flags against the cache setting and file existence, queues auto-downloads and
   * marks playback states; onPostExecute redraws the rows when anything changed. It stops between
   * items once cancelled, which onStop does.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio490054 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
        boolean cacheEnabled = CachePrefs.isCacheEnabled();
        boolean autoDownload = CachePrefs.isAutoDownload();
        if (activity.audioService != null) {
          boolean ours = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // For a playlist the service is not playing, the empty item stands in as the current
          // one, so no row matches it.
          AudioItem currentItem = ours ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String url = audioItem.uri;
              boolean isCurrent = audioItem.matches(currentItem);
              // For a downloaded item, a cached flag is cleared when caching is off or its file is
              // gone. A DOWNLOADED item is marked cached if its file exists and caching is on;
              // otherwise its state returns to NONE.
              if (activity.audioCacheService.isDownloaded(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  if (!((cacheEnabled) && (activity.cachedFileExists(cacheItem.filePath)))) {
                    activity.audioCacheService.setCached(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if ((cacheEnabled) && (activity.cachedFileExists(cacheItem.filePath))) {
                    activity.audioCacheService.setCached(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // QUEUED items start downloading when auto-download is on. A PLAYING or STREAMING
                // mark on any item that is not the service's current item of our playlist becomes
                // STOPPED.
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                  if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                    activity.audioCacheService.downloadIfNeeded(audioItem.uri);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!ours) || (!isCurrent))) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item gets STREAMING, PLAYING or PAUSED from the service; a stopped
              // service leaves its state unchanged.
              if ((ours) && (isCurrent)) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    newState = CacheItem.CacheState.STREAMING; else
                    newState = CacheItem.CacheState.PLAYING;
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the cached flags are reconciled; continue skips items that need
          // no change, so they leave changed untouched.
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (activity.audioCacheService.isDownloaded(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  if ((cacheEnabled) && (activity.cachedFileExists(cacheItem.filePath))) {
                    continue;
                  }
                  activity.audioCacheService.setCached(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheEnabled) && (activity.cachedFileExists(cacheItem.filePath))) {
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
        AudioCacheService cacheService = activity.audioCacheService;
      }
      // Boxed because the raw AsyncTask returns an Object.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task, or one that changed nothing, leaves the list as it is.
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }
}
