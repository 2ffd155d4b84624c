/*
 * Fills the owner's track fields from one AudioItem, leaving artist, album, year and shoutcast
 * empty, then marks track info as showing and opens dialog 2.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597749ShowTrackInfoTask implements Runnable {
	final Audio597749 owner;
	final AudioItem item;

    Audio597749ShowTrackInfoTask(final Audio597749 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Like the TrackInfoListener path with null info, but setUpActionBarForShowingTrackInfo here
     * runs before the fields are set.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopProgressWait();
        this.owner.setUpActionBarForShowingTrackInfo();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // initTrackInfo runs only after every track field has been assigned, and the showing flag
        // is set before dialog 2 opens.
        this.owner.initTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
