/*
 * Handles the track-info result for one AudioItem by filling the activity's track-info fields and
 * then showing dialog 2. Title and description always come from the item. Artist, album and year
 * come from the TrackInfo, or become empty strings when it is null.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597861TrackInfoListener implements TrackInfoListener
{
    final Audio597861 outer;
    final AudioItem item;

    Audio597861TrackInfoListener(Audio597861 activity, AudioItem item)
    {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.stopProgressWait();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.initTrackInfo();
        outer.showingTrackInfo = true;
        // The action bar is set up only after the fields are filled and showingTrackInfo is set.
        outer.setUpActionBarForShowingTrackInfo();
        outer.showDialog(2);
    }
}
