/*
 * Fills the owner's track info fields from a TrackInfo result for one AudioItem and shows them:
 * title and description come from the item, artist, album and year from the result or empty
 * strings when it is null, and the Shoutcast field is cleared.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490041$17 implements TrackInfoCallback {
    final Audio490041 owner;
    final AudioItem item;
    
    Audio490041$17(final Audio490041 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first; dialog 2 is shown only after the fields and views have been
        // updated.
        this.owner.removeDialog(3);
        Audio490041.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio490041.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio490041.showTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
