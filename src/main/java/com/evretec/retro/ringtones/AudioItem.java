/*
 * Holds the metadata of one playlist sound, sorts its uri into remote or bundled, and carries it
 * between components as a Parcelable. equals compares all seven fields, while hashCode reads only
 * the uri. writeToParcel and CREATOR must keep the same field order: title, uri, album, artist,
 * year, description, then the type's name.
 */
package com.evretec.retro.ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One sound of a playlist. The uri of a bundled sound is a path inside the APK assets, relative to
 * the playlist's folder; an http or https uri is remote.
 */
public class AudioItem implements Parcelable {
    /**
     * A file plays once to its end; a stream is live and has no end.
     */
    public enum Type {
        FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        static Type parse(String name) {
            // Matching ignores case, so "Stream" gives STREAM; any other name, null included,
            // gives FILE.
            return "stream".equalsIgnoreCase(name) ? STREAM : FILE;
        }
    }

    /**
     * empty() hands out this one shared object, so a change to its public fields is seen by every
     * caller.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public String title;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        String lower = (uri != null ? uri.toLowerCase(Locale.US) : "");
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    public boolean isAsset() {
        return uri != null && !uri.startsWith("/") && !uri.contains(":");
    }

    /**
     * The last path segment of the uri, without a query or fragment.
     */
    static String getFileName(String uri) {
        String name = uri;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        return name.substring(name.lastIndexOf('/') + 1);
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return EqualityHelper.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityHelper.equal(title, other.title) && EqualityHelper.equal(uri, other.uri)
                && EqualityHelper.equal(album, other.album) && EqualityHelper.equal(artist, other.artist)
                && EqualityHelper.equal(year, other.year)
                && EqualityHelper.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so these two reads take title then uri; the
            // null description and FILE are overwritten below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, Type.FILE);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
