package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490036$18
	implements Runnable {

	final Audio490036 owner;
	final AudioItem item;
	
	Audio490036$18(Audio490036 owner,
			AudioItem item) {
		
		super();
		this.owner = owner;
		this.item = item;
		
	} // end constructor

	@Override
	public final void run() {
		// no track info available, so show the track info
		// with only the item's own title and description
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.startTitleBlink();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	} // end run override
	
} // end Runnable
