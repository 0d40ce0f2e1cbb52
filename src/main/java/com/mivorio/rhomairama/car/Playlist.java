package com.mivorio.rhomairama.car;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

// SKELETON: signatures only; bodies to be written.
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    enum ExpansionMode { AUTOMATIC }
    enum AdvanceReason { MANUAL, COMPLETED }

    String key;
    String id;
    String name;
    String title;
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String sortOrder;
    ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    List<AudioItem> items;
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    int options;
    int flags;
    int mode;
    String extras;

    Playlist() {
    }

    Playlist(PlaylistFile file, Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    int size() { throw new UnsupportedOperationException("TODO"); }
    AudioItem getItem(int index) { throw new UnsupportedOperationException("TODO"); }
    String getUri(int index) { throw new UnsupportedOperationException("TODO"); }
    int getCurrentIndex() { throw new UnsupportedOperationException("TODO"); }
    void setCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }
    AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
    boolean isValidIndex(int index) { throw new UnsupportedOperationException("TODO"); }
    boolean isSelectable(int index) { throw new UnsupportedOperationException("TODO"); }
    boolean matches(Playlist other) { throw new UnsupportedOperationException("TODO"); }
    int moveToPrevious() { throw new UnsupportedOperationException("TODO"); }
    int advance(AdvanceReason reason) { throw new UnsupportedOperationException("TODO"); }
    void reshuffle() { throw new UnsupportedOperationException("TODO"); }
    static boolean hasSavedPlaylist(Context context) { throw new UnsupportedOperationException("TODO"); }
    static void ensureLoaded() { throw new UnsupportedOperationException("TODO"); }

    static class PlaylistExpander {
        enum ExpanderState { RESOURCES, PENDING, EXPANDING, EXPANDED, CANCELLED }

        String key;
        volatile ExpanderState state = ExpanderState.PENDING;
        ExpansionMode expansion = ExpansionMode.AUTOMATIC;
        ShuffleMode shuffleSetting = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatSetting = RepeatMode.OFF;
        String activityClassName;
        int options;
        int flags;
        int mode;
        String extras;

        PlaylistExpander(Context context) { throw new UnsupportedOperationException("TODO"); }
        PlaylistExpander(String id, String name) { throw new UnsupportedOperationException("TODO"); }
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException("TODO"); }
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException("TODO"); }
        Playlist build() { throw new UnsupportedOperationException("TODO"); }
        void cancel() { throw new UnsupportedOperationException("TODO"); }
        boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }
    }

    static class PlaylistFile {
        enum FileState { NEW, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        volatile FileState state = FileState.NEW;
        long timestamp;

        PlaylistFile() { }
        PlaylistFile(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
        void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException("TODO"); }
        void write(DataOutputStream out) throws IOException { throw new UnsupportedOperationException("TODO"); }
        boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }
    }
}
