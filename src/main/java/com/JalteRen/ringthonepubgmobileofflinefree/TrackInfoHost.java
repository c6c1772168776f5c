package com.JalteRen.ringthonepubgmobileofflinefree;

/** A screen that shows the tags a TrackInfoReceiver got for one of its tracks in its info dialog 2. */
interface TrackInfoHost {
    void showTagInfo(AudioItem item, TrackInfo info);
}
