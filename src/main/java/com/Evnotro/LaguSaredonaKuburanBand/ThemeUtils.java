package com.Evnotro.LaguSaredonaKuburanBand;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the app bar's theme and the colours the screens give their controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme resource an attribute of the context's theme names, or 0. */
    public static int resolveToolbarThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving follows references; an attribute the theme lacks gives 0, meaning no theme.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // Is 0 when the attribute holds a plain value rather than a resource reference.
        return value.resourceId;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or primary when it has none. */
    public static int getSecondaryTextColor(Context themed, int primary) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            // The primary colour is used when the theme does not set the secondary attribute.
            return a.getColor(0, primary);
        } finally {
            // Recycled in finally, so the array is released even when getColor throws on a value
            // that is not a colour.
            a.recycle();
        }
    }

    /** The colour an attribute of the context's theme names, or -1 when it names none. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // -1 is also opaque white (0xFFFFFFFF), so callers cannot tell "none" from white.
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }
}
