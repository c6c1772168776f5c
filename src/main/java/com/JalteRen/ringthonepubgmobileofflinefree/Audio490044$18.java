/*
 * Shows dialog 2 for an item with only its title and description, after closing dialog 3 and
 * resetting the title blink; artist, album, year and shoutcast are blanked.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

/*
    Shows the track info dialog for an audio item without any
    fetched track info.
*/
final class Audio490044$18 implements Runnable
{
  final AudioItem item;
  final Audio490044 this$0;

  Audio490044$18(Audio490044 activity, AudioItem audioitem)
  {
    this$0 = activity;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio490044.resetTitleBlink(this$0);

    this$0.trackTitle = item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = item.description;
    Audio490044.updateTrackInfoViews(this$0);
    // Set before refreshTrackInfo runs, in the same order as the track info callback.
    this$0.showingTrackInfo = true;

    Audio490044.refreshTrackInfo(this$0);
    this$0.showDialog(2);
  }
}
