package com.Evnotro.LaguSaredonaKuburanBand;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or remote file. A tag the file does not have is null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /**
     * The retriever must already have its data source set; this only reads from it.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year stays text as tagged, not parsed.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
