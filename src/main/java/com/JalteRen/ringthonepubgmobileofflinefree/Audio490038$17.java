/*
 * Callback that fills the activity's track-info fields for the stored AudioItem once track info
 * arrives, then rebuilds the text and shows dialog 2 after removing dialog 3 and dismissing the
 * progress indicator.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490038$17
  implements TrackInfoCallback
{
  final Audio490038 activity;
  final AudioItem item;

  Audio490038$17(Audio490038 paramAudio490038, AudioItem paramAudioItem)
  {
    this.activity = paramAudio490038;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.dismissTrackInfoProgress();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked so values from a
    // previously shown track are not kept.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The text is rebuilt only after every field is set, so the dialog shows this track's values.
    this.activity.updateTrackInfoText();
    this.activity.showingTrackInfo = true;
    this.activity.refreshTrackInfo();
    this.activity.showDialog(2);
  }
}
