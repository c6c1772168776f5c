/*
 * Posted to an activity to remove dialog 3 and show a toast saying the track info could not be
 * obtained.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Activity audio;

  TrackInfoErrorRunnable(Activity audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
