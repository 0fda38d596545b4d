/*
 * Holds one playlist track as a Parcelable value with public fields, so it can travel in intents
 * between the screens and the playback service. Its Source decides how the service opens the
 * track: from an asset descriptor, from a cached copy, or from the network address. The same
 * Source also gates caching through isCacheable and sharing through isRemote. Tracks are
 * identified by source, uri and title through matches and areSame, not by reference, so a track
 * re-read from file still counts as the one loaded. writeToParcel and CREATOR must handle the same
 * fields in the same order.
 */
package com.norvovex.kumpulanlaguultraman;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: where it comes from ({@link #source}), its address and the
 * texts the screens show and share. For an asset the uri is the file name inside the playlist's
 * asset folder; for the other sources it is the full http address.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The playlist arrays name these as the track types "asset", "url"
     * and "stream" ("podcast" entries are expanded into url tracks).
     */
    public enum Source {
        ASSET,
        URL,
        STREAM;

        /**
         * Only STREAM counts as live; the service then reports no duration and ignores seeks.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The source for a track type of the playlist arrays, or null for any other type
         * (including "podcast", which is a feed, not a track).
         */
        static Source fromType(String type) {
            // The literal is compared first, so a null type falls through to null instead of
            // throwing.
            if ("asset".equals(type)) {
                return ASSET;
            }
            else if ("url".equals(type)) {
                return URL;
            }
            else if ("stream".equals(type)) {
                return STREAM;
            }
            return null;
        }
    }

    public Source source;
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String genre;
    // Extra detail shown after artist and album, e.g. the duration a podcast feed gives.
    public String detail;

    public AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * An item that stands for "no track": it has no uri and matches no real track.
     */
    public static AudioItem empty() {
        // Its fields are empty rather than null, so callers reading uri or title need no null
        // check.
        return new AudioItem(Source.URL, "", "", "");
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache; assets are local and streams never end.
     */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    /**
     * True for tracks with a web address (remote files and live streams), which can be shared.
     */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /**
     * True when other is the same track: same source, uri and title.
     */
    public boolean matches(AudioItem other) {
        // Description, album and the other texts are not compared; example: two URL items with uri
        // "a.mp3" and title "X" match even when their albums differ.
        return other != null && source == other.source && equal(uri, other.uri)
                && equal(title, other.title);
    }

    /**
     * Null-tolerant {@link #matches}: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The source is written as its ordinal, so the order of the enum constants must stay
        // stable for parceled items to read back; these writes must match the reads in CREATOR one
        // for one.
        dest.writeInt(source.ordinal());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(detail);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three readString calls take uri,
            // title and description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(Source.values()[in.readInt()], in.readString(),
                    in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.detail = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
