/*
 * Keeps a map of cached audio files for the current cache file, and starts downloads, loads and
 * saves of it through separate services whose results come back as local broadcasts. Callers
 * either send the ACTION_* intents or bind and call download, deleteCachedFile and the item
 * accessors directly. FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * report through the four inner receivers registered in onCreate. Those receivers update cacheMap,
 * the downloading set and the activeDownloads count, and re-broadcast results under this service's
 * own BROADCAST_* actions. While activeDownloads is above zero the service stays in the foreground
 * with one progress notification; when the count reaches zero, unsaved changes are saved and the
 * notification is removed. A static registry keyed by cache filename holds the maps, and
 * startSaver registers a map there before starting the saver.
 */
package com.mivorio.rhomairama.car;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ServiceHolder {
    /**
     * Binding hands out a ServiceBinder wrapping this instance, so bound clients call the public
     * methods directly instead of sending intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public AudioCacheService() {
        super();
    }

    /**
     * Turns FileDownloader broadcasts into cache state. A broadcast counts for this map when its
     * AUDIO_CACHE_FILENAME equals currentFilename (the value download puts there) or when the map
     * already tracks the URI. DOWNLOADED, CANCELLED and ERROR close a download: for downloads
     * started against the current file or listed in downloadingUris they remove the URI from the
     * set and lower activeDownloads, and the last one to finish saves and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.rhomairama.car.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the cache file that is current now; if
            // the current file changed after download ran, this is false and a finished download
            // is handed to AudioCacheUpdater below.
            boolean isLiveDownload = filename != null && filename.equals(currentFilename);
            if ("com.mivorio.rhomairama.car.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.rhomairama.car.extra.FROM_URI");
                // A DOWNLOADING report for a URI that this map neither started nor tracks is
                // ignored.
                if (fileUri != null && fileUri.length() > 0 && (isLiveDownload || cacheMap.contains(fileUri))) {
                    String path = intent.getStringExtra("com.mivorio.rhomairama.car.extra.TO_PATH");
                    cacheMap.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
                    // Recording the URI here lets the later DOWNLOADED, CANCELLED or ERROR
                    // broadcast find it through isDownloading.
                    addDownloading(fileUri);
                    broadcastDownloading(fileUri, path);
                }
            }
            if ("com.mivorio.rhomairama.car.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Downloaded
                String fileUri = intent.getStringExtra("com.mivorio.rhomairama.car.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (isLiveDownload || cacheMap.contains(fileUri)) {
                        String path = intent.getStringExtra("com.mivorio.rhomairama.car.extra.TO_PATH");
                        cacheMap.setFlag(fileUri, true);
                        cacheMap.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only when the downloader echoed back AUTOPLAY true
                        // together with an AUTOPLAY_INTENT; a PendingIntent cancelled in the
                        // meantime is skipped without a report.
                        if (intent.getBooleanExtra("com.mivorio.rhomairama.car.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.rhomairama.car.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // Ignore this error
                                }
                            }
                        }
                        // Computed before the URI leaves downloadingUris, because after the
                        // removal isDownloading would return false for it.
                        boolean shouldUpdate = isLiveDownload || isDownloading(fileUri);
                        // The set is dropped once empty, which is why isDownloading and
                        // addDownloading both handle a null set.
                        if (downloadingUris != null) {
                            downloadingUris.remove(fileUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(fileUri, path);
                        // Lowering the count clamps at zero. For example, with two downloads
                        // running, the first DOWNLOADED takes the count to 1 and nothing else
                        // happens. The second takes it to 0, starts a save if lastUpdateTime is
                        // newer than lastSaveTime, and removes the foreground notification.
                        if (shouldUpdate) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is not written into this map.
                    // Instead AudioCacheUpdater gets a SET_DOWNLOADED intent carrying all of the
                    // downloader's extras plus the cache filename, the URI as KEY and the target
                    // PATH; its result comes back through AudioCacheUpdaterReceiver.
                    if (!isLiveDownload) {
                        String path = intent.getStringExtra("com.mivorio.rhomairama.car.extra.TO_PATH");
                        // Without all three values the updater intent is not sent at all.
                        if (filename != null && !filename.isEmpty() &&
                                fileUri != null && !fileUri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.rhomairama.car.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                updateIntent.putExtras(extras);
                            }
                            updateIntent.putExtra(AudioCacheService.EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.rhomairama.car.extra.KEY", fileUri);
                            updateIntent.putExtra("com.mivorio.rhomairama.car.extra.PATH", path);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.rhomairama.car.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // File is still downloading and reports progress
                String fileUri = intent.getStringExtra("com.mivorio.rhomairama.car.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (isLiveDownload || cacheMap.contains(fileUri))) {
                    // Missing extras default to 0.
                    long bytesRead = intent.getLongExtra("com.mivorio.rhomairama.car.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.rhomairama.car.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("com.mivorio.rhomairama.car.extra.TO_PATH");
                    if (filePath == null) {
                        filePath = "";
                    } else {
                        // Only the file name is shown: the part after the last '/', or after the
                        // last '\' when there is no '/'. For example "/sdcard/cache/ep1.mp3" shows
                        // "ep1.mp3", and a path without either separator is shown whole.
                        int position = filePath.lastIndexOf('/');
                        if (position < 0) {
                            position = filePath.lastIndexOf('\\');
                        }
                        if (position >= 0) {
                            filePath = filePath.substring(position + 1);
                        }
                    }
                    // The shared builder from getNotificationBuilder is reused, so the content
                    // text set here stays on it until download resets it; byte counts above
                    // Integer.MAX_VALUE change value in the int casts.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int)totalBytes, (int)bytesRead, false)
                            .build();
                    // Uses the same id as startForeground in download, so this replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Unlike DOWNLOADED, a cancelled or failed download leaves the item's flag untouched
            // and only gets the matching status.
            if ("com.mivorio.rhomairama.car.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
                String fileUri = intent.getStringExtra("com.mivorio.rhomairama.car.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (isLiveDownload || cacheMap.contains(fileUri))) {
                    cacheMap.setStatus(fileUri, CacheItem.Status.CANCELLED);
                    // Only downloads for the current file or ones listed in downloadingUris lower
                    // the count; reports about other tracked URIs change just the status.
                    if (isLiveDownload || isDownloading(fileUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fileUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.rhomairama.car.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download ended in error
                String fileUri = intent.getStringExtra("com.mivorio.rhomairama.car.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (isLiveDownload || cacheMap.contains(fileUri))) {
                    cacheMap.setStatus(fileUri, CacheItem.Status.ERROR);
                    // With a non-empty message, the error goes out with that text and the URI.
                    // Otherwise broadcastError sends one with an empty FILE extra, so listeners
                    // cannot tell which URI failed.
                    String errorMessage = intent.getStringExtra("com.mivorio.rhomairama.car.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Like broadcastErrorMessage: EXTRA_ERROR_MESSAGE for the text and
                        // EXTRA_FILE for the URI.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, fileUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isLiveDownload || isDownloading(fileUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fileUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

        }

    }

    /**
     * Handles AudioCacheSaver results. Only the result for pendingSaveFile is acted on. Each
     * result clears pendingSaveFile and starts any load that was queued behind the save. Only
     * SAVED updates lastSaveTime, to the time the save started, so changes made while it ran stay
     * unsaved; after a cancel or an error, hasUnsavedChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.rhomairama.car.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.rhomairama.car.extra.FILENAME");
                // Results for any other filename are dropped, for example an earlier save whose
                // pendingSaveFile was replaced by a startSaver call for a different file.
                if (filename != null && filename.equals(pendingSaveFile)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    pendingSaveFile = "";
                    // loadCache clears queuedFilename itself when it starts that file; the
                    // assignment here also clears it when loadCache skips the call because the
                    // same file is already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.rhomairama.car.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.rhomairama.car.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.rhomairama.car.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.rhomairama.car.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra. In the
     * plain mode, a LOADED file becomes the current map only if it is still currentFilename. In
     * merge mode, the loaded map absorbs the current one and takes its place under
     * currentFilename, and its source file is deleted and marked not found. loadingFilename is
     * cleared when a plain-mode result for the file it names arrives.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.rhomairama.car.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.mivorio.rhomairama.car.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.rhomairama.car.extra.MERGE_AND_DELETE", false)) {
                        boolean doBroadcast = false;
                        // A merge of the current file into itself is skipped, as is one whose map
                        // was never registered under loadedFilename.
                        if (loadedFilename != null && loadedFilename.length() > 0 && !loadedFilename.equals(currentFilename)) {
                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(loadedFilename);
                            if (loadedMap != null) {
                                // The loaded map gets this service's callbacks, so its deletes and
                                // status changes are broadcast and its status changes update
                                // lastUpdateTime.
                                loadedMap.deleteCallback = deleteCallback;
                                loadedMap.statusListener = statusCallback;
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    loadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedMap;
                                // From here on, getCacheMap(currentFilename) returns the merged
                                // map.
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the merged-away file is deleted asynchronously
                                // and the result is ignored.
                                File f = getFileStreamPath(loadedFilename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // Ignore result
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Recorded in shared preferences, so isNotFound reports true for
                                // this file from now on, even before the delete has finished.
                                AudioCacheService.markNotFound(AudioCacheService.this, loadedFilename);
                                if (loadedFilename != null && loadedFilename.length() > 0
                                    && cacheMaps != null) {
                                    // The map now lives only under currentFilename; removing the
                                    // old name keeps getCacheMap(loadedFilename) from returning
                                    // the current map.
                                    cacheMaps.remove(loadedFilename);
                                }
                                doBroadcast = true;
                            }
                        }
                        if (doBroadcast) {
                            // Bumping lastUpdateTime makes hasUnsavedChanges true, so the merged
                            // map is written by the next saveCurrentIfChanged.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    } else if (loadedFilename.equals(currentFilename)) {
                        // Passing merge true hands the current map to mergeFrom of the map
                        // registered for this file whenever those are different objects, so
                        // entries added while loading are passed along.
                        setCurrentFile(loadedFilename, true);
                        if (loadedFilename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFilename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.rhomairama.car.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.rhomairama.car.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.mivorio.rhomairama.car.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.rhomairama.car.extra.FILENAME");
                // In merge mode a missing file is only remembered: no error is broadcast and
                // loadingFilename is left as it was.
                if (intent.getBooleanExtra("com.mivorio.rhomairama.car.extra.MERGE_AND_DELETE", false)) {
                    // Remember that this file does not exist
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.mivorio.rhomairama.car.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.rhomairama.car.extra.FILENAME");
                // Errors from merge-mode loads are ignored entirely.
                if (!intent.getBooleanExtra("com.mivorio.rhomairama.car.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads that
     * finished for a cache file other than the current one. A SAVED result fires the autoplay
     * intent and broadcasts DOWNLOADED whether or not the URI is tracked here; the download
     * bookkeeping is closed only for URIs still in downloadingUris.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.rhomairama.car.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Cache saved
                String fileUri = intent.getStringExtra("com.mivorio.rhomairama.car.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.rhomairama.car.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.rhomairama.car.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.rhomairama.car.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // Ignore this error
                            }
                        }
                    }
                    // Same closing steps as in FileDownloaderReceiver: drop the URI, lower the
                    // count, and at zero save and leave the foreground.
                    if (isDownloading(fileUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fileUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(fileUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Cache changed or saved, but we are not downloading it
                        broadcastDownloaded(fileUri, path);
                    }
                }
                return;
            }
            if ("com.mivorio.rhomairama.car.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Update was cancelled
                String fileUri = intent.getStringExtra("com.mivorio.rhomairama.car.extra.KEY");
                // Cancelled or failed updates send no broadcast of their own; they only release
                // the download if it is still counted.
                if (fileUri != null && fileUri.length() > 0 && isDownloading(fileUri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(fileUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.mivorio.rhomairama.car.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Update ended in error
                String fileUri = intent.getStringExtra("com.mivorio.rhomairama.car.extra.KEY");
                if (fileUri != null && fileUri.length() > 0 && isDownloading(fileUri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(fileUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Cache maps by filename
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Adds or replaces the map stored for a cache filename, or removes the entry when cacheMap is
     * null. ConcurrentHashMap rejects null keys and values, so both cases are guarded and empty
     * names are ignored. The registry is static, so its entries outlive a destroyed service
     * instance.
     */
    public static void registerCacheMap(String currentFilename, AudioCacheMap cacheMap) {
        if (currentFilename != null && currentFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(currentFilename, cacheMap);
                } else {
                    cacheMaps.remove(currentFilename);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, before any registration, or when nothing is stored under
     * that name.
     */
    public static AudioCacheMap getCacheMap(String loadedFilename) {
        if (loadedFilename != null && loadedFilename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(loadedFilename);
        }
        return null;
    }

    // Running downloads
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate and used by the PROGRESS handler to update the download notification.
     */
    private NotificationManager notificationManager;
    /**
     * URIs whose download this instance is tracking; null whenever the set is empty.
     */
    private Set<String> downloadingUris;
    /**
     * Number of download requests holding the service in the foreground; download raises it, and
     * the result receivers lower it and clamp it at zero.
     */
    private int activeDownloads;

    /**
     * Name of the cache file that cacheMap belongs to; saves and loads with an empty name are
     * ignored.
     */
    String currentFilename = "";
    /**
     * Filename of the save in flight, or empty; set in startSaver and cleared by
     * AudioCacheSaverReceiver.
     */
    private String pendingSaveFile;
    /**
     * File whose load waits for the pending save; the saver receiver loads it once that save ends
     * in any way.
     */
    private String queuedFilename = "";
    /**
     * Time of the last change to the map, compared with lastSaveTime by hasUnsavedChanges.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * Time the pending save started; copied into lastSaveTime only when that save succeeds.
     */
    private long saveStartTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * File whose load is in flight; loadCache skips a second request for the same file until a
     * loader result clears this.
     */
    private String loadingFilename;

    /**
     * Saves the current file only when something changed since the last successful save; runs when
     * the last download ends and from onDestroy.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Registers the map under the filename before starting AudioCacheSaver, which receives only
     * the filename. A repeat call for the file already being saved is ignored. A call for another
     * file replaces pendingSaveFile, so the saver receiver then ignores the earlier save's result.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(pendingSaveFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCacheMap(filename, cacheMap);
                intent.putExtra("com.mivorio.rhomairama.car.extra.FILENAME", filename);
                pendingSaveFile = filename;
                // Taken just before the save starts, so changes made after this moment stay newer
                // than lastSaveTime once the save succeeds.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Not-found marks are stored as boolean keys "notfound_" + filename in this private
     * preferences file.
     */
    static private final String PREFS_NAME = "AudioCacheService";
    static private final String notFoundPrefix = "notfound_";
    /**
     * True only for a file recorded by markNotFound; an empty name gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(notFoundPrefix + filename, false);
            }
        }
        return false;
    }
    /**
     * apply writes to disk asynchronously, but later reads through SharedPreferences in this
     * process see the mark at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(notFoundPrefix + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Built once and reused, so values set by later calls, such as content text and progress, stay
     * on it. The "audio_cache" channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Creates the set on first use, because the receivers set it to null whenever it empties.
     */
    private void addDownloading(String fileUri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(fileUri);
    }
    /**
     * For example, a change at 1000 followed by a save started at 1200 that succeeds sets
     * lastSaveTime to 1200, so this returns false; a change at 1300 makes it true again.
     */
    private boolean hasUnsavedChanges() { return lastUpdateTime > lastSaveTime; }

    /**
     * Switches cacheMap to the map registered for filename. Without a registered map, an empty one
     * is registered and filled by loadCache, whose LOADED result calls back here with merge true.
     * With a registered map, the callbacks are moved to it, and when merge is true the current map
     * is passed to its mergeFrom first. currentFilename changes in either case, before any load
     * result arrives.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
        if (loadedMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            loadedMap.deleteCallback = deleteCallback;
            loadedMap.statusListener = statusCallback;
            if (merge && this.cacheMap != null && loadedMap != this.cacheMap) {
                loadedMap.mergeFrom(this.cacheMap);
            }
            cacheMap = loadedMap;
        }
        currentFilename = filename;
    }
    /**
     * Saves the current map under whatever filename is given, not only under currentFilename.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading; results
     * return through AudioCacheLoaderReceiver, and starting the load also consumes a matching
     * queuedFilename.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.rhomairama.car.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename= "";
                }
            }
        }
    }

    private StatusListener statusListener;
    /**
     * Every status change reported by a map it is attached to marks the cache as changed,
     * broadcasts STATUS_CHANGE, and is forwarded to statusListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String fileUri, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(fileUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileUri, status);
            }
        }
    };

    /**
     * Reports deletions made by the map: a success broadcasts DELETED, and a failure broadcasts an
     * error message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Field initializers run top to bottom, so deleteCallback above is already set here; the
     * status listener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Returns true when the download is already running, the file is already cached, or a
     * FileDownloader was started. Returns false when there is no map, the URI is null or empty, or
     * caching is disabled. The request stays counted in activeDownloads until the downloader's
     * result broadcast arrives, or the count is lowered again here when nothing starts.
     */
    public final boolean download(String fileUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isDownloading(fileUri)) {
            return true;
        }

        // Create a notification (we start as a foreground always, even if we are not sure we will
        // start the download).
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The service enters the foreground before it knows whether a download will start. The
        // count is raised once per call that gets this far, and lowered again where none starts.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
            // With overwrite false, an entry marked as cached whose file still exists is reused:
            // it gets status READY and an ALREADY_IN_CACHE broadcast instead of a download. If the
            // file is gone, the item is downloaded again.
            if (!overwrite && cacheMap.isCached(fileUri)) {
                String filePath = cacheMap.getPath(fileUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(fileUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fileUri, filePath);
                    if (--activeDownloads == 0) stopForeground(true);
                    return true;
                }
            }
            // CacheSettings.isEnabled decides only whether new downloads start; cached files are
            // still served above when it is false.
            if (CacheSettings.isEnabled()) {
                cacheMap.setStatus(fileUri, CacheItem.Status.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // Creates the cache directory before the target path inside it is built.
                dir.mkdirs();
                String filePath = cacheMap.buildPath(fileUri);
                cacheMap.setPath(fileUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.rhomairama.car.extra.FROM_URI", fileUri);
                // The path is read back through getPath after setPath, so the downloader gets
                // whatever the map stored.
                intent.putExtra("com.mivorio.rhomairama.car.extra.TO_PATH", cacheMap.getPath(fileUri));
                intent.putExtra("com.mivorio.rhomairama.car.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.rhomairama.car.extra.AUTOPLAY", autoPlay);
                // FileDownloaderReceiver compares this with currentFilename to tell whether the
                // result still belongs to the current map.
                intent.putExtra("com.mivorio.rhomairama.car.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.rhomairama.car.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.rhomairama.car.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // FileDownloader is always sent OVERWRITE false; the overwrite argument only
                // decides whether the cached copy above is reused.
                intent.putExtra("com.mivorio.rhomairama.car.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.rhomairama.car.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // activeDownloads stays raised; the result broadcast for this URI lowers it later.
                addDownloading(fileUri);
                return true;
            }
        }
        // Wasn't able to start download for some reason
        if (--activeDownloads == 0) stopForeground(true);
        return false;
    }

    /**
     * Deletes the cached copy of a tracked item. Returns false when there is no map, the name is
     * empty, caching is disabled, or the item is not marked as cached. Returns true otherwise,
     * including when no path is recorded. The delete itself runs in FileDeleteTask, and its result
     * arrives later through the listener.
     */
    public final boolean deleteCachedFile(final String filename) {
        if (cacheMap == null || filename == null || filename.length() <= 0 || !CacheSettings.isEnabled() || !cacheMap.isCached(filename)) {
            return false;
        }
        final String path = cacheMap.getPath(filename);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onDeleted(boolean success) {
                    if (success) {
                        // On success the item keeps its entry but loses the cached flag and goes
                        // back to READY, and DELETED is broadcast with the old path.
                        cacheMap.setFlag(filename, false);
                        cacheMap.setStatus(filename, CacheItem.Status.READY);
                        broadcastDeleted(filename, path);
                    } else {
                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            task.execute(path);
            return true;
        } else {
            // Already deleted for any reason, consider the task done!
            cacheMap.setFlag(filename, false);
            cacheMap.setStatus(filename, CacheItem.Status.READY);
            return true;
        }
    }

    /**
     * Returns false when nothing is downloading or when fileUri is null.
     */
    final boolean isDownloading(String fileUri) {
        return (downloadingUris != null && fileUri != null && downloadingUris.contains(fileUri));
    }

    // Public API
    public final static String ACTION_START = "com.mivorio.rhomairama.car.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.mivorio.rhomairama.car.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.mivorio.rhomairama.car.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM = "com.mivorio.rhomairama.car.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.mivorio.rhomairama.car.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.mivorio.rhomairama.car.AudioCache.action.DELETE";

    /**
     * Results are sent through LocalBroadcastManager, so only receivers in this app's process get
     * them.
     */
    private final static String BROADCAST_SAVED = "com.mivorio.rhomairama.car.AudioCache.broadcast.SAVED";
    private final static String BROADCAST_LOADED = "com.mivorio.rhomairama.car.AudioCache.broadcast.LOADED";
    private final static String BROADCAST_DOWNLOADED = "com.mivorio.rhomairama.car.AudioCache.broadcast.DOWNLOADED";
    private final static String BROADCAST_DOWNLOADING = "com.mivorio.rhomairama.car.AudioCache.broadcast.DOWNLOADING";
    private final static String BROADCAST_DELETED = "com.mivorio.rhomairama.car.AudioCache.broadcast.DELETED";
    private final static String BROADCAST_STATUS_CHANGE = "com.mivorio.rhomairama.car.AudioCache.broadcast.STATUS_CHANGE";
    private final static String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.rhomairama.car.AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static String BROADCAST_CANCELLED = "com.mivorio.rhomairama.car.AudioCache.broadcast.CANCELLED";
    private final static String BROADCAST_ERROR = "com.mivorio.rhomairama.car.AudioCache.broadcast.ERROR";

    /**
     * Shared prefix for extras; the inner receivers read extras by the same literal names.
     */
    private final static String EXTRA_PREFIX = "com.mivorio.rhomairama.car.extra.";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_FILE_URI = EXTRA_PREFIX + "FROM_URI";
    private final static String EXTRA_FILE_PATH = EXTRA_PREFIX + "TO_PATH";
    private final static String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private final static String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    public final static String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    public final static String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private final static String EXTRA_STATUS = "com.mivorio.rhomairama.car.extra.STATUS";

    /**
     * All broadcast helpers add CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category to match them.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_URI, fileUri);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_URI, fileUri);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_URI, fileUri);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_URI, fileUri);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The status is sent as the enum constant's name, and the URI goes under EXTRA_FILE, not
     * EXTRA_FILE_URI.
     */
    private void broadcastStatusChange(String fileUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fileUri);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Error broadcasts carry the URI under EXTRA_FILE; broadcastError puts an empty string there
     * and sends no message.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate; every broadcast helper uses it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Creates the low-importance "audio_cache" channel on Android O and later, attaches
     * statusCallback to a usable map, and registers the four result receivers with
     * LocalBroadcastManager. Each receiver is registered only when its field is null.
     * pendingSaveFile and loadingFilename start out empty when their receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY map is replaced by a fresh one before the status listener
        // is attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;

        // Register downloaders receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.rhomairama.car.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.rhomairama.car.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.rhomairama.car.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.rhomairama.car.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.rhomairama.car.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.rhomairama.car.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.rhomairama.car.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.rhomairama.car.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.rhomairama.car.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.rhomairama.car.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.rhomairama.car.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.rhomairama.car.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.rhomairama.car.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.rhomairama.car.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.rhomairama.car.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered before the final save, so this instance does not handle that
     * save's result. The map's callbacks are cleared because the static registry can still hold
     * the map after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START, SET_ITEM and unknown actions do nothing beyond starting the service.
        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing FILENAME falls back to currentFilename; if both are empty,
            // saveCache ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save is skipped when hasUnsavedChanges is false.
            if (!intent.getBooleanExtra("com.mivorio.rhomairama.car.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Same fallback; loadCache ignores an empty name and a file that is already loading.
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fileUri = intent.getStringExtra(EXTRA_FILE_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The return value is dropped; callers learn the outcome only from the broadcasts.
            download(fileUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fileUri = intent.getStringExtra(EXTRA_FILE_URI);
            deleteCachedFile(fileUri);
        }
        // START_STICKY = restarted, may receive null intent
        // START_NOT_STICKY = will not be restarted
        // START_REDELIVER_INTENT = restarted with same intent
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The item setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setItemProgress(final String fileUri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileUri, progress);
        }
    }
    public final void setItemStatus(final String fileUri, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileUri, status);
        }
    }
    public final void setItemFlag(final String fileUri, final boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fileUri, flag);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null after onDestroy.
     */
    public final CacheItem getCacheItem(String fileUri) {
        if (cacheMap == null) {
            return CacheItem.empty();
        } else {
            return cacheMap.getItem(fileUri);
        }
    }
    /**
     * True only while a map exists and contains an entry for the URI.
     */
    public final boolean isTracked(String fileUri) {
        if (cacheMap == null) {
            return false;
        } else {
            return cacheMap.contains(fileUri);
        }
    }
    public final boolean hasCachedFile(String fileUri) {
        if (cacheMap == null) {
            return false;
        } else {
            return cacheMap.isCached(fileUri);
        }
    }
    /**
     * Returns an empty string rather than null when there is no map.
     */
    public final String getCachedPath(String fileUri) {
        if (cacheMap == null) {
            return "";
        } else {
            return cacheMap.getPath(fileUri);
        }
    }
    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String fileUri) {
        return download(fileUri, false, false,null);
    }
}
