package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597749$18 implements Runnable {
	final Audio597749 owner;
	final AudioItem item;

    Audio597749$18(final Audio597749 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Like the TrackInfoListener path with null info, but access$4700 here runs before the fields
     * are set.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio597749.access$4500(this.owner);
        Audio597749.access$4700(this.owner);
        this.owner.trackTitle = this.item.title;
        // Artist, album, year and shoutcast are cleared so none keeps a value from an earlier
        // track.
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio597749.access$4300(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
