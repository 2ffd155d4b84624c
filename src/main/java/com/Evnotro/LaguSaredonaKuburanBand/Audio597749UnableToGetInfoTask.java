/*
 * Run on the UI thread after a metadata fetch error: removes dialog 3 and shows a long toast
 * saying track info is unavailable.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.widget.Toast;

final class Audio597749UnableToGetInfoTask implements Runnable {
	final Audio597749 owner;

    Audio597749UnableToGetInfoTask(final Audio597749 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
