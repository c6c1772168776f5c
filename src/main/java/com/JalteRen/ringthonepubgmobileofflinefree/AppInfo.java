package com.JalteRen.ringthonepubgmobileofflinefree;

import android.content.Context;

/** The app's name, for share texts that have nothing better. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appId) {
        if (appId > 0) return context.getString(appId);
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
