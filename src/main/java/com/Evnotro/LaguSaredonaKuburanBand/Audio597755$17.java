package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597755$17 implements TrackInfoCallback {
    final Audio597755 activity;
    final AudioItem item;

    Audio597755$17(Audio597755 audio597755, AudioItem audioItem) {
        this.activity = audio597755;
        this.item = audioItem;
    }

    /**
     * Fills the info fields from the track info, or blanks them when it is null, then shows the
     * info dialog.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio597755.access$4500(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // Comment is always cleared; title and description always come from the item, not the
        // track info.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio597755.access$4300(this.activity);
        this.activity.showingTrackInfo = true;
        Audio597755.access$4700(this.activity);
        this.activity.showDialog(2);
    }
}
