package com.mivorio.rhomairama.car;

/**
 * A screen's link to the audio cache; the screen only clears it when the cache service goes away.
 */
interface AudioCacheClient {
}
