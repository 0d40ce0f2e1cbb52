package com.mivorio.rhomairama.car;

// SKELETON: signatures only; bodies to be written.
class StreamMetadata {
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    String getSongTitle() { throw new UnsupportedOperationException("TODO"); }
    static StreamMetadata empty() { throw new UnsupportedOperationException("TODO"); }
}
