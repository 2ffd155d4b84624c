package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * Receives the tags read by an AssetMetadataTask or an AudioLoadTask, on the UI thread.
 */
public interface TrackInfoListener {
    /** info is null when the file's tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
