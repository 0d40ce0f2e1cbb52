package com.mivorio.rhomairama.car;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of a track's information, which the screen cancels when its progress
 * dialog is cancelled or the screen goes away. A cancelled task reports nothing: AsyncTask then
 * runs onCancelled instead of onPostExecute.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    interface FinishCallback {
        void onFinished(MetadataResult result);
    }

    /** The tags read from a track; success is false when the track could not be opened. */
    static class MetadataResult extends TrackInfo {
        boolean success;
    }

    /** Sets a retriever's data source to the track; it throws when the track can't be opened. */
    interface TrackSource {
        void open(MediaMetadataRetriever retriever);
    }

    /**
     * Opens a track on a new MediaMetadataRetriever, reads its title, artist, album and year
     * (null when the tag is missing) and releases the retriever.
     */
    static MetadataResult readTags(TrackSource track) {
        MetadataResult result = new MetadataResult();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            track.open(retriever);
            result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            result.success = true;
        } catch (RuntimeException e) {
            // setDataSource throws for a track it cannot open or read; success stays false.
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
        return result;
    }
}
