/*
 * Runnable that shows the track-info dialog for the stored AudioItem with only its title and
 * description, blanking the artist, album, year and shoutcast fields.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490038$18
  implements Runnable
{
  final Audio490038 activity;
  final AudioItem item;

  Audio490038$18(Audio490038 paramAudio490038, AudioItem paramAudioItem)
  {
    this.activity = paramAudio490038;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.dismissTrackInfoProgress();
    // Here the refresh runs before the fields change, whereas the TrackInfoCallback path refreshes
    // after setting them.
    this.activity.refreshTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoText();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
