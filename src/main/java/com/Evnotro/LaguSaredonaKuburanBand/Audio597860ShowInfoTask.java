package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * Runnable that opens the track info dialog with only the item's own title and description,
 * leaving the fetched fields blank.
 */
final class Audio597860ShowInfoTask implements Runnable {
	@SuppressWarnings("hiding")
	final Audio597860 owner;
	@SuppressWarnings("hiding")
	final AudioItem item;

	Audio597860ShowInfoTask(Audio597860 owner2, AudioItem item2) {
		this.owner = owner2;
		this.item = item2;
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
