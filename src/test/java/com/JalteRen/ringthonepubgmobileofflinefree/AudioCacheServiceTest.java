/*
 * Exercises AudioCacheService end to end under Robolectric. Each test sends the service an intent
 * such as DOWNLOAD, SAVE_CACHE, LOAD_CACHE or DELETE through onStartCommand, then polls with
 * runUntil until a broadcast arrives or the service's own state changes. setUp starts a loopback
 * HTTP server that serves a fixed 20000-byte body at /song.mp3, and registers a local receiver
 * that records the suffix of every AudioCache broadcast in received. Services made by newService
 * are kept so that tearDown can destroy them, and the receiver and server are also released after
 * every test.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives AudioCacheService through its intents. The peer services it starts are run here, and a
 * small HTTP server on 127.0.0.1 stands in for the network.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by every action, extra and broadcast name the service uses; both
     * action and the receiver build full names from it.
     */
    private static final String P = "com.JalteRen.ringthonepubgmobileofflinefree.";
    /**
     * Download payload, filled in setUp so byte i holds the low 8 bits of i (BODY[300] is 44), so
     * a byte-for-byte comparison catches reordered or truncated data.
     */
    private static final byte[] BODY = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Every controller made by newService, destroyed in tearDown so that no service outlives its
     * test.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the last part of the action, so P + "AudioCache.broadcast.SAVED" is
            // stored as SAVED and tests can check received.contains("SAVED").
            received.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Unknown paths get the server's own 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The length is sent up front, so the client sees a fixed-length 200 response of
            // exactly BODY.length bytes.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY);
            out.close();
        });
        server.start();
        // The port is known only after binding to port 0, so base is read from the server's
        // address once it has started.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"SAVED", "LOADED", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with the LocalBroadcastManager, so only broadcasts sent locally in this
        // process reach received.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        server.stop(0);
    }

    private AudioCacheService newService() {
        // create() runs only onCreate; tests call onStartCommand themselves so they choose each
        // start id.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private static Intent action(String name, String extra, String value) {
        return new Intent(P + "AudioCache.action." + name).putExtra(P + "extra." + extra, value);
    }

    /**
     * Starts each service ACS asked for and runs the main looper until done, for at most 10 s.
     */
    @SuppressWarnings("unchecked")
    private void runUntil(Callable<Boolean> done) throws Exception {
        // The loop sleeps in real time, so the 10 s bound is measured in wall-clock milliseconds
        // rather than virtual looper time.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent next;
            // Drains every service start queued on the application, so that any peer service the
            // cache service starts also runs.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // The class is loaded by the name in the intent's component; this cast is why the
                // method suppresses unchecked warnings.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                // Each peer gets flags 0 and start id 1.
                Robolectric.buildService(type, next).create().startCommand(0, 1);
            }
            // Runs queued main-looper work, which is where broadcasts and posted callbacks are
            // delivered, before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private String download(AudioCacheService service, String url) throws Exception {
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
        // Waits on the service's own state rather than on a broadcast, then returns the path the
        // service gives for the url.
        runUntil(() -> service.isDownloaded(url));
        return service.getFilePath(url);
    }

    @Test
    public void downloadPutsFileInCacheDirectory() throws Exception {
        AudioCacheService service = newService();
        String url = base + "/song.mp3";
        String path = download(service, url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        // The file's parent must equal the cache map's directory string exactly.
        assertEquals(service.cacheMap.getDirectory(), new File(path).getParent());
        byte[] data = new byte[BODY.length];
        FileInputStream in = new FileInputStream(path);
        // A single read must fill the whole 20000-byte array; a short read fails here before the
        // content check.
        assertEquals(BODY.length, in.read(data));
        in.close();
        assertArrayEquals(BODY, data);
    }

    @Test
    public void savedCacheIsLoadedByNewService() throws Exception {
        AudioCacheService first = newService();
        String url = base + "/song.mp3";
        String path = download(first, url);
        // Start id 2 follows the download's id 1 on the same service.
        first.onStartCommand(action("SAVE_CACHE", "FILENAME", "test_cache.dat"), 0, 2);
        runUntil(() -> received.contains("SAVED"));
        // As in a new process: nothing is held in memory any more.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        AudioCacheService second = newService();
        second.onStartCommand(action("LOAD_CACHE", "FILENAME", "test_cache.dat"), 0, 1);
        // A load is only taken over for the current file, which a screen sets on binding.
        second.switchCache("test_cache.dat");
        runUntil(() -> received.contains("LOADED"));
        assertTrue(second.isDownloaded(url));
        assertEquals(path, second.getFilePath(url));
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        AudioCacheService service = newService();
        String url = base + "/song.mp3";
        String path = download(service, url);
        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 2);
        runUntil(() -> received.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void missingFileAnswersError() throws Exception {
        AudioCacheService service = newService();
        String url = base + "/missing.mp3";
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
        runUntil(() -> received.contains("ERROR"));
        // The server answers 404 for /missing.mp3, and this must leave the item in the ERROR state
        // as well as send the ERROR broadcast.
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
    }

    /** A download that fails after a screen switched the cache file still ends the notification. */
    @Test
    public void failedDownloadOfEarlierCacheFileEndsNotification() throws Exception {
        AudioCacheService service = newService();
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", base + "/missing.mp3"), 0, 1);
        // The foreground state has not been ended when the download starts.
        assertFalse(shadowOf(service).isForegroundStopped());
        // The cache is switched while the download of missing.mp3 is still pending; the loop then
        // waits until the failure ends the foreground state.
        service.switchCache("audio_cache.dat");
        runUntil(() -> shadowOf(service).isForegroundStopped());
    }
}
