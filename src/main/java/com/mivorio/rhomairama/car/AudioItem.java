package com.mivorio.rhomairama.car;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: signatures only; bodies to be written.
public class AudioItem implements Parcelable {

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

    boolean showsUri() { throw new UnsupportedOperationException("TODO"); }
    boolean isAsset() { throw new UnsupportedOperationException("TODO"); }
    boolean isCacheable() { throw new UnsupportedOperationException("TODO"); }
    static boolean isSameTrack(AudioItem a, AudioItem b) { throw new UnsupportedOperationException("TODO"); }
    static String normalize(String uri) { throw new UnsupportedOperationException("TODO"); }
    static AudioItem empty() { throw new UnsupportedOperationException("TODO"); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { throw new UnsupportedOperationException("TODO"); }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) { throw new UnsupportedOperationException("TODO"); }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
