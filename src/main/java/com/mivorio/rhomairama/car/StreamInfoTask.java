package com.mivorio.rhomairama.car;

// SKELETON: signatures only; bodies to be written.
final class StreamInfoTask extends MetadataTask<String, StreamMetadata> implements MetadataFetchTask {

    interface Callback {
        void onFinished(StreamMetadata metadata);
    }

    StreamInfoTask(Callback callback, MetadataFetchTask.TrackListener listener) {
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) { throw new UnsupportedOperationException("TODO"); }
}
