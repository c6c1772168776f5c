/*
 * Runs once for every screen that AppDriver.screens returns. Each test opens the screen, taps rows
 * and controls, and checks AudioService's playlist index, play state and position against the
 * screen's title, time and play/pause views. setUp makes Robolectric's MediaPlayer report a 3000
 * ms duration for every source, so the times on screen are predictable: 0:03 total, and 0:01 after
 * one second of idle. Virtual time is advanced with ShadowLooper.idleMainLooper, and
 * AppDriver.runStartedServices is called after each tap or click, before any state is checked.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

/**
 * Plays a screen's tracks through AudioService. Robolectric's MediaPlayer stands in for the
 * device's: it plays every track for 3 s of virtual time on the main looper.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    private static final String P = "com.JalteRen.ringthonepubgmobileofflinefree.";
    /**
     * Track length in milliseconds given to every media source; 3000 ms shows as 0:03.
     */
    private static final int DURATION = 3000;

    /**
     * The screen activity class this instance runs against, supplied by the runner from screens().
     */
    private final Class<?> screen;
    private Activity activity;
    private RecyclerView recycler;

    public PlaybackTest(Class<?> screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppDriver.screens();
    }

    @Before
    public void setUp() {
        // MediaInfo(DURATION, 0) gives every source a 3000 ms length and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        activity = AppDriver.openScreen(screen);
        recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    @Test
    public void tappedRowPlaysAndScreenShowsIt() throws Exception {
        tapRow(1);
        // One second of virtual time, so the current time reads 0:01 of 0:03.
        ShadowLooper.idleMainLooper(1000);

        assertTrue(AppDriver.audioService.isPlaying());
        assertEquals(1, AppDriver.audioService.getPlaylist().getCurrentIndex());
        assertEquals(title(1), text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        // While a track plays, the play button is hidden and the pause button is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Playback must have put the service in the foreground with a notification.
        assertNotNull(shadowOf(AppDriver.audioService).getLastForegroundNotification());
    }

    /** The launching intent's track plays once: a rotation later leaves the user's track playing. */
    @Test
    public void autoPlayTrackIsNotPlayedAgainWhenTheScreenIsRecreated() throws Exception {
        Bundle extras = new Bundle();
        // Asks the screen to start track 1 on launch; the user then picks track 2.
        extras.putInt("AutoPlayTrack", 1);
        activity = AppDriver.openScreen(screen, extras);
        recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        AppDriver.runStartedServices();
        tapRow(2);

        // Recreation rebuilds the activity as on a rotation; the checks after it require track 2
        // to stay current and playing.
        activity = AppDriver.screenController.recreate().get();
        ShadowLooper.idleMainLooper();
        AppDriver.runStartedServices();
        assertEquals(2, AppDriver.audioService.getPlaylist().getCurrentIndex());
        assertTrue(AppDriver.audioService.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveTheCurrentTrack() throws Exception {
        tapRow(1);
        // Next moves from track 1 to track 2 and previous returns to track 1, and the title view
        // follows each move.
        click(R.id.next);
        assertEquals(2, AppDriver.audioService.getPlaylist().getCurrentIndex());
        assertEquals(title(2), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, AppDriver.audioService.getPlaylist().getCurrentIndex());
        assertEquals(title(1), text(R.id.track_title));
        assertTrue(AppDriver.audioService.isPlaying());
    }

    @Test
    public void repeatOneReplaysTheTrackAtItsEnd() throws Exception {
        // One tap on the repeat indicator selects repeating the current song, as the toast
        // confirms.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tapRow(1);
        // Idling 3500 ms runs past the 3000 ms end; with repeat-one the same track restarts, so
        // the index is still 1 and the position is back under 1000 ms (about 500).
        ShadowLooper.idleMainLooper(DURATION + 500);

        assertTrue(AppDriver.audioService.isPlaying());
        assertEquals(1, AppDriver.audioService.getPlaylist().getCurrentIndex());
        assertTrue(AppDriver.audioService.getPosition() < 1000);
    }

    @Test
    public void pauseThenPlayResumes() throws Exception {
        tapRow(0);
        ShadowLooper.idleMainLooper(1000);
        click(R.id.pause);
        // Position at the moment of pausing; another second of idle must leave it unchanged.
        int pausedAt = AppDriver.audioService.getPosition();
        ShadowLooper.idleMainLooper(1000);
        assertTrue(AppDriver.audioService.isPaused());
        assertEquals(pausedAt, AppDriver.audioService.getPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.play);
        ShadowLooper.idleMainLooper(500);
        assertTrue(AppDriver.audioService.isPlaying());
        assertEquals(0, AppDriver.audioService.getPlaylist().getCurrentIndex());
        int position = AppDriver.audioService.getPosition();
        // After play and 500 ms of idle the position must lie in [pausedAt + 500, pausedAt + 600),
        // for example 1500 to 1599 when paused at 1000, which shows that playback resumed rather
        // than restarted.
        assertTrue(String.valueOf(position), position >= pausedAt + 500 && position < pausedAt + 600);
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() throws Exception {
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 2000 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals("0:02", text(R.id.time_current));
        int position = AppDriver.audioService.getPosition();
        // The position may move on slightly while the looper runs, so any value from 2000 to 2099
        // is accepted.
        assertTrue(String.valueOf(position), position >= 2000 && position < 2100);
    }

    @Test
    public void stopFromTheMenuStopsPlayback() throws Exception {
        tapRow(2);
        ShadowLooper.idleMainLooper(1000);
        // Stop is reached through the options menu; afterwards the screen shows 0:00 and the play
        // button.
        shadowOf(activity).clickMenuItem(R.id.stop);
        AppDriver.runStartedServices();
        assertTrue(AppDriver.audioService.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void missingTrackFileReportsErrorOnScreen() throws Exception {
        // A playlist saved on the device lists a track whose file is gone. The screen's manager
        // loads it (the test sends the LOAD) and the screen hands it to the service.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen.getName(), null)
                .addTracks(new String[]{"gone.ogg"}, new String[]{"Gone"}, null, new String[]{"asset"});
        // The folder is built from the screen name: a screen named AudioX gets
        // AudioX/playlist_923303_417767_X, and the substring drops the leading Audio.
        String name = screen.getSimpleName();
        builder.folder = name + "/playlist_923303_417767_" + name.substring("Audio".length());
        // File the manager is told to load, one per screen.
        String file = name + "_playlist.json";
        new Playlist.PlaylistLoader(builder.build()).save(activity, file);
        // Both the action and the target service come from the screen class, so AudioX sends P +
        // "AudioX.PlaylistManager.action.LOAD" to AudioX_PlaylistManager.
        Intent load = new Intent(P + name + ".PlaylistManager.action.LOAD", null, activity,
                Class.forName(screen.getName() + "_PlaylistManager"));
        load.putExtra(P + "PlaylistManager.extra.FILENAME", file);
        activity.startService(load);
        AppDriver.runStartedServices();

        tapRow(0);
        // Row 0 is the missing gone.ogg; the service ends stopped and the title view reports the
        // failure, starting with "Unable to play Gone".
        assertTrue(AppDriver.audioService.isStopped());
        assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play Gone"));
    }

    private void tapRow(int i) throws Exception {
        AppDriver.rowTitle(recycler, i);
        // findViewHolderForAdapterPosition returns null for a row with no bound view, and that
        // null would throw here.
        recycler.findViewHolderForAdapterPosition(i).itemView.performClick();
        AppDriver.runStartedServices();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        AppDriver.runStartedServices();
    }

    private String title(int i) {
        // Title for row i, looked up through AppDriver.array under the name <simple
        // name>_track_titles.
        return AppDriver.array(activity, screen.getSimpleName() + "_track_titles")[i];
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
