/*
 * Describes a playlist track and lets it travel in Intents and Bundles as a Parcelable. The track
 * type decides how the track is sourced: an asset is never remote, and only a remote FILE can be
 * cached. Identity checks compare URIs, with isSameTrack also comparing title and type.
 */
package com.miritix.sfisoncwane;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: where it is, what it is called and what kind of track it is. */
public class AudioItem implements Parcelable {

    /** The kinds of track, as the track_types arrays name them. */
    public enum TrackType {
        /**
         * The strings are the names used in the track_types arrays. fromName looks them up, and
         * the constant names are what the parcel stores.
         */
        ASSET("asset"), FILE("file"), LIVE_STREAM("stream");

        final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Matching ignores case, so "Stream" maps to LIVE_STREAM. Any unknown or null name throws
         * IllegalArgumentException.
         */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + name);
        }
    }

    /**
     * One shared instance with mutable public fields, so a write to it shows up wherever empty()
     * was used.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // Only http and https URIs count as remote, and the prefix check is case-sensitive. An
        // asset is never remote, whatever its URI looks like.
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that can be downloaded into the cache; live streams cannot. */
    public boolean isCacheable() {
        return type == TrackType.FILE && isRemote();
    }

    /** Whether other is the same track at the same location. */
    public boolean matches(AudioItem other) {
        // Title and type are ignored. Two null URIs match, but a null other does not.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // && binds tighter than ||, so two nulls, or the same object, are the same track.
        // Otherwise a must be non-null and share b's URI, title and type. Example: two items with
        // the same URI whose titles differ are not the same track.
        return a == b || a != null && a.matches(b) && TextUtils.equals(a.title, b.title)
                && a.type == b.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly, because a parcel is read back
        // by position.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads are the URI, title and description, in the order they were
            // written. The type is set last, once its turn in the parcel comes.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
