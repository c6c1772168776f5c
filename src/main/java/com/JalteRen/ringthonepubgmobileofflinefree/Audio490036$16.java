/*
 * Passes one item's metadata fetch results on to the owning screen's showTrackInfo, and keeps some
 * error messages in lastBadHtml.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490036$16 
	implements MetadataFetchTask.TrackListener {
	
	final Audio490036 owner;
	final AudioItem item;
	
	Audio490036$16(Audio490036 owner,
			AudioItem item) {
		
		super();
		this.owner = owner;
		this.item = item;
		
	} // end constructor

	@Override
	public final void onMetadata(StreamMetadata data) {
		owner.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message; any other code is ignored with no effect on the
		// owner.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		}
	} // end onError method
	
}
