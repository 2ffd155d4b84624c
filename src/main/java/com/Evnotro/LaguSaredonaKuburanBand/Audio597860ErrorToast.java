package com.Evnotro.LaguSaredonaKuburanBand;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio597860ErrorToast implements Runnable {
	@SuppressWarnings("hiding")
	final Audio597860 owner;

	Audio597860ErrorToast(Audio597860 owner2) {
		this.owner = owner2;
	}

	@Override
	public final void run() {
		// Closes dialog 3 first so it does not stay open behind the error toast.
		owner.removeDialog(3);
		int duration = Toast.LENGTH_LONG;
		Toast.makeText(owner, R.string.unable_to_get_track_info, duration).show();
	}
}
