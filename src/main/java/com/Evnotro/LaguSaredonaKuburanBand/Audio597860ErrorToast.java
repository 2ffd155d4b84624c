/*
 * Runnable for the UI thread that removes dialog 3 on the owning Audio597860 and shows a long
 * toast saying track info could not be fetched.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.widget.Toast;

final class Audio597860ErrorToast implements Runnable {
	final Audio597860 owner;

	Audio597860ErrorToast(Audio597860 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
