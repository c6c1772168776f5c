package com.JalteRen.ringthonepubgmobileofflinefree;

final class TrackInfoReceiver
  implements TrackInfoCallback
{
  final Audio490035 audio;
  final AudioItem item;

  TrackInfoReceiver(Audio490035 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the timeout cancelled before dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.cancelTrackInfoTimeout();
    this.audio.trackInfoTitle = this.item.title;
    // Null info clears artist, album and year to empty strings, so values from an earlier track
    // are not shown.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    // Runs after the fields and views are updated, just before dialog 2 is shown.
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
