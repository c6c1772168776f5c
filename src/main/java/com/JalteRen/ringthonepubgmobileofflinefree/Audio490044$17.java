/*
 * Once track info for an item is looked up, closes dialog 3 and fills the activity's track fields
 * from the item and the info. It then refreshes the views and opens dialog 2; a null result leaves
 * artist, album and year empty.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

/*
    Shows the track info dialog for an audio item once its track info
    has been looked up.
*/
final class Audio490044$17 implements TrackInfoCallback
{
  final AudioItem item;
  final Audio490044 this$0;

  Audio490044$17(Audio490044 activity, AudioItem audioitem)
  {
    this$0 = activity;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    Audio490044.resetTitleBlink(this$0);

    this$0.trackTitle = item.title;
    if (trackinfo != null)
    {
      this$0.trackArtist = trackinfo.artist;
      this$0.trackAlbum = trackinfo.album;
      this$0.trackYear = trackinfo.year;
    } else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    // This callback never sets the shoutcast field from the info, so it is cleared.
    this$0.trackShoutcast = "";
    this$0.trackDescription = item.description;
    Audio490044.updateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;

    Audio490044.refreshTrackInfo(this$0);
    this$0.showDialog(2);
  }
}
