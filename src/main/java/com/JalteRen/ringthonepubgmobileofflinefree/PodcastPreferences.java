/*
 * Reads the saved player type from the default shared preferences and turns the stored name back
 * into a PlayerType.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player type chosen in the app's default preferences (key PLAYER_TYPE), STREAM if none. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored text matches no PlayerType name.
        return PlayerType.valueOf(name);
    }
}
