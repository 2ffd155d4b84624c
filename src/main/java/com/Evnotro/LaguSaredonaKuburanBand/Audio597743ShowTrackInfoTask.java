/*
 * Shows the info dialog for a track that has no extra metadata. It drops dialog 3 and the progress
 * wait, sets the title and description from the item, blanks every other field, and then opens
 * dialog 2.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597743ShowTrackInfoTask implements Runnable {
	final Audio597743 owner;
	final AudioItem item;
	
	Audio597743ShowTrackInfoTask (Audio597743 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run () {
		owner.removeDialog (3);
		owner.stopProgressWait ();
		owner.setUpActionBarForShowingTrackInfo ();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.initTrackInfo ();
		owner.showingTrackInfo = true;
		owner.showDialog (2);
	}
}
