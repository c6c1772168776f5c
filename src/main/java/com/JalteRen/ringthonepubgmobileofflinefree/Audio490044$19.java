package com.JalteRen.ringthonepubgmobileofflinefree;

import android.widget.Toast;

/*
    Closes the progress dialog and reports that the track info
    could not be fetched.
 */
final class Audio490044$19 implements Runnable
{
  final Audio490044 this$0;

  Audio490044$19(Audio490044 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, com.JalteRen.ringthonepubgmobileofflinefree.R.string.unable_to_get_track_info, 1).show();
  }
}
