package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * Shows the info dialog with only the item's title and description, all other fields left blank.
 */
final class Audio597755$18 implements Runnable {
    final Audio597755 activity;
    final AudioItem item;

    Audio597755$18(Audio597755 audio597755, AudioItem audioItem) {
        this.activity = audio597755;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio597755.access$4500(this.activity);
        Audio597755.access$4700(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio597755.access$4300(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
