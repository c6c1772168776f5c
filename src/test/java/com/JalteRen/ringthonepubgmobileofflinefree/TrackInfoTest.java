package com.JalteRen.ringthonepubgmobileofflinefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The row context menu's track info: progress dialog 3 runs the track-info task, then the
 * track-info dialog 2 shows its lines, each hidden when empty. Robolectric's retriever stands in
 * for the device's; a small HTTP server on 127.0.0.1 stands in for a stream server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String P = "com.JalteRen.ringthonepubgmobileofflinefree.";

    private final Class<?> screen;
    private HttpServer server;

    public TrackInfoTest(Class<?> screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppDriver.screens();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void assetTrackWithTagsShowsThem() throws Exception {
        Activity activity = AppDriver.openScreen(screen);
        String name = screen.getSimpleName();
        String folder = name + "/playlist_923303_417767_" + name.substring(5);
        // openFd gives a new descriptor each time, so the tags are keyed by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = activity.getAssets().openFd(folder + "/" + AppDriver.array(activity, name + "_track_files")[0]);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog info = showTrackInfo(activity, 0);
        // 33, 36 and 43 prefer a non-empty tag title; the other screens keep the playlist title.
        boolean tagTitle = Arrays.asList("Audio490033", "Audio490036", "Audio490043").contains(name);
        assertEquals(tagTitle ? "Tagged title" : AppDriver.array(activity, name + "_track_titles")[0], text(info, R.id.title_text));
        assertEquals("Tagged artist", text(info, R.id.artist_text));
        assertEquals("Tagged album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(AppDriver.array(activity, name + "_track_descriptions")[0], text(info, R.id.description_text));
    }

    @Test
    public void assetTrackWithoutTagsShowsPlaylistTitleAndDescription() throws Exception {
        Activity activity = AppDriver.openScreen(screen);
        String name = screen.getSimpleName();

        Dialog info = showTrackInfo(activity, 1);
        assertEquals(AppDriver.array(activity, name + "_track_titles")[1], text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(AppDriver.array(activity, name + "_track_descriptions")[1], text(info, R.id.description_text));
    }

    /** A failed status page is remembered (lastBad7Html): that screen does not fetch it again. */
    @Test
    public void streamShowsItsShoutcastStatus() throws Exception {
        final AtomicInteger status = new AtomicInteger(200);
        final AtomicInteger hits = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = "<html><body>3,1,10,100,5,128,Artist - Song, live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(status.get(), body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Activity activity = AppDriver.openScreen(screen);
        loadPlaylist(activity, url, "live");

        Dialog info = showTrackInfo(activity, 0);
        String nl = System.getProperty("line.separator");
        assertEquals("Test radio" + nl + nl + "Artist - Song, live", text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 3, 5) + nl
                + activity.getString(R.string.metadata_peak_listeners, 10) + nl
                + activity.getString(R.string.metadata_max_listeners, 100) + nl
                + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("A test stream.", text(info, R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it, so each check that reads
        // the dialog again starts a new screen.
        status.set(404);
        activity = AppDriver.openScreen(screen);
        loadPlaylist(activity, url, "live");
        info = showTrackInfo(activity, 0);
        assertEquals("Test radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        status.set(200);
        showTrackInfo(activity, 0);
        assertEquals(2, hits.get());
    }

    @Test
    public void unreachableUrlClosesProgressDialog() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        // The device's retriever fails on a URL it cannot reach.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new RuntimeException("setDataSource failed"));
        for (String type : new String[] {"live", "remote"}) {
            Activity activity = AppDriver.openScreen(screen);
            loadPlaylist(activity, url, type);

            Dialog info = showTrackInfo(activity, 0);
            assertEquals(type, "Test radio", text(info, R.id.title_text));
            assertNull(type, text(info, R.id.shoutcast_text));
        }
    }

    /**
     * Hands the screen a one-track playlist as its playlist manager does: the manager loads the
     * saved playlist file and broadcasts PLAYLIST_LOADED.
     */
    private void loadPlaylist(Activity activity, String uri, String type) throws Exception {
        String name = screen.getSimpleName();
        Playlist playlist = new Playlist.PlaylistBuilder(screen.getName(), name).addTracks(new String[] {uri},
                new String[] {"Test radio"}, new String[] {"A test stream."}, new String[] {type}).build();
        new Playlist.PlaylistLoader(playlist).save(activity, name + "_playlist.json");
        Intent load = new Intent(P + name + ".PlaylistManager.action.LOAD", null, activity,
                Class.forName(screen.getName() + "_PlaylistManager"));
        load.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
        activity.startService(load);
        AppDriver.runStartedServices();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals("Test radio", AppDriver.rowTitle(recycler, 0));
    }

    /**
     * Long-presses row i and picks track info from its context menu; the progress dialog shows
     * until the task calls back, then the track-info dialog is returned.
     */
    private Dialog showTrackInfo(Activity activity, int row) throws Exception {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        AppDriver.rowTitle(recycler, row);
        recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = activity.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) shadowOf(items).performItemClick(i);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(activity).getDialogById(3) != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertNotNull(info);
        assertTrue(info.isShowing());
        return info;
    }

    /** The line's text, or null when the line is hidden. */
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
