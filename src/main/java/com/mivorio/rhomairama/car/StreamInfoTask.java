package com.mivorio.rhomairama.car;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live station's status page, /7.html at the scheme, host and port of the stream's
 * uri. The figures go to the callback; when there are none, the listener first hears why
 * (-1 the station did not answer, -3 its page is not a status page) and the callback gets
 * StreamMetadata.empty().
 */
final class StreamInfoTask extends MetadataTask<String, StreamMetadata> implements MetadataFetchTask {

    interface Callback {
        void onFinished(StreamMetadata metadata);
    }

    private final Callback callback;
    private final MetadataFetchTask.TrackListener listener;
    private String uri;
    private int failure;

    StreamInfoTask(Callback callback, MetadataFetchTask.TrackListener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        this.uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(this.uri), "/7.html").openConnection();
            try {
                // A station sends its stream rather than the page to clients that are not browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                StreamMetadata metadata = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                        ? StreamMetadata.parse(read(connection.getInputStream())) : null;
                this.failure = -3;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            this.failure = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            this.listener.onStatusUpdate(this.uri, this.failure);
            metadata = StreamMetadata.empty();
        }
        this.callback.onFinished(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
