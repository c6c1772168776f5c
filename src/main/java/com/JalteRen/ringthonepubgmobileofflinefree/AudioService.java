/*
 * Keeps one MediaPlayer for the current playlist track and moves it through Preparing, Playing,
 * Paused and Stopped, mirroring each state into the playlist and announcing it with local
 * broadcasts. Start intents carry PLAY, PAUSE, STOP, PREV or NEXT. A PLAY for a playlist other
 * than the one held first fires the playlist's load PendingIntent, then waits for its
 * PLAYLIST_LOADED broadcast and takes the loaded instance from a static handoff slot. Bound
 * screens read position, duration and title directly and may set the playlist or seek. The service
 * is in the foreground only while Playing.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one shared playlist through a MediaPlayer. Screens bind to it to read its
 * state, start it with the actions below, and hear from it through local broadcasts.
 */
public class AudioService extends Service {
    /**
     * Each change goes through setState, which also copies it to playlist.playbackState and sends
     * STATE_CHANGED with the state's name.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix shared by the actions, the extras and the broadcast names built in newBroadcast.
     */
    private static final String P = "com.JalteRen.ringthonepubgmobileofflinefree.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREV = P + "audio.action.PREV";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The last playlist a manager loaded (worker thread), until a waiting PLAY takes it. */
    private static Playlist loadedPlaylist;

