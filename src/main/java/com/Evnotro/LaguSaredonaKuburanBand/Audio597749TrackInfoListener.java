/*
 * Ends the wait by removing dialog 3, copies title and description from the item and artist, album
 * and year from the fetched info, then shows dialog 2.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597749TrackInfoListener implements TrackInfoListener {
	final Audio597749 owner;
	final AudioItem item;

    Audio597749TrackInfoListener(final Audio597749 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopProgressWait();
        this.owner.trackTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year overwritten by
        // empty strings.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.initTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.setUpActionBarForShowingTrackInfo();
        this.owner.showDialog(2);
    }
}
