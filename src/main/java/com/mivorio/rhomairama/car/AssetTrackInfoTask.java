package com.mivorio.rhomairama.car;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled as an (uncompressed) asset, then closes its descriptor.
 */
final class AssetTrackInfoTask extends MetadataTask<AssetFileDescriptor, MetadataTask.MetadataResult> {

    private final FinishCallback callback;

    AssetTrackInfoTask(FinishCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataResult doInBackground(AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor asset = descriptors[0];
        // The asset is a slice of the package file: its offset and length mark the track.
        MetadataResult result = readTags(new TrackSource() {
            @Override
            public void open(MediaMetadataRetriever retriever) {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
        });
        try {
            asset.close();
        } catch (IOException e) {
            // The tags are read; a failed close loses nothing.
        }
        return result;
    }

    @Override
    protected void onPostExecute(MetadataResult result) {
        this.callback.onFinished(result);
    }
}
