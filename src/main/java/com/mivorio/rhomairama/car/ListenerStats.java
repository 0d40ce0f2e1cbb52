package com.mivorio.rhomairama.car;

/**
 * A live station's listener figures, as a TrackListener receives them.
 */
class ListenerStats extends StreamMetadata {
}
