package com.mivorio.rhomairama.car;

/**
 * A fetch of a live station's status, which reports to a TrackListener.
 */
interface MetadataFetchTask {

    interface TrackListener {
        /** The station's figures. */
        void onTrackInfo(ListenerStats stats);

        /** A fetch of the uri failed: -1 the station did not answer, -3 its page could not be read. */
        void onStatusUpdate(String uri, int code);
    }
}
