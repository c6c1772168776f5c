/*
 * Receives metadata fetch results for one audio item, passing metadata to the activity through
 * access$3300 and storing the status text of errors with code -3 or -1 in lastBadHtml.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490037$16 implements MetadataFetcher.TrackListener
{
	@Override
	public final void onMetadata(StreamMetadata meta)
	{
		Audio490037.access$3300(activity, item, meta);
	}

	@Override
	public final void onError(String status, int code)
	{
		if (code == -3 || code == -1)
		{
			activity.lastBadHtml = status;
		}
	}

	final AudioItem item;
	final Audio490037 activity;

	Audio490037$16(Audio490037 this$0, AudioItem audioitem)
	{
		activity = this$0;
		item = audioitem;
	}
}
