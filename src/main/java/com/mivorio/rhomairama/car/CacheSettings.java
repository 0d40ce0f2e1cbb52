package com.mivorio.rhomairama.car;

/**
 * The app's download cache switches. This app keeps downloaded tracks for offline play, and
 * queued downloads are started again when the playlist screen comes back.
 */
final class CacheSettings {
    private static final boolean CACHING = true;
    private static final boolean AUTO_DOWNLOAD = true;

    static boolean isEnabled() { return CACHING; }
    static boolean isAutoDownloadEnabled() { return AUTO_DOWNLOAD; }
}
