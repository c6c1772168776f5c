package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490037$18 implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio490037.access$5300(activity);
		Audio490037.access$5500(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio490037.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio490037 activity;

	Audio490037$18(Audio490037 this$0, AudioItem audioitem)
	{
		activity = this$0;
		item = audioitem;
	}
}
