/*
 * Shows track info built from the item alone: it removes dialog 3, stops the timeout, fills the
 * title and description from the item, blanks artist, album, year and Shoutcast fields, refreshes
 * the views and shows dialog 2.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class TrackInfoFallback
  implements Runnable
{
  final Audio490035 audio;
  final AudioItem item;

  TrackInfoFallback(Audio490035 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.cancelTrackInfoTimeout();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
