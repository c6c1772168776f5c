/*
 * Adapts a metadata fetch for one AudioItem back to its Audio490041 owner: metadata goes to the
 * owner's static showTrackInfo along with the item, and certain errors leave their text in the
 * owner's lastBadHtml.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490041$16 implements MetadataFetchTask.TrackListener {
    final Audio490041 owner;
    final AudioItem item;
    
    Audio490041$16(final Audio490041 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        Audio490041.showTrackInfo(this.owner, this.item, streamMetadata);
    }
    
    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the returned text.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
