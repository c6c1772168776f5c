/*
 * A Runnable that closes dialog 3 and shows dialog 2 with the bound item's title and description,
 * leaving the other track fields empty. Unlike the track-info callback, it calls access$5500
 * before filling the fields, not after.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490034$18
        implements Runnable {
    final Audio490034 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio490034.access$5300(activity);
        Audio490034.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio490034.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio490034$18(Audio490034 audio490034, AudioItem audioItem) {
        activity =audio490034;
        item =audioItem;
    }
}
