/*
 * Fills the Audio490054 track-info fields for the captured item from a TrackInfo result, then
 * removes dialog 3 and shows dialog 2. A null result blanks artist, album and year.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490054$17 implements CompletionListener {
	final Audio490054 this$0;
	final AudioItem val$item;
	
	Audio490054$17(Audio490054 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Old values are reset and the views cleared first, so nothing from a previous track
		// lingers.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.clearTrackInfoViews();
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
		}
		// Views are refreshed only after every field is set, and the showing flag is set before
		// the dialog opens.
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
