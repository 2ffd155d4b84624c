package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597861$16 implements MetadataFetchTask.DataListener
{
    final Audio597861 outer;
    final AudioItem item;

    Audio597861$16(Audio597861 audio597861, AudioItem audioitem)
    {
        super();
        outer = audio597861;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackinfo)
    {
        Audio597861.access$2900(outer, item, trackinfo);
    }

    @Override
    public final void onFetchError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text; other codes are dropped without
        // effect.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }
}
