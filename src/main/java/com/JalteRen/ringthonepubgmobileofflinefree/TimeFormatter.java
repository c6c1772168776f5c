/*
 * Turns a millisecond count into a minutes-and-seconds label; minutes are never wrapped into
 * hours, so 3600000 gives "60:00".
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss"; an unknown (negative) time shows as "0:00". */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        // Fractions of a second are dropped, so 125999 ms gives 125 s, shown as "2:05". Locale.US
        // keeps the digits ASCII.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
