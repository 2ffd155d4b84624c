package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597749TrackDataListener implements MetadataFetchTask.DataListener {
	final Audio597749 owner;
	final AudioItem item;

    Audio597749TrackDataListener(final Audio597749 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onData(final StreamStatus trackInfo) {
        this.owner.onTrackInfoLoaded(this.item, trackInfo);
    }

    /**
     * Only codes -3 and -1 keep the returned html on the owner; every error ends the wait with a
     * message.
     */
    @Override
    public final void onError(final String html, final int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.owner.lastBadHtml = html;
        }
        this.owner.stopProgressWait();
        this.owner.runOnUiThread(new Audio597749UnableToGetInfoTask(this.owner));
    }
}
