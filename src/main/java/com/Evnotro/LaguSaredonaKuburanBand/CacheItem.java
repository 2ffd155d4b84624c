package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * The cache's record of one track, kept in an AudioCacheMap under the track's uri.
 */
public class CacheItem {
    /**
     * Download states (QUEUED to ERROR) and playback states (PLAYING to PAUSED) share this one
     * field.
     */
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /** True once the file named by fileName holds the whole track. */
    public boolean downloaded;
    /** The file's name inside the cache folder; empty when none was chosen yet. */
    public String fileName = "";
    /**
     * A new item starts at NONE, with no file name and not downloaded.
     */
    public Status status = Status.NONE;
    /** The playback position the screens store for the track. */
    public int progress;

    /** A fresh item that is in no map. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
