package com.mivorio.rhomairama.car;

/**
 * Receives a track's tags, or null when they could not be read; as a FinishCallback it takes a
 * tag task's result.
 */
interface TrackLoadCallback extends MetadataTask.FinishCallback {

    void onTrackLoaded(TrackInfo trackInfo);

    @Override
    default void onFinished(MetadataTask.MetadataResult result) {
        onTrackLoaded(result != null && result.success ? result : null);
    }
}
