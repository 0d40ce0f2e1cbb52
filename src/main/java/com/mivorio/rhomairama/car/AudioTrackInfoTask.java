package com.mivorio.rhomairama.car;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a uri (a remote url or a file path).
 */
final class AudioTrackInfoTask extends MetadataTask<String, MetadataTask.MetadataResult> {

    private final FinishCallback callback;

    AudioTrackInfoTask(FinishCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataResult doInBackground(String... uris) {
        final String uri = uris[0];
        // The form with headers also takes http urls; the one without opens local paths only.
        return readTags(new TrackSource() {
            @Override
            public void open(MediaMetadataRetriever retriever) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(MetadataResult result) {
        this.callback.onFinished(result);
    }
}
