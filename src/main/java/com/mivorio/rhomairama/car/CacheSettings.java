package com.mivorio.rhomairama.car;

// SKELETON: signatures only; bodies to be written.
final class CacheSettings {
    static boolean isEnabled() { throw new UnsupportedOperationException("TODO"); }
    static boolean isAutoDownloadEnabled() { throw new UnsupportedOperationException("TODO"); }
}
