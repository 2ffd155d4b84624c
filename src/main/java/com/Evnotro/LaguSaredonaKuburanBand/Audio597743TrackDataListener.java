package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597743TrackDataListener implements MetadataFetchTask.DataListener {
	final Audio597743 owner;
	final AudioItem item;
	
	Audio597743TrackDataListener (Audio597743 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onData (StreamStatus status) {
		owner.showTrackInfo (item, status);
	}
	
	@Override
	public final void onError (String url, int errorCode) {
		// Only error codes -3 and -1 keep the failed URL on the owner; any other failure code is
		// dropped, and a successful load never touches it.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = url;
		}
		// The wait ends with the error toast, so the progress dialog never hangs.
		owner.stopProgressWait ();
		owner.runOnUiThread (new Audio597743UnableToGetInfoTask (owner));
	}
}
