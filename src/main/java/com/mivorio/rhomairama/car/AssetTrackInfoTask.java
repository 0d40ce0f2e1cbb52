package com.mivorio.rhomairama.car;

import android.content.res.AssetFileDescriptor;

// SKELETON: signatures only; bodies to be written.
final class AssetTrackInfoTask extends MetadataTask<AssetFileDescriptor, MetadataTask.MetadataResult> {

    AssetTrackInfoTask(FinishCallback callback) {
    }

    @Override
    protected MetadataResult doInBackground(AssetFileDescriptor... descriptors) { throw new UnsupportedOperationException("TODO"); }
}
