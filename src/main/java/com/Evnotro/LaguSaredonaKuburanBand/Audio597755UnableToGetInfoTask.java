/*
 * Runnable for the UI thread that closes dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.widget.Toast;

final class Audio597755UnableToGetInfoTask implements Runnable {
    final Audio597755 activity;

    Audio597755UnableToGetInfoTask(Audio597755 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