    /** Track played by PLAY with index -1 when the playlist has no current track. */
    public int startIndex;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /** The track in the player; null when stopped. */
    private AudioItem item;
    /**
     * True from onPrepared until release; every call that needs a prepared player checks it first.
     */
    private boolean prepared;
    /**
     * At most one load receiver is registered; a new wait unregisters the old one first.
     */
    private BroadcastReceiver loadReceiver;
    /**
     * The latest PLAY that had to wait sets these, and the receiver reads them when the broadcast
     * arrives, so an earlier wait is superseded.
     */
    private String pendingId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this service.
        return new ServiceBinder<AudioService>(this);
    }

    /** START only starts the service; the others drive the player. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Waits only when all three extras are present and the held playlist is missing or has
            // a different id. Example: holding list "a", a PLAY for "a" index 3 goes straight to
            // playOrResume(3), while a PLAY for "b" loads first.
            if (id != null && prefix != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
                waitForPlaylist(id, index, prefix, loadIntent);
            } else {
                playOrResume(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        // Not sticky: a service the system kills is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending load receiver goes first so a late PLAYLIST_LOADED cannot start playback in
        // a destroyed service. The held playlist is marked Stopped directly because setState is
        // not called here.
        if (loadReceiver != null) broadcastManager.unregisterReceiver(loadReceiver);
        release();
        if (playlist != null) playlist.playbackState = PlaybackState.Stopped;
        super.onDestroy();
    }

    /** Called by the playlist managers on their worker thread before they broadcast PLAYLIST_LOADED. */
    public static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called on a manager's worker thread with the expanded list; a loaded list of its id is stale. */
    public static synchronized void onPlaylistExpanded(Playlist expanded) {
        // After clearing, a waiting receiver finds nothing and stays registered for the next
        // PLAYLIST_LOADED.
        if (loadedPlaylist != null && loadedPlaylist.isSameAs(expanded)) loadedPlaylist = null;
    }

    private static synchronized Playlist takeLoadedPlaylist(String id) {
        // Hands the slot over only for a matching id and empties it, so one loaded instance ends
        // at most one wait.
        Playlist result = loadedPlaylist != null && id.equals(loadedPlaylist.id) ? loadedPlaylist : null;
        if (result != null) loadedPlaylist = null;
        return result;
    }

    /** Asks the manager to load playlist id, then plays index of it once PLAYLIST_LOADED arrives. */
    private void waitForPlaylist(String id, int index, String prefix, PendingIntent loadIntent) {
        pendingId = id;
        pendingIndex = index;
        if (loadReceiver != null) broadcastManager.unregisterReceiver(loadReceiver);
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast that finds no playlist for pendingId, for example one loaded for
                // another id, is ignored and the receiver stays registered.
                Playlist loaded = takeLoadedPlaylist(pendingId);
                if (loaded == null) return;
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                setPlaylist(loaded);
                playOrResume(pendingIndex);
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is requested, so a reply that comes back quickly is not
        // missed.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never answer, so the wait is dropped and reported as
            // an error.
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
            fail("the playlist could not be loaded");
        }
    }

    /** Resumes the track in the player if index is it (-1 = the current track), else plays index. */
    private void playOrResume(int index) {
        if (index < 0 && playlist != null) {
            // -1 means the playlist's current track, or startIndex when it has none. Example:
            // current index -1 and startIndex 0 give track 0.
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : startIndex;
        }
        AudioItem next = playlist != null ? playlist.getItem(index) : null;
        // Same track and not stopped: only the cursor moves. Paused with a prepared player starts
        // the player; paused while still preparing returns to Preparing so onPrepared will start
        // it. Playing or Preparing is left as it is.
        if (next != null && next.matches(item) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) player.start();
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            }
            return;
        }
        play(index);
    }

    /** Opens track index of the playlist from the start; no such track stops. */
    private void play(int index) {
        // With no playlist, or when getItem gives null, playback stops instead.
        AudioItem next = playlist != null ? playlist.getItem(index) : null;
        if (next == null) {
            stop();
            return;
        }
        // The old player is released before the index and item change, so its listeners no longer
        // fire once the new track is set up.
        release();
        playlist.setCurrentIndex(index);
        // item is set before setState and the broadcasts so that getTrackTitle reports the new
        // track.
        item = next;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // Starts only if nothing paused or stopped the track while it was preparing; a
                // pause leaves it prepared, so a later resume can start it.
                if (state == PlaybackState.Preparing) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playlist == null) {
                    stop();
                    return;
                }
                // The playlist's advance picks the next index, and play stops if that index yields
                // no track.
                playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
                play(playlist.getCurrentIndex());
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("media error " + what + " (" + extra + ")");
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and advance.
                return true;
            }
        });
        // Preparing goes out before TRACK_CHANGED and the title, and it leaves any foreground
        // notification as it was.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(P + "extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcastManager.sendBroadcast(text);
        try {
            if (next.isAsset()) {
                String folder = playlist.folder;
                // Asset paths join the playlist folder and the uri: folder "sounds" with uri
                // "a.mp3" opens "sounds/a.mp3", and an empty folder uses the uri alone.
                String path = folder == null || folder.length() == 0 ? next.uri : folder + "/" + next.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer allows closing the descriptor as soon as setDataSource returns.
                    fd.close();
                }
            } else {
                player.setDataSource(next.uri);
            }
            // Returns at once; the outcome arrives through onPrepared or onError.
            player.prepareAsync();
        } catch (IOException e) {
            // Opening an asset or setting the source failed; fail stops playback and reports it.
            fail(e.getMessage());
        }
    }

    private void pause() {
        // A preparing player has not been started, so only a playing one is paused. Either state
        // becomes Paused, which keeps onPrepared from starting it.
        if (state == PlaybackState.Playing) player.pause();
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) setState(PlaybackState.Paused);
    }

    private void stop() {
        release();
        item = null;
        setState(PlaybackState.Stopped);
    }

    /** Stops with an ERROR broadcast; sent after Stopped so the screen keeps the message shown. */
    private void fail(String detail) {
        // The message is built first because stop clears item, and the title would then read as no
        // track.
        String message = getString(R.string.unable_to_play, getTrackTitle(), String.valueOf(detail));
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so position and duration read -1 afterward.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        // Playing enters the foreground with a fresh notification showing the title. Preparing
        // leaves things as they are, and Paused or Stopped remove the notification.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", newState.name());
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(P + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true);
        // Tapping the notification opens the app's launch activity when the package has one.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** A track is prepared, so its title, position and duration are known. */
    public boolean hasTrack() {
        return prepared;
    }

    /** The track comes from the network. */
    public boolean isStreaming() {
        // Anything not classed as an asset, whether an http URL or an item typed otherwise, counts
        // as streaming.
        return item != null && !item.isAsset();
    }

    public String getTrackTitle() {
        if (item == null) return getString(R.string.no_track);
        return item.title != null && item.title.length() > 0 ? item.title : getString(R.string.track_has_no_title);
    }

    public int getPosition() {
        // -1 until the track is prepared and again after it is released.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Ignored before prepare; the broadcast carries the requested position, not one read back
        // from the player.
        if (!prepared) return;
        player.seekTo(ms);
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(P + "extra.SEEK_POSITION", ms);
        broadcastManager.sendBroadcast(intent);
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Adopts the instance without starting playback; a replaced list no longer plays. */
    public void setPlaylist(Playlist playlist) {
        // The old list is marked Stopped only when a different instance replaces it; setting the
        // same one again changes nothing.
        if (this.playlist != null && this.playlist != playlist) this.playlist.playbackState = PlaybackState.Stopped;
        this.playlist = playlist;
    }

    /** Screens always pass false; the service never starts or resumes a track on its own. */
    public void setAutoPlay(boolean autoPlay) {
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads OFF, shuffle reads SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
