/*
 * Fills the activity's track info from the item alone, blanking artist, album, year and shoutcast,
 * then refreshes the labels and shows dialog 2 after removing dialog 3.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio490047 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio490047 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
    	activity.removeDialog(3);
    	activity.clearTrackInfo();
    	activity.showTrackInfoPanel();
    	activity.trackInfoTitle = item.title;
    	// Only the title and description come from the item here.
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	activity.updateTrackInfoLabels();
    	activity.showingTrackInfo = true;
    	activity.showDialog(2);
	}
}
