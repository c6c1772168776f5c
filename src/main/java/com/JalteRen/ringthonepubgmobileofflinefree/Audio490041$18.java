/*
 * Shows track info for one AudioItem when no details are available: only the item's title and
 * description are set, the other fields are emptied, then the views are refreshed and dialog 2 is
 * shown.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490041$18 implements Runnable {
    final Audio490041 owner;
    final AudioItem item;
    
    Audio490041$18(final Audio490041 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio490041.resetTrackInfo(this.owner);
        // Here the dialog setup runs before the fields are filled, unlike in the TrackInfo
        // callback.
        Audio490041.showTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio490041.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
