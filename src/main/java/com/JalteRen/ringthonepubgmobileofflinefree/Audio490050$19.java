/*
 * Failure path that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.widget.Toast;

final class Audio490050$19 implements Runnable {
    final Audio490050 this$0;

    Audio490050$19(Audio490050 audio){
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
