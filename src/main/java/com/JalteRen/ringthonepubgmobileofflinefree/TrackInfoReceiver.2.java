/*
 * Fills the activity's track info from a loaded result plus the item's title and description, then
 * shows the info panel and dialog 2 after removing dialog 3.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Audio490047 activity;
	final AudioItem item;

	TrackInfoReceiver(Audio490047 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(BasicTrackInfo trackInfo) {
    	activity.removeDialog(3);
    	activity.clearTrackInfo();
    	activity.trackInfoTitle = item.title;
    	// A null result still shows the panel, with artist, album and year set to empty strings.
    	if(trackInfo != null) {
        	activity.trackInfoArtist = trackInfo.artist;
        	activity.trackInfoAlbum = trackInfo.album;
        	activity.trackInfoYear = trackInfo.year;
    	}
    	else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
    	}
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	activity.updateTrackInfoLabels();
    	activity.showingTrackInfo = true;
       	activity.showTrackInfoPanel();
    	activity.showDialog(2);
	}
}
