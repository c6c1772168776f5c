/*
 * Load callback for one captured item: a ready track's data goes to Audio490054.showTrackInfo, and
 * an error with code -1 or -3 keeps the returned HTML in lastBad7Html.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490054$16 implements TrackLoader.LoadCallback {
	final Audio490054 this$0;
	final AudioItem val$item;
	
	Audio490054$16(Audio490054 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackReady(ItemData itemData)
	{
		Audio490054.showTrackInfo(this$0, val$item, itemData);
	}

	@Override
	public final void onFileError(String html, int errorCode)
	{
		// Other error codes are ignored, leaving lastBad7Html unchanged.
		switch (errorCode) {
		case -1:
		case -3:
			this$0.lastBad7Html = html;
			break;
		}
	}
}
