/*
 * Listener passed to MetadataFetchTask for one AudioItem. onMetadata forwards the metadata
 * together with the item to an Audio490043 helper. onResult stores the result text in
 * audio.lastHtml only for codes -3 and -1 and leaves it unchanged for any other code.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class TrackInfoLoadCallback implements MetadataFetchTask.TrackListener {

    final Audio490043 audio;

    final AudioItem item;

    TrackInfoLoadCallback(Audio490043 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see com.JalteRen.ringthonepubgmobileofflinefree.MetadataFetchTask.TrackListener#onMetadata(com.JalteRen.ringthonepubgmobileofflinefree.StreamMetadata)
     */
    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio490043.access$3300(audio, item, metadata);
    }

    /* (non-Javadoc)
     * @see com.JalteRen.ringthonepubgmobileofflinefree.MetadataFetchTask.TrackListener#onResult(java.lang.String, int)
     */
    @Override
    public final void onResult(String result, int code) {
        if ((code == -3)
            || (code == -1)) {
            audio.lastHtml = result;
        }
    }
}
