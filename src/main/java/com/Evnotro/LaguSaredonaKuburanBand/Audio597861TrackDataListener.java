package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597861TrackDataListener implements MetadataFetchTask.DataListener
{
    final Audio597861 outer;
    final AudioItem item;

    Audio597861TrackDataListener(Audio597861 activity, AudioItem item)
    {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onData(StreamStatus downloadResult)
    {
        outer.onTrackInfoReady(item, downloadResult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the failing stream's URL, so that its status page is not
        // fetched again; whatever the code, the wait ends with a message.
        if (errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = html;
        }
        outer.stopProgressWait();
        outer.runOnUiThread(new Audio597861UnableToGetInfoTask(outer));
    }
}
