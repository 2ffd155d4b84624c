package com.Evnotro.LaguSaredonaKuburanBand;

import android.content.Context;

/**
 * Player settings of the app.
 */
public class PodcastPreferences {

    /** The streaming player is the only one the app has. */
    public static PlayerType getPlayerType(Context context) {
        // The context is never read; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
