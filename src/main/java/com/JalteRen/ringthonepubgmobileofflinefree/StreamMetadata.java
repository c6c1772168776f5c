/*
 * Plain holder of listener counts, bitrate and the current song text of a stream, filled in
 * through its public and package-private fields.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

/**
 * Status of a live stream as its server reports it. The shared empty() instance stands for "no
 * metadata" and is compared by reference.
 */
public class StreamMetadata {
    /**
     * One shared instance; callers test for it with ==, so it must never be replaced by another
     * object.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Non-zero when the stream is online. */
    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;

    String description = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The current song text, "" when there is none. */
    public String getDescription() {
        return description;
    }
}
