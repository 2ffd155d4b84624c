/*
 * Runnable that puts Audio597741 into its track-info state using only the item's title and
 * description. It removes dialog 3, stops the progress wait, fills the track-info fields with
 * artist, album, year and shoutcast left blank, calls initTrackInfo, then sets showingTrackInfo
 * and shows dialog 2.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597741ShowTrackInfoTask implements Runnable
{
    final Audio597741 audio;
    final AudioItem item;

    Audio597741ShowTrackInfoTask(Audio597741 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);

        audio.stopProgressWait();
        audio.setUpActionBarForShowingTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.initTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
