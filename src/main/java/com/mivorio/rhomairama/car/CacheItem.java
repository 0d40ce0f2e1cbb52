package com.mivorio.rhomairama.car;

/**
 * The cache record of one track: its download or playback status, whether a downloaded file is
 * kept for it, where that file is and how far the track was played.
 */
public class CacheItem {

    enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    Status status = Status.NONE;
    /** True while a downloaded file is kept for the track. */
    boolean flagged;
    /** The key (uri) of the cached file, as getCachedPath takes it. */
    String fileName;
    /** Path of the downloaded file; empty until a download is started. */
    String path = "";
    /** Stored play position in ms. */
    int progress;

    CacheItem(String key) {
        this.fileName = key;
    }

    /** A fresh record for a key the cache does not track; it names no file. */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
