/*
 * Clears the pending lookup on Audio490037, fills its track fields from the AudioItem alone with
 * every tag blank, and replaces dialog 3 with dialog 2.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class TrackInfoFailedRunnable implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		// Only the title and description come from the item. The tag fields are set to empty
		// strings, so nothing from an earlier track is shown.
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio490037 activity;

	TrackInfoFailedRunnable(Audio490037 this$0, AudioItem audioitem)
	{
		activity = this$0;
		item = audioitem;
	}
}
