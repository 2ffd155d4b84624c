/*
 * Runnable that fills the owner's track info fields from the item alone, using its title and
 * description and blanking artist, album, year and shoutcast, then calls initTrackInfo and shows
 * dialog 2.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597860ShowInfoTask implements Runnable {
	final Audio597860 owner;
	final AudioItem item;

	Audio597860ShowInfoTask(Audio597860 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopProgressWait();
		owner.setUpActionBarForShowingTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.initTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
