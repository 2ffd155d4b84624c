/*
 * Receives track info for an item and shows it: closes dialog 3, ends the progress wait, fills the
 * activity's fields, then opens dialog 2 after initTrackInfo has built the view from those fields.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597755TrackInfoListener implements TrackInfoListener {
    final Audio597755 activity;
    final AudioItem item;

    Audio597755TrackInfoListener(Audio597755 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopProgressWait();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year rather than
        // values left from the last item shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The stream status is always cleared; title and description always come from the item,
        // not the track info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.initTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.setUpActionBarForShowingTrackInfo();
        this.activity.showDialog(2);
    }
}
