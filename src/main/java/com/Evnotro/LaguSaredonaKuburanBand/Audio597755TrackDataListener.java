package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * Download callback for one audio item; results go on to the activity.
 */
final class Audio597755TrackDataListener implements MetadataFetchTask.DataListener {
    final Audio597755 activity;
    final AudioItem item;

    Audio597755TrackDataListener(Audio597755 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onData(StreamStatus status) {
        this.activity.showTrackInfo(this.item, status);
    }

    @Override
    public final void onError(final String url, int errorCode) {
        // Only error codes -3 and -1 record the failing stream on the activity, so that its
        // status page is not fetched again; any error ends the wait with a message.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastHtml = url;
        }
        this.activity.stopProgressWait();
        this.activity.runOnUiThread(new Audio597755UnableToGetInfoTask(this.activity));
    }
}
