package com.Evnotro.LaguSaredonaKuburanBand;

import android.widget.Toast;

final class Audio597755UnableToGetInfoTask implements Runnable {
    final Audio597755 activity;

    Audio597755UnableToGetInfoTask(Audio597755 audio597755) {
        this.activity = audio597755;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
