package com.JalteRen.ringthonepubgmobileofflinefree;

/**
 * Forwards metadata results for one AudioItem to the activity.
 */
final class MetadataTrackListener implements MetadataFetcher.TrackListener {
	final Audio490047 activity;
	final AudioItem item;

	MetadataTrackListener(Audio490047 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    // metadata callback
    @Override
    public final void onTrackMetadata(StreamMetadata metadata) {
    	activity.showTrackInfo(item, metadata);
    }
    
    // error callback
    @Override
    public final void onTrackMetadataError(String url, int errorID) {
    	// Only error ids -3 and -1 record the failed url. Every other id is ignored.
    	switch(errorID) {
    	case -3:
    	case -1:
        	// remember the url that failed
        	activity.lastBad7Html = url;
        	break;
    	}
    }
}
