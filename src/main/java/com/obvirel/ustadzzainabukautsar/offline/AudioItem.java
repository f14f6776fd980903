/*
 * Describes a track by its URI, display text and Type, and the Type alone decides the asset,
 * downloadable and remote checks. One shared EMPTY item stands for no track and never counts as
 * the same track as anything. Items travel in Parcels.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** The kinds named in a screen's track_types array, in lower case. */
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Returned by empty(); it is recognised by identity, not by its content.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * Artist, album and year are not constructor arguments and stay null until they are assigned.
     */
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** A remote file or stream: its URL is worth sharing. */
    public boolean isRemote() {
        // A STREAM counts as remote but not as downloadable; only REMOTE is both.
        return type != Type.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // EMPTY never matches, not even itself, so a missing track is not mistaken for a real one.
        return other != null && other != EMPTY && this != EMPTY && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Identity is checked first, so two nulls, or EMPTY compared with itself, count as the
        // same; otherwise a null on either side gives false.
        return a == b || a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them, and the type is filled in
            // afterwards from its enum name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
