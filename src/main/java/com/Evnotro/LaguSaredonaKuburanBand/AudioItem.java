/*
 * A playlist track as a Parcelable value, so it can travel in intents and bundles. Source records
 * where the track comes from and decides the isRemote, isDownloadable and isAsset answers.
 * writeToParcel writes six strings in a fixed order and then the source's ordinal, and the Parcel
 * constructor reads them back in the same order. Two items count as the same track by source and
 * uri alone.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or an expandable playlist file.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the values of a screen's track types array. */
    public enum Source {
        /**
         * Declaration order matters: the ordinal is the parceled form, so reordering breaks
         * parcels.
         */
        ASSET("asset"), URL("url"), LIVE("live"), PLAYLIST("playlist");

        public final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The source named by a track types entry. */
        public static Source fromType(String type) {
            for (Source source : values()) {
                if (source.type.equals(type)) return source;
            }
            // An unknown or null type falls back to ASSET; for example, "video" gives ASSET.
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // This relies on the ordinal written by writeToParcel.
        source = Source.values()[in.readInt()];
    }

    public static AudioItem empty() {
        // artist, album and year stay null here.
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isRemote() {
        // LIVE counts as remote but is not downloadable; PLAYLIST is neither remote nor
        // downloadable.
        return source == Source.URL || source == Source.LIVE;
    }

    public boolean isDownloadable() {
        return source == Source.URL;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two null uris as equal; title and tags are ignored.
        return other != null && source == other.source && TextUtils.equals(uri, other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls are the same track; one null and one item are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeInt(source.ordinal());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
