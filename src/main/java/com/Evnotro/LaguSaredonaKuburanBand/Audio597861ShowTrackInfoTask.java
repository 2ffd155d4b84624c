package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597861ShowTrackInfoTask
    implements Runnable
{

    final Audio597861 outer;
    final AudioItem item;

    Audio597861ShowTrackInfoTask(Audio597861 activity, AudioItem item)
    {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopProgressWait();
        // Same fallback as a null TrackInfo in Audio597861TrackInfoListener, but setUpActionBarForShowingTrackInfo
        // runs before the fields are set rather than after.
        outer.setUpActionBarForShowingTrackInfo();
        outer.trackInfoTitle = item.title;
        // Blanked rather than left alone, so no earlier track's values carry over; only title and
        // description come from the item.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs only after every track field is assigned.
        outer.initTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
