package com.Evnotro.LaguSaredonaKuburanBand;

import android.widget.Toast;

// Closes the progress dialog and tells the user that no track info was found.

final class Audio597767UnableToGetInfoTask implements Runnable
{

	final Audio597767 activity;

	Audio597767UnableToGetInfoTask(Audio597767 activity) 
	{
		this.activity = activity;
	}
	
	// OVERRIDES

	@Override
	public final void run()
	{
		// Only dialog 3 is removed. The track info fields are left untouched, and no other dialog
		// is shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
