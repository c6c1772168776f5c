/*
 * Runnable that removes dialog 3 and tells the user in a toast that track info could not be
 * fetched.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.widget.Toast;

final class Audio490038$19
  implements Runnable
{
  final Audio490038 activity;

  Audio490038$19(Audio490038 paramAudio490038)
  {
    this.activity = paramAudio490038;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
