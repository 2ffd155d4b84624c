package com.Evnotro.LaguSaredonaKuburanBand;

// Receives track information, or an error message, for an audio item.

final class Audio597767TrackDataListener implements MetadataFetchTask.DataListener
{
	final Audio597767 activity;
	final AudioItem item;

	Audio597767TrackDataListener(Audio597767 activity, AudioItem item) 
	{
		this.activity = activity;
		this.item = item;
	}

	// OVERRIDES

	@Override
	public final void onData(StreamStatus status)
	{
		// The status is passed on unchanged, together with the item this listener was made for.
		// The activity decides what to show from it.
		activity.showTrackInfo(item, status);
	}

	// Error reporting
	
	// Keeps the message for error codes -3 and -1.
	@Override
	public final void onError(String url, int errorCode)
	{
		switch (errorCode)
		{
			// For these two codes the url argument is what gets stored, not a separate message
			// text.
			case -3:
			case -1:
			{
				// Other error codes are ignored and leave the previous message in place.
				activity.lastErrorHtml = url;
				break;
			}
		}
		// Whatever the code, the wait ends with the message that no track info could be got.
		activity.stopProgressWait();
		// runOnUiThread puts the dialog removal and the toast on the UI thread, whichever thread
		// calls onError.
		activity.runOnUiThread(new Audio597767UnableToGetInfoTask(activity));
	}

}
