/*
 * Switches the activity to show an item's info from the item alone: it closes dialog 3, ends the
 * progress wait, sets the title and description, clears the other fields, rebuilds the info view
 * and opens dialog 2.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597755ShowTrackInfoTask implements Runnable {
    final Audio597755 activity;
    final AudioItem item;

    Audio597755ShowTrackInfoTask(Audio597755 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopProgressWait();
        this.activity.setUpActionBarForShowingTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings clear values left on the activity from a previously shown track.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.initTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
