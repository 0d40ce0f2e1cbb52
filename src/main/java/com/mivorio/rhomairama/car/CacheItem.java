package com.mivorio.rhomairama.car;

// SKELETON: signatures only; bodies to be written.
public class CacheItem {

    enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    Status status = Status.NONE;
    boolean flagged;
    /** The key (uri) of the cached file, as getCachedPath takes it. */
    String fileName;

    static CacheItem empty() { throw new UnsupportedOperationException("TODO"); }
}
