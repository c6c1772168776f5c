package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490037$17 implements TrackInfoCallback
{
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		activity.removeDialog(3);
		Audio490037.access$5300(activity);
		activity.trackTitle = item.title;
		// With no track info, artist, album and year are cleared so values from a previously shown
		// track do not appear.
		if (track != null)
		{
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
		Audio490037.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio490037.access$5500(activity);
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio490037 activity;

	Audio490037$17(Audio490037 this$0, AudioItem audioitem)
	{
		activity = this$0;
		item = audioitem;
	}
}
