package com.mivorio.rhomairama.car;

import android.os.AsyncTask;

// SKELETON: signatures only; bodies to be written.
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onDeleted(boolean success);
    }

    FileDeleteTask(DeleteResultListener listener) {
    }

    @Override
    protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException("TODO"); }
}
