/*
 * Takes a lookup result for one AudioItem and copies it into Audio490037's track fields, then
 * removes dialog 3 and shows dialog 2. Like TrackInfoFailedRunnable, it first clears the pending
 * task and item.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class TrackInfoListener implements TrackInfoCallback
{
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		activity.trackTitle = item.title;
		// With no track info, artist, album and year are cleared so values from a previously shown
		// track do not appear.
		if (track != null)
		{
			// These values may be null, since any TrackInfo field can be. The title always comes
			// from the item, not from the result.
			activity.trackArtist = track.artist;
			activity.trackAlbum = track.album;
			activity.trackYear = track.year;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio490037 activity;

	TrackInfoListener(Audio490037 this$0, AudioItem audioitem)
	{
		activity = this$0;
		item = audioitem;
	}
}
