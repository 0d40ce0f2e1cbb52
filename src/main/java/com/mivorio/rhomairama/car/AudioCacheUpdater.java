package com.mivorio.rhomairama.car;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records a download made for a cache file that is not the current one: marks the key (extra KEY)
 * downloaded at the path (extra PATH) in the cache file named by AUDIO_CACHE_FILENAME and saves
 * that file, on its worker thread. It answers SAVED, CANCELLED or ERROR carrying all the extras it
 * was started with, for AudioCacheService's updater receiver. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.rhomairama.car.AudioCacheUpdater.broadcast.";

    /** Set when the service is destroyed while an update runs; the file is then left as it was. */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.rhomairama.car.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.rhomairama.car.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.rhomairama.car.extra.PATH");
        String result;
        try {
            // A map still held in memory for the file is the one its next save writes, so the
            // record goes there; otherwise into what the file holds (a new map for no file).
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheLoader.readFile(this, filename);
            }
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            result = AudioCacheSaver.writeFile(this, filename, map, cancelled) ? "SAVED" : "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        cancelled.set(true);
        super.onDestroy();
    }
}
