/*
 * Shows the returned track info for one item: it removes dialog 3, fills the owner's track-info
 * fields, refreshes the views from them, and then opens dialog 2.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490036$17
	implements TrackInfoCallback {
	
	final Audio490036 owner;
	final AudioItem item;
	
	Audio490036$17(Audio490036 owner,
			AudioItem item) {
		
		super();
		this.owner = owner;
		this.item = item;
		
	} // end constructor

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Update the text with the track info just returned
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty so no
		// earlier item's values remain.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, and the description comes from the item, not
		// from the lookup.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.startTitleBlink();
		owner.showDialog(2);
		
	} // end onTrackInfo method
	
} // end TrackInfoCallback
