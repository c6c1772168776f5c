/*
 * Fallback path that closes dialog 3 and shows dialog 2 with only the item's title and
 * description. Artist, album, year and shoutcast are cleared.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490050$18 implements Runnable {
    final Audio490050 this$0;
    final AudioItem item;

    Audio490050$18(Audio490050 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio490050.access$5300(this$0);
        Audio490050.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        Audio490050.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
