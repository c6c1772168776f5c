/*
 * TrackInfoCallback that removes dialog 3 and shows dialog 2 after filling the activity's track
 * info fields. Title and description always come from the AudioItem; artist, album and year come
 * from the TrackInfo, or are set to empty strings when it is null, and shoutcast is always
 * cleared. Audio490043 helpers run before the fields are filled, after they are filled, and just
 * before the dialog is shown.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class TrackInfoReadyCallback implements TrackInfoCallback {

    final Audio490043 audio;

    final AudioItem item;

    TrackInfoReadyCallback(Audio490043 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see com.JalteRen.ringthonepubgmobileofflinefree.TrackInfoCallback#onTrackInfo(com.JalteRen.ringthonepubgmobileofflinefree.TrackInfo)
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio490043.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        Audio490043.access$5100(audio);
        
        audio.showingTrackInfo = true;
        Audio490043.access$5500(audio);
        audio.showDialog(2);
    }
}
