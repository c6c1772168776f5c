/*
 * Callback for loading one audio item: successful data is passed to the owning Audio490050
 * together with the item.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

/** Receives the loaded item data, or an error, for an audio item. */
final class Audio490050$16 implements MetadataFetchTask.LoadCallback {
    final Audio490050 this$0;
    final AudioItem item;

    Audio490050$16(Audio490050 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ItemData itemdata)
    {
        Audio490050.access$3300(this$0, item, itemdata);
    }

    @Override
    public final void onError(String errorMessage, int resId)
    {
        // Only the codes -3 and -1 keep the error message in lastHtml. Every other code discards
        // it.
        if (resId != -3 && resId != -1)
        {
            return;
        } else
        {
            this$0.lastHtml = errorMessage;
            return;
        }
    }
}
