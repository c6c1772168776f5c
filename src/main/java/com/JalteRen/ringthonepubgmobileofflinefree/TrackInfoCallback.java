/*
 * Single-method callback that delivers a lookup's result to the screen that started it.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

/**
 * Receives the tags found by AssetInfoTask or HtmlInfoTask, on the main thread. Null means
 * nothing was found.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
