package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597749TrackDataListener implements MetadataFetchTask.DataListener {
	final Audio597749 owner;
	final AudioItem item;

    Audio597749TrackDataListener(final Audio597749 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onData(final StreamStatus status) {
        this.owner.onTrackInfoLoaded(this.item, status);
    }

    /**
     * Only codes -3 and -1 keep the failed URL on the owner; every error ends the wait with a
     * message.
     */
    @Override
    public final void onError(final String url, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = url;
        }
        this.owner.stopProgressWait();
        this.owner.runOnUiThread(new Audio597749UnableToGetInfoTask(this.owner));
    }
}
