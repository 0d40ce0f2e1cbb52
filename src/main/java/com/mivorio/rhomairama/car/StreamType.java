package com.mivorio.rhomairama.car;

/**
 * How the player gets its audio.
 */
enum StreamType {
    STREAM
}
