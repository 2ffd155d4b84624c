/*
 * Stops the owner's progress wait, then fills its track fields, with artist, album and year taken
 * from the TrackInfo result or left empty when that result is null. Title and description always
 * come from the item, and initTrackInfo runs only after every field is set.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * Callback that fills in the track info fields and shows the track info dialog.
 */
final class Audio597860TrackInfoCallback implements TrackInfoListener {
	final Audio597860 owner;
	final AudioItem item;

	Audio597860TrackInfoCallback(Audio597860 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopProgressWait();
		owner.trackInfoTitle = item.title;
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.initTrackInfo();
		owner.showingTrackInfo = true;
		// Unlike Audio597860ShowInfoTask, the action bar is set up after initTrackInfo rather than
		// before it.
		owner.setUpActionBarForShowingTrackInfo();
		owner.showDialog(2);
	}
}
