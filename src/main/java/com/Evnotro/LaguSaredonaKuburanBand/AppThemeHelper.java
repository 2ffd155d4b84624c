package com.Evnotro.LaguSaredonaKuburanBand;

import android.content.Context;

/**
 * The app's theme as the screens name it: this app has one theme, and its name is the app's name.
 */
public final class AppThemeHelper {

    private AppThemeHelper() {
    }

    /** The index of the app's theme; this app has one, index 0. */
    public static int getThemeIndex(Context context) {
        return 0;
    }

    /** The app's name, shown for the theme of the given index. */
    public static String getAppName(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }
}
