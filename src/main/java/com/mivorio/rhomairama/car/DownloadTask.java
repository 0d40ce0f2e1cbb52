package com.mivorio.rhomairama.car;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a url into a file over HTTP on the calling thread.
 */
final class DownloadTask {

    interface DownloadCallback {
        int getUpdateThreshold();
        boolean onProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    /**
     * GETs the url with the Accept header and writes the body to the file. An HTTP error or a
     * content type listed as unacceptable throws an IOException naming it, before the file is
     * touched. Progress is reported every getUpdateThreshold() bytes and at the end; when
     * onProgress returns true the download stops. A download that stops or fails midway deletes
     * its partial file, so it is never taken for a complete one.
     */
    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP error " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters such as "; charset=utf-8" do not change the type.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            callback.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long bytesRead = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    if (bytesRead - reported >= callback.getUpdateThreshold()) {
                        reported = bytesRead;
                        if (callback.onProgress(bytesRead)) {
                            return;
                        }
                    }
                }
                complete = !callback.onProgress(bytesRead);
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
