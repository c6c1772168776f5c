/*
 * Reads track tags off the main thread. doInBackground points a MediaMetadataRetriever at the URL
 * and hands it to TrackInfo.read. onPostExecute passes the result, or null on failure, to the
 * callback.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
public class HtmlInfoTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;

    public HtmlInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path.
                retriever.release();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
