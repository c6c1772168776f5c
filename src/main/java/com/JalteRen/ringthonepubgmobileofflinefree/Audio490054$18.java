/*
 * Shows the captured item's title and description with artist, album, year and shoutcast blank,
 * matching what Audio490054$17 does for a null TrackInfo.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490054$18 implements Runnable
{
  final Audio490054 this$0;
  final AudioItem val$item;

  Audio490054$18(Audio490054 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown, the same order Audio490054$17 uses.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.clearTrackInfoViews();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
