package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service, which is not rebuilt here: the screens call it where ads would
 * load, and it shows none.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load an ad into the screen's ad layout; the layout stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads shown; there are none. */
    public static void refresh() {
    }
}
