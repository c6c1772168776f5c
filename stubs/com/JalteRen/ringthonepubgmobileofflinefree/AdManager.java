/*
 * Hides a non-null container and loads nothing; reset does nothing.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that the screens load a banner from. No ad service is built here:
 * the banner container stays empty and hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void load(Activity activity, LinearLayout container) {
        if (container != null) container.setVisibility(android.view.View.GONE);
    }

    public static void reset() {
    }
}
