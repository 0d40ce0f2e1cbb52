package com.mivorio.rhomairama.car;

import android.os.AsyncTask;

// SKELETON: signatures only; bodies to be written.
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    interface FinishCallback {
        void onFinished(MetadataResult result);
    }

    static class MetadataResult extends TrackInfo {
        boolean success;
    }
}
