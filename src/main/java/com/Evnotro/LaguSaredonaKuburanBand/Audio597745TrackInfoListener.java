/*
 * Fills the owner's track fields from one item and its looked-up info, then shows them. Dialog 3
 * and the wait end first, and artist, album and year are blanked when the info is null. Dialog 2
 * opens only after initTrackInfo has used the fields.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597745TrackInfoListener implements TrackInfoListener {
	final Audio597745 owner;
	final AudioItem item;
	
	Audio597745TrackInfoListener (Audio597745 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		owner.removeDialog (3);
		owner.stopProgressWait ();
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.initTrackInfo ();
		owner.showingTrackInfo = true;
		owner.setUpActionBarForShowingTrackInfo ();
		owner.showDialog (2);
	}
}
