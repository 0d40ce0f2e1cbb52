package com.mivorio.rhomairama.car;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the map registered under a cache file's name (extra FILENAME) to that file in the app's
 * files dir on its worker thread, and answers SAVED, CANCELLED or ERROR with FILENAME for
 * AudioCacheService's saver receiver. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.rhomairama.car.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.rhomairama.car.AudioCacheSaver.broadcast.";

    /** Set when the service is destroyed while a save runs; the old file is then kept. */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map beside the cache file and then puts it in the file's place, so a loader never
     * reads a half-written file. When cancelled is set by then, the old file is kept and false
     * returned.
     */
    static boolean writeFile(Context context, String filename, AudioCacheMap map, AtomicBoolean cancelled) throws IOException {
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                map.write(out);
            }
            if (cancelled.get()) {
                return false;
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            return true;
        } finally {
            temp.delete();
        }
    }

    /** The notification a started saver or updater shows while it is in the foreground. */
    static Notification buildNotification(Context context, int title) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(title))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this, R.string.audio_cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        try {
            if (map == null) {
                result = "ERROR";
            } else {
                result = writeFile(this, filename, map, cancelled) ? "SAVED" : "CANCELLED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        cancelled.set(true);
        super.onDestroy();
    }
}
