/*
 * Runnable that shows dialog 2 using only the item's own title and description, with the artist,
 * album, year and shoutcast fields set to empty strings. It removes dialog 3 first and calls
 * Audio490043 helpers before and after filling the fields.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio490043 audio;

    final AudioItem item;

    TrackInfoFallbackRunnable(Audio490043 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio490043.access$5300(audio);
        Audio490043.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio490043.access$5100(audio);

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
