/*
 * Callback that receives looked-up details for an item and shows them in Audio597741's track-info
 * dialog. It follows the same steps as the plain show-info task but fills artist, album and year
 * from the lookup.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597741TrackInfoListener implements TrackInfoListener
{
    final Audio597741 audio;
    final AudioItem item;

    Audio597741TrackInfoListener(Audio597741 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.stopProgressWait();
        audio.trackInfoTitle = item.title;

        // A null result counts as no details found, and the three fields are set to empty strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.initTrackInfo();
        audio.showingTrackInfo = true;
        audio.setUpActionBarForShowingTrackInfo();
        audio.showDialog(2);
    }
}
