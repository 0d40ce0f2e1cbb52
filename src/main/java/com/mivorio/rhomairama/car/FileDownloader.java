/*
 * Downloads one URL per queued intent to a file on the IntentService worker thread and reports
 * each step as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Each
 * broadcast carries the request intent's extras. onHandleIntent reads the extras and calls
 * downloadFile, which holds a wifi lock and hands a ProgressListener to DownloadTask.download.
 * Cancel intents are handled on the main thread in onStartCommand, and so is the destroy signal in
 * onDestroy. Both set the volatile cancelled flag and the listener's own flag, and onProgress
 * hands that flag back to DownloadTask. broadcastManager is set in onCreate, which runs before any
 * of these.
 */
package com.mivorio.rhomairama.car;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String BROADCAST_ERROR =
            "com.mivorio.rhomairama.car.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.rhomairama.car.FileDownloader.broadcast.DOWNLOADED";
    public static final String EXTRA_FROM_URI =
            "com.mivorio.rhomairama.car.extra.FROM_URI";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.rhomairama.car.extra.ERROR_MESSAGE";
    public static final String EXTRA_TO_PATH =
            "com.mivorio.rhomairama.car.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.rhomairama.car.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPE =
            "com.mivorio.rhomairama.car.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.rhomairama.car.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.rhomairama.car.extra.TOTAL_BYTES";
    public static final String BROADCAST_PROGRESS =
            "com.mivorio.rhomairama.car.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.rhomairama.car.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_CANCEL =
            "com.mivorio.rhomairama.car.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.rhomairama.car.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.rhomairama.car.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.rhomairama.car.extra.TIMESTAMP";

    /**
     * Written by the worker thread when a request starts, and read by onStartCommand on the main
     * thread to decide whether a cancel applies to the running download.
     */
    private volatile String url;
    private volatile long timestamp;
    /**
     * Assigned only true here, by a matching cancel request or by onDestroy. onHandleIntent checks
     * it after each download, and onProgress merges it into the listener's flag.
     */
    private volatile boolean cancelled;
    /** Set before cancelled when onStartCommand answers a cancel, so the worker does not answer again. */
    private volatile boolean cancelAnswered;
    /**
     * The listener of the latest download. It is kept in a field so that onStartCommand and
     * onDestroy can flag it directly while DownloadTask is still calling it.
     */
    ProgressListener listener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either path is null or an IOException occurred, in
     * which case ERROR has already been broadcast. If toPath is a directory and no filename can be
     * guessed, it throws instead.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);

        if (file.isDirectory()) {
            // toPath is a directory; guess a filename based on the fromUri
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            file = new File(file, filename);
        }

        // Here the existing file is returned without any download and without a DOWNLOADING
        // broadcast, so onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) return file;

        // Acquire wifi lock to ensure wifi doesn't turn off while downloading
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().
                getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release below drops it. If
                // acquire throws UnsupportedOperationException, the error is logged and the
                // download goes ahead without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPath2 = file.getAbsolutePath();

            // DOWNLOADING carries the resolved absolute path, which tells receivers the guessed
            // filename when toPath was a directory.
            Intent update = new Intent();
            update.setAction(BROADCAST_DOWNLOADING);
            update.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) update.putExtras(intent.getExtras());
            update.putExtra(EXTRA_FROM_URI, fromUri);
            update.putExtra(EXTRA_TO_PATH, toPath2);
            broadcastManager.sendBroadcast(update);

            listener = new ProgressListener(fromUri, new Intent(intent));
            // An IOException from the download becomes an ERROR broadcast. Any other exception
            // leaves onHandleIntent, but the finally block still releases the lock.
            DownloadTask.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);

            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * The callback for a single download. Its own cancelled flag can be set directly by the
     * service, and it is also merged with the service's flag at each progress report.
     */
    private final class ProgressListener implements DownloadTask.DownloadCallback {

        private String fromUri;
        private Intent intent;
        boolean cancelled;
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Returns the larger of 5% of the total and 2 MiB. A 100 MiB total gives 5 MiB, while
            // a 10 MiB total gives only 0.5 MiB, so 2 MiB is used. Before setTotalBytes is called
            // the total is 0, which also gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // A cancel that came before this listener was made reaches it here.
            cancelled |= FileDownloader.this.cancelled;
            // Once cancelled, no further PROGRESS broadcasts are sent, and the true result is
            // handed back to DownloadTask.
            if (!cancelled) {
                Intent update = new Intent();
                update.setAction(BROADCAST_PROGRESS);
                update.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) update.putExtras(intent.getExtras());
                update.putExtra(EXTRA_FROM_URI, fromUri);
                update.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                // This is 0 until DownloadTask calls setTotalBytes.
                update.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(update);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long n) {
            totalBytes = n;
        }

    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent error = new Intent();
        error.setAction(BROADCAST_CANCELLED);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) error.putExtras(intent.getExtras());
        error.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(error);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) error.putExtras(intent.getExtras());
        error.putExtra(EXTRA_FROM_URI, fromUri);
        // The message can be null, because callers pass an exception's getMessage().
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download as cancelled so that the listener stops reporting and
        // onHandleIntent broadcasts CANCELLED, unless a cancel request has already done so.
        cancelled = true;
        // The listener may belong to a download that has already finished, and flagging it then
        // changes nothing.
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is answered in onStartCommand; it has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        url = intent.getStringExtra(EXTRA_FROM_URI);
        // When the extra is absent this is 0, and a 0 timestamp turns off the age check in
        // onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String to_uri = intent.getStringExtra(EXTRA_TO_PATH);
        String accept_header = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable_mime_types = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPE);
        // When the extra is absent the default is true, so an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The ERROR broadcast can carry a null url when the source extra was missing.
        if (url == null || to_uri == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(url, to_uri, accept_header, unacceptable_mime_types,
                overwrite, intent);

        // Cancellation is checked before the result, so a file returned after a cancel is still
        // reported as CANCELLED, once: a cancel request was answered when it came.
        if (cancelled) {
            if (!cancelAnswered) broadcastCancelled(url, intent);
            return;
        }

        // When the file is null and there was no cancel, ERROR has already been sent by
        // downloadFile, or the path checks failed, so nothing more is broadcast.
        if (file != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_DOWNLOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) resultIntent.putExtras(intent.getExtras());
            resultIntent.putExtra(EXTRA_FROM_URI, url);
            resultIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while the worker may be in the middle of a download.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // a cancel request older than the current download does not apply to it
                boolean cancelMine = true;
                // For example, with a running timestamp of 200, a cancel stamped 150 is ignored. A
                // cancel stamped 250 applies, and so does one where either timestamp is 0.
                if (cancelTimestamp != 0 && timestamp != 0 &&
                        cancelTimestamp < timestamp) {
                    cancelMine = false;
                }

                // A null source cancels whatever request is current. An empty source matches
                // nothing, and any other source must equal the running url.
                if (from_uri == null ||
                        (from_uri.length() > 0 && from_uri.equals(url) && cancelMine)) {
                    cancelAnswered = true;
                    cancelled = true;
                    if (listener != null) listener.cancelled = true;
                    broadcastCancelled(url, intent);
                    // Stopping the service also destroys it, so requests still queued behind this
                    // one are not handled.
                    stopSelf();
                }
            }
        }
        // super queues the intent for onHandleIntent and supplies IntentService's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

}
