/*
 * Runs when track info for the item arrives: it closes dialog 3, fills the info fields from the
 * result and the item, and then shows dialog 2.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490050$17 implements CompletionListener {
    final Audio490050 this$0;
    final AudioItem item;

    Audio490050$17(Audio490050 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onComplete(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio490050.access$5300(this$0);
		// Show the track info dialog. A null result leaves the track details empty.
        this$0.infoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        Audio490050.access$5100(this$0);
        // The flag is set before access$5500 and showDialog(2) run.
        this$0.showingTrackInfo = true;
        Audio490050.access$5500(this$0);
        this$0.showDialog(2);
    }

}
