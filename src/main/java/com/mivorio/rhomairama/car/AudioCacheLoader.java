package com.mivorio.rhomairama.car;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads a cache file (extra FILENAME) from the app's files dir on its worker thread, registers the
 * map read with AudioCacheService.registerCacheMap and answers LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR, echoing FILENAME and MERGE_AND_DELETE for AudioCacheService's loader receiver.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.rhomairama.car.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.rhomairama.car.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.rhomairama.car.AudioCacheLoader.broadcast.";

    /** Set when the service is destroyed while a load runs; the result is then dropped. */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map kept in a cache file; null when there is no such file. */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = readFile(this, filename);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else if (cancelled.get()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        cancelled.set(true);
        super.onDestroy();
    }
}
