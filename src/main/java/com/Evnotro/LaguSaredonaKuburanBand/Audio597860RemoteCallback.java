package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * Callback that receives the result of a remote track info request.
 */
final class Audio597860RemoteCallback implements MetadataFetchTask.DataListener {
	final Audio597860 owner;
	final AudioItem item;

	Audio597860RemoteCallback(Audio597860 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onData(StreamStatus status) {
		// Every successful result goes to the owner's Shoutcast/Live365 handling.
		owner.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Keep the URL only for error codes -3 and -1
		if (errorCode == -3 ||
			errorCode == -1) {
			owner.lastBadHtml = url;
		}
		// The wait ends with the error toast, so the progress dialog never hangs.
		owner.stopProgressWait();
		owner.runOnUiThread(new Audio597860ErrorToast(owner));
	}
}
