/*
 * Listener that passes metadata fetch results for one stored AudioItem back to the Audio490038
 * activity, which shows the metadata through showTrackInfo; failures are checked by code.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490038$16
  implements MetadataFetchTask.TrackListener
{
  final Audio490038 activity;
  final AudioItem item;

  Audio490038$16(Audio490038 paramAudio490038, AudioItem paramAudioItem)
  {
    this.activity = paramAudio490038;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    this.activity.showTrackInfo(this.item, paramStreamMetadata);
  }

  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    // Only codes -1 and -3 reach the assignment, through the empty case; any other code returns
    // first.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = paramString;
  }
}
