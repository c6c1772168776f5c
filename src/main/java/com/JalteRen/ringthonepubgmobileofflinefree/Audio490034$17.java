/*
 * A track-info callback that removes dialog 3, fills the activity's track fields from the bound
 * item and the loaded info, then sets showingTrackInfo and shows dialog 2.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490034$17
        implements TrackInfoCallback {
    final Audio490034 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio490034.access$5300(activity);
        // With no info, only the item's title and description are used and the other fields are
        // blanked. With info, artist, album and year come from it. In both cases trackShoutcast is
        // empty.
        if (trackInfo == null) {
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
        } else {
            activity.trackTitle = item.title;
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
        }
        Audio490034.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio490034.access$5500(activity);
        activity.showDialog(2);
    }

    Audio490034$17(Audio490034 audio490034, AudioItem audioItem) {
        activity =audio490034;
        item =audioItem;
    }
}
