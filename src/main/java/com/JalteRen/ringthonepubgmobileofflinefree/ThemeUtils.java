/*
 * Helpers that resolve theme attributes and derive tint colours from a theme style's primary text
 * colour.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours from the theme. A theme style's "handle" is the primary text colour of that style,
 * which is the active tint; the inactive tint is the same colour at half its alpha.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at, 0 if none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed; resourceId is 0 when the attribute holds
        // a literal value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static int getThemeStyle(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary});
        try {
            // White is returned when the style defines no textColorPrimary. recycle sits in
            // finally, so the TypedArray is returned even if getColor throws.
            return array.getColor(0, Color.WHITE);
        } finally {
            array.recycle();
        }
    }

    public static int getPrimaryColor(int style) {
        // The style value already is the colour, so it is returned unchanged.
        return style;
    }

    public static int getInactiveColor(int style, int fallback) {
        if (style == 0) return fallback;
        // Only alpha changes, rounded down, so opaque white 0xFFFFFFFF becomes 0x7FFFFFFF.
        return Color.argb(Color.alpha(style) / 2, Color.red(style), Color.green(style), Color.blue(style));
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A nonzero resourceId means the attribute points at a colour resource, which is loaded;
        // otherwise data holds the colour itself.
        if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId);
        }
        return value.data;
    }
}
