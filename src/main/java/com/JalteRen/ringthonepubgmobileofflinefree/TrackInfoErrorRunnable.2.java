/*
 * Runnable that removes dialog 3 from Audio490043 and shows a long toast saying track info could
 * not be fetched; it touches the activity's UI, so it has to run on the UI thread.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio490043 audio;

    TrackInfoErrorRunnable(Audio490043 audio) {
        this.audio = audio;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
            audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
                .show();
    }
}
