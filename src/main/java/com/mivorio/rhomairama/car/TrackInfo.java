package com.mivorio.rhomairama.car;

/**
 * A track's tags as read from its file.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
