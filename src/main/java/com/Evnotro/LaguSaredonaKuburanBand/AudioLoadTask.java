/*
 * Reads a track's tags in the task's background step: a MediaMetadataRetriever is pointed at the
 * first uri and wrapped in a TrackInfo, and the result step hands that TrackInfo, or null on
 * failure, to the listener.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file from its URI (a remote URL or a path).
 */
public class AudioLoadTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public AudioLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map means remote URLs are requested with no extra headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released once the TrackInfo is built, so TrackInfo has to take
            // everything it needs in its constructor.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
