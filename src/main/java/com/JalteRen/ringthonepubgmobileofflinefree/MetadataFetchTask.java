/*
 * Fetches and parses one stream's status line in the background, then reports on the main thread.
 * doInBackground builds the page URL from the stream URL, reads the whole body, strips the HTML
 * and splits the text into seven fields. A failure returns an empty StreamMetadata and may set
 * errorCode; onPostExecute turns that code into an onError call before onMetadata.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page (7.html on the stream's host and port). Its body is
 * one line: current listeners, status (1 = online), peak listeners, max listeners, unique
 * listeners, bitrate, song title.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    /**
     * Called on the main thread. onError (code -1: no status page, -3: not a status line) comes
     * first, then onMetadata, which always comes and gets StreamMetadata.empty() on failure.
     */
    public interface TrackListener {
        void onMetadata(StreamMetadata metadata);

        /**
         * The default does nothing, so a listener only has to implement onMetadata.
         */
        default void onError(String url, int code) {
        }
    }

    // SHOUTcast servers answer 7.html only to browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 5000;

    private final TrackListener listener;
    private String url;
    /**
     * Stays 0 until a failure sets -1 or -3. Network errors leave it at 0, so they raise no
     * onError.
     */
    private int errorCode;

    public MetadataFetchTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return StreamMetadata.empty();
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();

            // The line may be wrapped in <html><body>; the title may hold commas and entities.
            String line = Html.fromHtml(body.toString("UTF-8")).toString().trim();
            // The limit of 7 keeps commas inside the title: "5,1,10,100,4,128,A, B" gives
            // fields[6] = "A, B".
            String[] fields = line.split(",", 7);
            if (fields.length < 7) {
                errorCode = -3;
                return StreamMetadata.empty();
            }
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.description = fields[6];
            return metadata;
        } catch (NumberFormatException e) {
            errorCode = -3;
            return StreamMetadata.empty();
        } catch (IOException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onMetadata((StreamMetadata) result);
    }
}
