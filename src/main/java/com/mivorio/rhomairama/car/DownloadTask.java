package com.mivorio.rhomairama.car;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: signatures only; bodies to be written.
final class DownloadTask {

    interface DownloadCallback {
        int getUpdateThreshold();
        boolean onProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
