/*
 * A started service that runs each download request on a new thread and tracks the running ones by
 * source uri. onStartCommand either flags a running download as cancelled or starts a new
 * Download. Each Download streams the HTTP body into the target file, checks the flag between
 * reads, and broadcasts its progress and outcome locally. onStartCommand and finished both lock
 * the service, so the empty-map check and stopSelf cannot interleave with a new request.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each download on its own worker thread. Answers
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR; every answer carries the extras
 * of the request (AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT among them). The CANCEL
 * action stops the running download of its FROM_URI.
 */
public class FileDownloader extends Service {

    private static final String EXTRA_PREFIX = "com.JalteRen.ringthonepubgmobileofflinefree.extra.";

    // Running downloads by FROM_URI.
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * Holds the most recent start id. finished() passes it because stopSelf(int) does nothing once
     * a newer start id has been delivered.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        synchronized (this) {
            lastStartId = startId;
            if ("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                Download download = downloads.get(fromUri);
                if (download != null) {
                    // The worker thread sees the flag before its next read and ends with
                    // CANCELLED.
                    download.cancelled = true;
                } else if (downloads.isEmpty()) {
                    stopSelf(startId);
                }
            } else {
                Download download = new Download(intent);
                // A second request for the same uri replaces the map entry, but the earlier
                // Download keeps running to its own end.
                downloads.put(fromUri, download);
                new Thread(download).start();
            }
        }
        // If the process is killed, the system does not restart the service to redeliver these
        // requests.
        return START_NOT_STICKY;
    }

    private synchronized void finished(String fromUri, Download download) {
        // The two-argument remove drops the entry only while it still maps to this Download, so an
        // earlier duplicate that finishes cannot remove a newer one.
        downloads.remove(fromUri, download);
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private class Download implements Runnable {
        private final Intent request;
        /**
         * Volatile because onStartCommand sets it on the main thread while run() reads it on the
         * worker.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
        }

        private Intent answer(String name) {
            Intent intent = new Intent("com.JalteRen.ringthonepubgmobileofflinefree.FileDownloader.broadcast." + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies every request extra, so receivers can match each answer to its request by
            // FROM_URI.
            intent.putExtras(request);
            return intent;
        }

        private void send(Intent intent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        @Override
        public void run() {
            String fromUri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            File file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
            send(answer("DOWNLOADING"));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any status outside 200 to 299 fails; for example, 404 gives 4 and ends in ERROR.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + fromUri);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    // Drops parameters, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
                    String mimeType = type.split(";")[0].trim();
                    for (String refusedType : refused) {
                        if (refusedType.equalsIgnoreCase(mimeType)) {
                            throw new IOException("Unacceptable type " + mimeType + " " + fromUri);
                        }
                    }
                }
                // This is -1 when the server sends no length, and it is reported as is.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                // Starting at zero means the first chunk always sends a progress report.
                long lastReport = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // cancelled is checked before each read, so a cancel takes effect within one
                    // buffer.
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        // At most two progress reports a second.
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            send(answer("PROGRESS")
                                    .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                                    .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    // The partial file is deleted on cancel, as it is on error.
                    file.delete();
                    send(answer("CANCELLED"));
                } else {
                    send(answer("DOWNLOADED"));
                }
            } catch (IOException e) {
                file.delete();
                send(answer("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Runs on every outcome, so the map entry is dropped and the service can stop.
                finished(fromUri, this);
            }
        }
    }
}
