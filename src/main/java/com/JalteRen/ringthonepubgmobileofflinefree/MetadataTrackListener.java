/*
 * Passes fetched stream metadata for one audio item to the activity, and on errors records the
 * failing URL on the activity.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class MetadataTrackListener implements MetadataFetchTask.TrackListener {
	final Audio490037 activity;
	final AudioItem item;

	MetadataTrackListener(Audio490037 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    // metadata callback
    @Override
    public final void onMetadata(StreamMetadata metadata) {
    	activity.showTrackInfo(item, metadata);
    }
    
    // error callback
    @Override
    public final void onError(String url, int errorID) {
    	// Only IDs -3 and -1 store the URL; any other error ID is ignored.
    	switch(errorID) {
    	case -3:
    	case -1:
        	// remember the url that failed
        	activity.lastBadHtml = url;
        	break;
    	}
    }
}
