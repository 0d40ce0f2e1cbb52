package com.mivorio.rhomairama.car;

// SKELETON: signatures only; bodies to be written.
public class AudioCacheMap {

    interface DeleteCallback {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    StatusListener statusListener;

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    boolean contains(String key) { throw new UnsupportedOperationException("TODO"); }
    CacheItem getItem(String key) { throw new UnsupportedOperationException("TODO"); }
    CacheItem.Status getStatus(String key) { throw new UnsupportedOperationException("TODO"); }
    void setStatus(String key, CacheItem.Status status) { throw new UnsupportedOperationException("TODO"); }
    void setFlag(String key, boolean flag) { throw new UnsupportedOperationException("TODO"); }
    void setProgress(String key, int progress) { throw new UnsupportedOperationException("TODO"); }
    void setPath(String key, String path) { throw new UnsupportedOperationException("TODO"); }
    String getPath(String key) { throw new UnsupportedOperationException("TODO"); }
    boolean isCached(String key) { throw new UnsupportedOperationException("TODO"); }
    String getDirectory() { throw new UnsupportedOperationException("TODO"); }
    String buildPath(String key) { throw new UnsupportedOperationException("TODO"); }
    void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException("TODO"); }
}
