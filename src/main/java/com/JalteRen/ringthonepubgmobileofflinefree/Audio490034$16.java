/*
 * A metadata listener bound to one Audio490034 activity and one AudioItem. It forwards each
 * metadata result, together with that item, to the activity, and it stores the returned HTML on
 * the activity only for result codes -3 and -1.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490034$16
        implements StreamMetadataLoader.TrackListener {
    final Audio490034 activity;
    final AudioItem item;

    @Override
    public final void onItemResult(StreamMetadata streamMetadata) {
        Audio490034.access$3300(activity, item, streamMetadata);
    }

    @Override
    public final void onPathResult(String lastBadHtml, int loadResult) {
        if (loadResult == -3 || loadResult == -1) {
            activity.lastBadHtml = lastBadHtml;
        }
    }

    Audio490034$16(Audio490034 audio490034, AudioItem audioItem) {
        activity =audio490034;
        item =audioItem;
    }
}
