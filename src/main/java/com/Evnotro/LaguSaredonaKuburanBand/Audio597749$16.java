package com.Evnotro.LaguSaredonaKuburanBand;

final class Audio597749$16 implements MetadataFetchTask.DataListener {
	final Audio597749 owner;
	final AudioItem item;

    Audio597749$16(final Audio597749 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        Audio597749.access$2900(this.owner, this.item, trackInfo);
    }

    /**
     * Only codes -3 and -1 keep the returned html on the owner; other error codes are ignored.
     */
    @Override
    public final void onError(final String html, final int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.owner.lastHtml = html;
        }
    }
}
