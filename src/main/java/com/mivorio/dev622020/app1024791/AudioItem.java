/*
 * A Parcelable value, so entries can travel inside an Intent or Bundle between components. Its
 * Type decides how AudioService opens it: ASSET entries are read from the app's assets, every
 * other type is handed to MediaPlayer as its URI. For playback, two entries are the same by type
 * and URI, never by title.
 */
package com.mivorio.dev622020.app1024791;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry: an asset file, a remote file, a stream or a playlist file to expand.
 */
public class AudioItem implements Parcelable {
    /**
     * What an entry is; the lower-case names are the values of the track type arrays.
     */
    public enum Type {
        ASSET,
        REMOTE,
        STREAM,
        PLAYLIST;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Trims and upper-cases before valueOf, so " remote " gives REMOTE; Locale.US keeps the
         * result independent of the device language, and an unknown name throws
         * IllegalArgumentException.
         */
        public static Type fromName(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Every call to empty() returns this same object, so a change to its public fields is seen by
     * all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String uri;
    public String description;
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

    public boolean hasLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE && hasLink();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Two items match when they name the same audio of the same type.
     */
    public boolean matches(AudioItem other) {
        // Title, description and metadata are ignored; an item with a null uri matches nothing,
        // not even itself.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Identity is checked first, so isSame(null, null) is true and a null on only one side
        // gives false.
        return a == b || (a != null && a.matches(b));
    }

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel; the type travels as its enum
        // name and comes back through valueOf.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the three reads left to right, matching uri, title and description in
            // the constructor's order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
    //endregion
}
