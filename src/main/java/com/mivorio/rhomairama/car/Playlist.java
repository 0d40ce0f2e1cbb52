package com.mivorio.rhomairama.car;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * The tracks of one screen with their play order: the current track, the shuffle order and the
 * shuffle and repeat modes that advance() and moveToPrevious() follow. A playlist is known by its
 * key (e.g. "Audio554517/playlist_997471_781143_554517"); the part before '/' is the assets folder
 * its asset uris are relative to, and its id is derived from the key, so every build of the same
 * playlist matches the others.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    enum ExpansionMode { AUTOMATIC }
    /** Why the player moves on: a skip by the user, or the end of the current track. */
    enum AdvanceReason { MANUAL, COMPLETED }

    /** Shuffles the play order; created on first use by ensureLoaded(). */
    private static Random random;

    String key;
    String id;
    String name;
    String title;
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String sortOrder;
    ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    int options;
    int flags;
    int mode;
    String extras;

    /** Index of the current track in items, -1 for none. */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist a PlaylistFile has read by load(). */
    Playlist(PlaylistFile file, Context context) {
        Playlist read = file.playlist;
        key = read.key;
        id = read.id;
        name = read.name;
        title = read.title;
        folder = read.folder;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        sortOrder = read.sortOrder;
        expansionMode = read.expansionMode;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        options = read.options;
        flags = read.flags;
        mode = read.mode;
        extras = read.extras;
        currentIndex = read.currentIndex;
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    /** The item at index, or null when there is none. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The item's uri as written in the playlist (the cache keys its records by it). */
    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track. */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The track exists and has something to play. */
    boolean isSelectable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    /** The same playlist, however it was built or loaded: the ids are equal. */
    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the track before the current one in play order and returns its index. Before the
     * first track the list wraps to the last unless repeat is OFF, which returns -1 and keeps the
     * current track. With no current track, the last one in play order is taken.
     */
    int moveToPrevious() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        int position = positionOf(currentIndex);
        if (position == -1) {
            position = size;
        }
        position--;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = size - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the next track in play order (the shuffle order in SHUFFLE, list order in
     * SEQUENTIAL) and returns its index. ONE_TRACK plays the same track again when it COMPLETED,
     * while a MANUAL skip moves on. After the last track the list wraps to the first unless repeat
     * is OFF, which returns -1 and keeps the current track. With no current track, the first one
     * in play order is taken.
     */
    int advance(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** A new random play order over all tracks. */
    void reshuffle() {
        ensureLoaded();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** Where a track index stands in play order, -1 when it is no track. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(index) : index;
    }

    /** The track index at a position in play order. */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(position) : position;
    }

    /** The shuffle order, made anew when there is none or the tracks have changed in number. */
    private List<Integer> playOrder() {
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            reshuffle();
        }
        return shuffleOrder;
    }

    /**
     * The screen keeps its playlist in its playlist manager's file (e.g. "Audio554517_playlist.json"):
     * the app declares a manager for it ("Audio554517_PlaylistManager"). The file need not exist
     * yet; until the manager has written it, its LOAD answers PLAYLIST_NOT_LOADED.
     */
    static boolean hasSavedPlaylist(Context context) {
        Intent manager = new Intent().setClassName(context, context.getClass().getName() + "_PlaylistManager");
        return context.getPackageManager().resolveService(manager, 0) != null;
    }

    /** Makes sure the shared random source for shuffling exists. */
    static synchronized void ensureLoaded() {
        if (random == null) {
            random = new Random();
        }
    }

    /** Key of a playlist: "folder/name". The id is the name-based UUID of the key. */
    private static String idOf(String key) {
        return key == null ? null : UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
    }

    private static String folderOf(String key) {
        if (key == null) {
            return null;
        }
        int slash = key.indexOf('/');
        return slash == -1 ? "" : key.substring(0, slash);
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * A screen builds one from its key; the playlist manager expands one under the id and name of
     * the playlist it has, so the result matches it.
     */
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

        private String id;
        private String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        /** An expander for the given screen; it is recorded as the activity the playlist is for. */
        PlaylistExpander(Context context) {
            activityClassName = context.getClass().getName();
        }

        /** An expander that keeps the id and name (the key) of an existing playlist. */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The tracks replace any added before. */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            addTracks(files, titles, descriptions, types);
        }

        /** Appends one track per file; the type names its AudioItem.Source. Stops when cancelled. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.EXPANDING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.source = AudioItem.Source.valueOf(types[i]);
                tracks.add(item);
            }
            return this;
        }

        /** The playlist, or null when the expansion was cancelled. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.key = key != null ? key : name;
            playlist.name = name != null ? name : playlist.key;
            playlist.id = id != null ? id : idOf(playlist.key);
            playlist.folder = folderOf(playlist.key);
            playlist.shuffleMode = shuffleSetting;
            playlist.repeatMode = repeatSetting;
            playlist.expansionMode = expansion;
            playlist.options = options;
            playlist.flags = flags;
            playlist.mode = mode;
            playlist.extras = extras;
            playlist.items = new ArrayList<>(tracks);
            if (shuffleSetting == ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
            if (state != ExpanderState.RESOURCES) {
                state = ExpanderState.EXPANDED;
            }
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON: write() stores it with the time of saving, load() reads a file
     * back whole, and Playlist(PlaylistFile, Context) takes what was read.
     */
    static class PlaylistFile {
        enum FileState { NEW, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        volatile FileState state = FileState.NEW;
        long timestamp;

        /** The playlist to write, or the one load() read. */
        private Playlist playlist;

        PlaylistFile() { }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file of the context. FileNotFoundException when there is none,
         * IOException when it can't be read or is no playlist. A cancel leaves it unread.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = FileState.LOADING;
            String text;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                // Bad JSON, or a mode or source name that is no constant
                state = FileState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            state = FileState.LOADED;
        }

        /** Writes the playlist as JSON, stamped with the current time. */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // put() leaves out null values; fromJson reads an absent name back as null.
            json.put("key", playlist.key);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("sortOrder", playlist.sortOrder);
            json.put("expansionMode", playlist.expansionMode.name());
            json.put("options", playlist.options);
            json.put("flags", playlist.flags);
            json.put("mode", playlist.mode);
            json.put("extras", playlist.extras);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("source", item.source.name());
                items.put(entry);
            }
            json.put("items", items);
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.key = string(json, "key");
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.sortOrder = string(json, "sortOrder");
            playlist.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
            playlist.options = json.getInt("options");
            playlist.flags = json.getInt("flags");
            playlist.mode = json.getInt("mode");
            playlist.extras = string(json, "extras");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = string(entry, "uri");
                item.title = string(entry, "title");
                item.description = string(entry, "description");
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.year = string(entry, "year");
                item.source = AudioItem.Source.valueOf(entry.getString("source"));
                playlist.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        private static String string(JSONObject json, String name) throws JSONException {
            return json.has(name) ? json.getString(name) : null;
        }
    }
}
