/*
 * Removes dialog 3 and shows a long toast, as duration 1 is Toast.LENGTH_LONG, saying track info
 * could not be obtained.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.widget.Toast;

final class Audio490041$19 implements Runnable {
    final Audio490041 owner;
    
    Audio490041$19(final Audio490041 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
