package com.mivorio.rhomairama.car;

/**
 * Told of each change of a cache item's status.
 */
interface StatusListener {
    void onStatusChanged(String fileUri, CacheItem.Status status);
}
