package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * A live stream's status, as its server's Shoutcast status page (7.html) gives it.
 */
public class StreamStatus {
    /**
     * One shared instance: since screens compare against it by identity, its public fields must
     * never be changed.
     */
    private static final StreamStatus EMPTY = new StreamStatus();

    public int currentListeners;
    /** Non-zero when the stream is online. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts empty rather than null, so getSongTitle gives "" until the field is set.
     */
    String songTitle = "";

    /** The sentinel for "no stream status"; the screens compare it by identity. */
    public static StreamStatus empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
