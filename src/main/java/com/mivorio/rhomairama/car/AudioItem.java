package com.mivorio.rhomairama.car;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. Asset uris are file names relative to the playlist's folder; remote
 * and live uris are web addresses. Parcelable, since it travels in the saved instance state and
 * in intents.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the track types array names it for each track. */
    enum Source {
        ASSET, REMOTE, LIVE;
        boolean isLive() { return this == LIVE; }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Source source = Source.ASSET;

    AudioItem() {
    }

    /** A web address (a remote file or a live stream), so shared text carries its link. */
    boolean showsUri() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    /** A file bundled in the app's assets. */
    boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A web file that the cache can download. */
    boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /** Both items name the same address, in any spelling normalize() evens out. */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
    }

    /**
     * The uri without surrounding blanks, percent escapes or trailing slashes, so that
     * "http://host/a%20b/" and "http://host/a b" compare equal.
     */
    static String normalize(String uri) {
        if (uri == null) {
            return null;
        }
        String result = Uri.decode(uri.trim());
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** An item with no track, for "nothing is playing". */
    static AudioItem empty() {
        return new AudioItem();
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
        return EqualsUtil.equal(uri, other.uri) && EqualsUtil.equal(title, other.title)
                && EqualsUtil.equal(description, other.description) && EqualsUtil.equal(artist, other.artist)
                && EqualsUtil.equal(album, other.album) && EqualsUtil.equal(year, other.year)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
