package com.mivorio.rhomairama.car;

// SKELETON: signatures only; bodies to be written.
final class AudioTrackInfoTask extends MetadataTask<String, MetadataTask.MetadataResult> {

    AudioTrackInfoTask(FinishCallback callback) {
    }

    @Override
    protected MetadataResult doInBackground(String... uris) { throw new UnsupportedOperationException("TODO"); }
}
