package com.JalteRen.ringthonepubgmobileofflinefree;

/*
    Receives the stream metadata for an audio item and shows its track info.
    On certain errors the returned html is kept.
*/
final class Audio490044$16 implements MetadataFetchTask.TrackListener
{
  final AudioItem item;
  final Audio490044 this$0;

  Audio490044$16(Audio490044 activity, AudioItem audioitem)
  {
    this$0 = activity;
    item = audioitem;
  }

  // Metadata was fetched successfully
  @Override
  public final void onMetadata(StreamMetadata streammetadata)
  {
    Audio490044.showTrackInfo(this$0, item, streammetadata);
  }

  // Metadata fetch failed
  @Override
  public final void onError(String html, int i)
  {
    // Only codes -3 and -1 keep the returned html. All other codes are ignored.
    switch (i)
    {
      case -3:
      case -1:
        this$0.lastHtml = html;
        break;
    }
  }
}
