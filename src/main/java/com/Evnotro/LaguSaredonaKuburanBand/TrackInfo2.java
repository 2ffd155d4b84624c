package com.Evnotro.LaguSaredonaKuburanBand;

/**
 * A live stream's status, as its server's Shoutcast status page (7.html) gives it.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int currentListeners;
    /** Non-zero when the stream is online. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The sentinel for "no stream status"; the screens compare it by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
