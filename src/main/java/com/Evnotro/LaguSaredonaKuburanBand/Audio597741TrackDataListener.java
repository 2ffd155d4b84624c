package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * Forwards metadata results for one item back to the activity.
 */
final class Audio597741TrackDataListener implements MetadataFetchTask.DataListener
{
    final Audio597741 audio;
    final AudioItem item;

    Audio597741TrackDataListener(Audio597741 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onData(StreamStatus status)
    {
        audio.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only status codes -3 and -1 store the message for later display; other codes are
        // dropped.
        if (errorCode == -3 || errorCode == -1) audio.lastErrorHtml = url;
        // Whatever the code, the wait ends with the message that no track info could be got.
        audio.stopProgressWait();
        audio.runOnUiThread(new Audio597741UnableToGetInfoTask(audio));
    }
}
