/*
 * Drops dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.widget.Toast;

final class Audio597745UnableToGetInfoTask implements Runnable {
	final Audio597745 owner;
	
	Audio597745UnableToGetInfoTask (Audio597745 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run () {
		owner.removeDialog (3);
		Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
}
