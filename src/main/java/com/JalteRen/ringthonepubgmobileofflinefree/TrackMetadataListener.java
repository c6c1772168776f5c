/*
 * Receives MetadataFetchTask results for one item: metadata goes to showTrackInfo, and errors with
 * codes -3 or -1 store the returned html in lastBadHtml, while other codes are ignored.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class TrackMetadataListener
  implements MetadataFetchTask.TrackListener
{
  final Audio490035 audio;
  final AudioItem item;

  TrackMetadataListener(Audio490035 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }
}
