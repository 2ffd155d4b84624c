package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597745TrackDataListener implements TrackDataLoader.DataListener {
	final Audio597745 owner;
	final AudioItem item;
	
	Audio597745TrackDataListener (Audio597745 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDataLoaded (TrackInfo2 trackInfo) {
		owner.onTrackDataLoaded (item, trackInfo);
	}
	
	@Override
	public final void onLoadFailed (String html, int errorCode) {
		// Only error codes -3 and -1 keep the failed html on the owner; any other failure code is
		// dropped, and a successful load never touches it.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastHtml = html;
		}
	}
}
