/*
 * Runs once for every screen. Each test drives that screen's PlaylistManager service, either by
 * sending LOAD intents directly or through the screen's refresh menu item, and records every
 * broadcast the manager sends in heard. Broadcast actions are prefixed with the package, the
 * screen's simple name and ".PlaylistManager.", so each screen's manager is heard on its own
 * names. Tests check the order of the broadcasts, the playlist AudioService ends up with, and what
 * is written to the screen's <simple name>_playlist.json file.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A screen's playlist manager, driven by its intents and by the screen: expand, load, save, and
 * the screen's answer to a playlist that cannot be loaded.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.JalteRen.ringthonepubgmobileofflinefree.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, passed as the maximum age of a loaded file.
     */
    private static final long DAY = 86400000L;

    private final Class<?> screen;
    /** The manager's broadcasts as heard: the action's last word, and ":STATUS" when it has one. */
    private final List<String> heard = new ArrayList<String>();
    private Activity activity;

    public PlaylistManagerTest(Class<?> screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppDriver.screens();
    }

    @Before
    public void openScreen() {
        activity = AppDriver.openScreen(screen);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String action = intent.getAction();
                // An action ending in PLAYLIST_NOT_LOADED with STATUS STALE is stored as
                // PLAYLIST_NOT_LOADED:STALE; without a status only the last word is kept.
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void expandThenLoadGivesSameTracksWithScreensModes() throws Exception {
        // Shuffle and repeat are set on the screen before the refresh, so the later load can be
        // checked for SHUFFLE and ONE_TRACK.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        refresh();
        Playlist expanded = AppDriver.audioService.getPlaylist();
        // Clears the refresh's broadcasts, so only the broadcasts from the load are checked.
        heard.clear();

        load(DAY);
        // The screen takes the loaded list and saves it at once through the manager's SAVE.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        Playlist loaded = AppDriver.audioService.getPlaylist();
        // A different object with the same uris in the same order, so the load built a new
        // playlist rather than returning the expanded one.
        assertNotSame(expanded, loaded);
        assertEquals(uris(expanded), uris(loaded));
        List<String> files = new ArrayList<String>(Arrays.asList(AppDriver.array(activity, screen.getSimpleName() + "_track_files")));
        List<String> loadedFiles = uris(loaded);
        // Both lists are sorted, so only the set of files is compared and not their order.
        Collections.sort(files);
        Collections.sort(loadedFiles);
        assertEquals(files, loadedFiles);
        for (int i = 0; i < loaded.size(); i++) assertTrue(loaded.getItem(i).isAsset());
        // substring(5) drops the five letters of Audio from the simple name.
        assertEquals(screen.getSimpleName() + "/playlist_923303_417767_" + screen.getSimpleName().substring(5), loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
    }

    @Test
    public void staleFileIsStaleAndLeadsScreenToExpand() throws Exception {
        File file = activity.getFileStreamPath(fileName());
        FileOutputStream out = new FileOutputStream(file);
        out.write("{}".getBytes("UTF-8"));
        out.close();
        // Backdated two days, beyond the one-day limit that load passes.
        file.setLastModified(System.currentTimeMillis() - 2 * DAY);

        load(DAY);
        // The stale file is refused, and the screen then expands its own playlist and saves it;
        // that save rewrites the file, so lastModified falls within the last day.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(file.lastModified() > System.currentTimeMillis() - DAY);
    }

    /** A title whose characters the file's reads split comes back whole. */
    @Test
    public void loadKeepsCharactersThatCrossReads() throws Exception {
        File file = activity.getFileStreamPath(fileName());
        String title;
        StringBuilder pad = new StringBuilder();
        // Each pass adds one more leading x, which shifts every later byte by one; at most three
        // passes are needed before byte 8192 falls inside a character.
        do {
            StringBuilder text = new StringBuilder(pad.append('x'));
            // Each euro sign takes three bytes in UTF-8, so 4000 of them fill 12000 bytes and run
            // past byte 8192.
            for (int i = 0; i < 4000; i++) text.append('\u20ac');
            title = text.toString();
            Playlist playlist = new Playlist.PlaylistBuilder(screen.getName(), screen.getSimpleName()).addTracks(
                    new String[]{"track_1.ogg"}, new String[]{title}, new String[]{""}, new String[]{"asset"}).build();
            new Playlist.PlaylistLoader(playlist).save(activity, fileName());
            // Until a three-byte character crosses byte 8192, where a read of 8192 bytes ends.
        } while ((Files.readAllBytes(file.toPath())[8192] & 0xC0) != 0x80);

        load(DAY);
        // The row must show the title exactly, with no character lost or replaced where a read
        // ended.
        assertEquals(title, AppDriver.rowTitle((RecyclerView) activity.findViewById(R.id.recycler), 0));
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        load(DAY);
        // No file was written, so the first broadcast reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", heard.get(0));
    }

    @Test
    public void saveReachesPlaylistSaved() throws Exception {
        refresh();
        // A refresh expands the screen's playlist and then saves it to the screen's file.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(activity.getFileStreamPath(fileName()).exists());
    }

    private String prefix() {
        return PKG + screen.getSimpleName() + ".PlaylistManager.";
    }

    private String fileName() {
        return screen.getSimpleName() + "_playlist.json";
    }

    /** The screen's refresh menu item, then the manager's work. */
    private void refresh() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppDriver.runStartedServices();
    }

    /** The manager's LOAD of the screen's playlist file, as the screen sends it. */
    private void load(long maxAge) throws Exception {
        Intent intent = new Intent(prefix() + "action.LOAD", null, activity, Class.forName(screen.getName() + "_PlaylistManager"));
        intent.putExtra(EXTRA + "FILENAME", fileName());
        // Maximum age in milliseconds; the staleness test shows that a file last modified longer
        // ago is reported STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        activity.startService(intent);
        AppDriver.runStartedServices();
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) uris.add(playlist.getItem(i).uri);
        return uris;
    }
}
