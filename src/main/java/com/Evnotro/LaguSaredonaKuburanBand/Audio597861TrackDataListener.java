package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * Hands one track's status-page fetch result back to the activity; the track is fixed when the
 * listener is made.
 */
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
    public final void onData(StreamStatus status)
    {
        outer.onTrackInfoReady(item, status);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the failing stream's URL, so that its status page is not
        // fetched again; whatever the code, the wait ends with a message.
        if (errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = url;
        }
        outer.stopProgressWait();
        // Removing the dialog and showing the toast touch views, so they are posted with
        // runOnUiThread.
        outer.runOnUiThread(new Audio597861UnableToGetInfoTask(outer));
    }
}
