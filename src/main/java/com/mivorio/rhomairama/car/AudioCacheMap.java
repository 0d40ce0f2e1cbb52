package com.mivorio.rhomairama.car;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, by key (the track's uri). The maps are read and written
 * from the main thread and from the loader, saver and updater threads, so the records sit in a
 * concurrent map. A cache file holds the records as JSON.
 */
public class AudioCacheMap {

    interface DeleteCallback {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** The record of the key, or CacheItem.empty() when the key is not tracked. */
    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** Tells the status listener when the status really changes. */
    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item != null && item.status != status) {
            item.status = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    void setFlag(String key, boolean flag) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.flagged = flag;
        }
    }

    void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    void setPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.path = path != null ? path : "";
        }
    }

    /** The file path of the key; "" when there is none. */
    String getPath(String key) {
        return getItem(key).path;
    }

    /** True when the key's record holds a downloaded file. */
    boolean isCached(String key) {
        return getItem(key).flagged;
    }

    /** The downloaded file of the key when it is cached and the file still exists, else null. */
    File getCachedFile(String key) {
        File file = isCached(key) ? new File(getPath(key)) : null;
        return file != null && file.exists() ? file : null;
    }

    /** The app's download folder on external storage. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
    }

    /**
     * The download path of a uri: its SHA-1 in hex, so that each uri gets its own file, followed
     * by the uri's extension, so that players still see the file type.
     */
    String buildPath(String key) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return new File(getDirectory(), name.toString()).getAbsolutePath();
    }

    /**
     * Folds the other map's records into this one. The other map holds the newer state, so its
     * record wins for a key in both. A kept file that the winning record no longer points at is
     * deleted, and the delete callback told.
     */
    void mergeFrom(AudioCacheMap other) {
        for (CacheItem theirs : other.items.values()) {
            CacheItem ours = items.get(theirs.fileName);
            if (ours != null && ours.flagged && ours.path.length() > 0 && !ours.path.equals(theirs.path)) {
                deleteOrphan(ours.fileName, ours.path);
            }
            CacheItem item = new CacheItem(theirs.fileName);
            item.status = theirs.status;
            item.flagged = theirs.flagged;
            item.path = theirs.path;
            item.progress = theirs.progress;
            items.put(item.fileName, item);
        }
    }

    private void deleteOrphan(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onDeleted(boolean success) {
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onFileDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    /** The key's record, created when missing; null for a null key. */
    private CacheItem obtain(String key) {
        if (key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /** Writes the records as a JSON array, one object per key. */
    void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                JSONObject object = new JSONObject();
                object.put("key", item.fileName);
                object.put("status", item.status.name());
                object.put("flagged", item.flagged);
                object.put("path", item.path);
                object.put("progress", item.progress);
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads records written by write; a file that is not such a list is an IOException. */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"));
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.flagged = object.getBoolean("flagged");
                item.path = object.getString("path");
                item.progress = object.getInt("progress");
                map.items.put(item.fileName, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        return map;
    }
}
