package com.JalteRen.ringthonepubgmobileofflinefree;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups, so a screen can hold and cancel any of them.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
