package com.JalteRen.ringthonepubgmobileofflinefree;

/** Hands the tags that AssetInfoTask or HtmlInfoTask found for one track to the screen that asked. */
final class TrackInfoReceiver
  implements TrackInfoCallback
{
  final TrackInfoHost audio;
  final AudioItem item;

  TrackInfoReceiver(TrackInfoHost audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.showTagInfo(this.item, trackInfo);
  }
}
