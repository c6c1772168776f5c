/*
 * Holds the title, artist, album and year tags, read through the platform's
 * MediaMetadataRetriever. read neither sets the retriever's data source nor releases it; both are
 * left to the caller.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an asset or a remote file. Any field may be null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is set. Null when it has none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A partial result is kept: if only the year is found, the other three fields stay null.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
