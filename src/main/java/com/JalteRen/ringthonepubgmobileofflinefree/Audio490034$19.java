/*
 * A Runnable that closes dialog 3 and shows the unable-to-get-track-info message as a Toast; the
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.widget.Toast;

final class Audio490034$19
        implements Runnable {
    final Audio490034 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio490034$19(Audio490034 audio490034) {
        activity =audio490034;
    }
}
