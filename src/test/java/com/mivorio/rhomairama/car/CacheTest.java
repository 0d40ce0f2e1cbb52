package com.mivorio.rhomairama.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache through the playlist screen and the real services, against a local HTTP
 * server: its audio body sends 2 MiB (one progress step of FileDownloader), then waits for release.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String DRIVE = "http://localhost:8765/tracks/drive.wav";
    private static final String X = "com.mivorio.rhomairama.car.extra.";
    private static final int MIB = 1024 * 1024;
    private static final int SIZE = 3 * MIB;

    private final CountDownLatch release = new CountDownLatch(1);
    private static final String CACHE = "com.mivorio.rhomairama.car.AudioCache.broadcast.";
    private List<Intent> broadcasts;
    private volatile String accept;
    private HttpServer server;
    private Host host;
    private ActivityController<Audio554517> controller;
    private Audio554517 screen;

    @Before
    public void setUp() {
        // The OS's part: a mounted card, and a decoder that takes any source.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A fresh process holds no cache maps.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        record();
    }

    // A new host (process) with the test's recorder of the cache's broadcasts.
    private void record() {
        host = new Host();
        broadcasts = host.listen(CACHE + "STATUS_CHANGE", CACHE + "ERROR", CACHE + "LOADED", CACHE + "SAVED",
                CACHE + "DELETED", FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private int serve(int port) throws Exception {
        // Other test runs may hold port 8765 for a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                if (tries > 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", this::answer);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    // /missing answers 404, /html a web page, any other path the audio body.
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        accept = exchange.getRequestHeaders().getFirst("Accept");
        if (path.startsWith("/missing")) {
            exchange.sendResponseHeaders(404, -1);
        } else if (path.startsWith("/html")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 13);
            exchange.getResponseBody().write("<html></html>".getBytes());
        } else {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, SIZE);
            try {
                exchange.getResponseBody().write(new byte[2 * MIB]);
                exchange.getResponseBody().flush();
                release.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[SIZE - 2 * MIB]);
            } catch (IOException | InterruptedException e) {
                // The client stopped reading.
            }
        }
        exchange.close();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio554517.class).setup();
        screen = controller.get();
        host.await(() -> screen.recyclerView.getChildCount() == 4 && "audio_cache.dat".equals(cache().currentFilename));
    }

    // Picks the entry of the group from the context menu that the track's row builds.
    private void select(int group, int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.recyclerView.getChildAt(track).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu entry of group " + group);
    }

    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(action)) {
                values.add(intent.getStringExtra(X + extra));
            }
        }
        return values;
    }

    private CacheItem item(String key) {
        return cache().getCacheItem(key);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    // Starts the track's download from its context menu; with stall, waits for the server's pause.
    private void download(int group, boolean stall) throws Exception {
        serve(8765);
        open();
        select(group, 2);
        if (stall) {
            host.await(() -> notification().extras.getInt(Notification.EXTRA_PROGRESS) == 2 * MIB);
        }
    }

    // The status line of a track's row, once the list has redrawn to it.
    private void awaitRowStatus(int track, String status) {
        host.await(() -> status.contentEquals(((TextView) screen.recyclerView.getChildAt(track)
                .findViewById(R.id.list_item_status)).getText()));
    }

    // Group 12 downloads the track into the cache folder, with a progress notification and
    // the status on the open screen's row; the service then leaves the foreground.
    @Test
    public void downloadArrivesWithProgressAndStatus() throws Exception {
        download(12, true);
        assertEquals(SIZE, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, item(DRIVE).status);
        awaitRowStatus(2, "Downloading");
        release.countDown();
        awaitRowStatus(2, "Downloaded");
        assertEquals(CacheItem.Status.DOWNLOADED, item(DRIVE).status);
        assertEquals("audio/*", accept);
        assertTrue(item(DRIVE).flagged);
        File file = new File(cache().getCachedPath(DRIVE));
        assertEquals(new File(cache().cacheMap.getDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith(".wav"));
        assertEquals(SIZE, file.length());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent("STATUS_CHANGE", "STATUS"));
        // Asked again, or with no file, it starts no download and leaves the foreground at once.
        assertTrue(cache().download(DRIVE, false, false, null));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertFalse(cache().download("", false, false, null));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    // Group 11 plays the track from its file once it is downloaded.
    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        download(11, true);
        AudioService player = host.service(AudioService.class);
        assertFalse(player.hasTrack());
        release.countDown();
        host.await(player::isPlaying);
        assertEquals(DRIVE, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        assertTrue(item(DRIVE).flagged);
    }

    // Group 13 stops the running download; no partial file is kept.
    @Test
    public void cancelStopsTheDownload() throws Exception {
        download(12, true);
        FileDownloader downloader = host.service(FileDownloader.class);
        select(13, 2);
        host.pump();
        // The downloader stopped itself; the OS ends it, dropping the intents it still queues.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy();
        release.countDown();
        // FileDownloader answers the cancel at once, and not again when its worker ends.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        ((Looper) looper.get(downloader)).getThread().join(10000);
        host.pump();
        assertEquals(1, sent("CANCELLED", "FROM_URI").size());
        assertEquals(CacheItem.Status.CANCELLED, item(DRIVE).status);
        assertFalse(item(DRIVE).flagged);
        assertFalse(new File(cache().getCachedPath(DRIVE)).exists());
    }

    // Group 19 deletes the downloaded file.
    @Test
    public void deleteRemovesTheFile() throws Exception {
        release.countDown();
        download(12, false);
        host.await(() -> item(DRIVE).flagged);
        File file = new File(cache().getCachedPath(DRIVE));
        assertTrue(file.exists());
        select(19, 2);
        host.await(() -> item(DRIVE).status == CacheItem.Status.READY);
        assertFalse(file.exists());
        assertFalse(item(DRIVE).flagged);
        assertEquals(Arrays.asList(DRIVE), sent("DELETED", "FROM_URI"));
    }

    // Group 18 on the playing track resets its stored progress.
    @Test
    public void rewindResetsStoredProgress() throws Exception {
        open();
        AudioService player = host.service(AudioService.class);
        screen.recyclerView.getChildAt(2).performClick();
        host.await(player::isPlaying);
        cache().setItemProgress(DRIVE, 42000);
        select(18, 2);
        assertEquals(0, item(DRIVE).progress);
    }

    private void writeCache(String filename, String key, CacheItem.Status status) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(key, status);
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath(filename))) {
            map.write(out);
        }
    }

    // A downloaded track whose file went away before a new start offers Download again once the
    // cache file has loaded.
    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainAfterANewStart() throws Exception {
        open();
        controller.pause().stop().destroy();
        cache().onDestroy();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(DRIVE, map.buildPath(DRIVE));
        map.setFlag(DRIVE, true);
        map.setStatus(DRIVE, CacheItem.Status.DOWNLOADED);
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("audio_cache.dat"))) {
            map.write(out);
        }
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        record();
        open();
        host.await(() -> sent("LOADED", "FILENAME").contains("audio_cache.dat") && !cache().hasCachedFile(DRIVE));
        select(12, 2);
    }

    private void save(boolean onlyIfChanged) {
        Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class);
        cache().onStartCommand(intent.putExtra(X + "ONLY_IF_CHANGED", onlyIfChanged), 0, 1);
    }

    // Statuses are saved to audio_cache.dat and read back after a restart; the screen's own
    // file is merged in once and deleted; SAVE_CACHE and LOAD_CACHE do their work.
    @Test
    public void cacheSurvivesARestart() throws Exception {
        String old = "http://localhost:8765/tracks/old.wav";
        writeCache("Audio554517_cache.dat", old, CacheItem.Status.ERROR);
        open();
        host.await(() -> item(old).status == CacheItem.Status.ERROR && !host.app.getFileStreamPath("Audio554517_cache.dat").exists());
        cache().setItemStatus(DRIVE, CacheItem.Status.CANCELLED);
        save(true);
        host.await(() -> sent("SAVED", "FILENAME").size() == 1);
        // Nothing changed since: no saver starts; without ONLY_IF_CHANGED one does.
        save(true);
        assertNull(shadowOf(host.app).peekNextStartedService());
        save(false);
        // A change made while that save runs is still unsaved once it ends.
        Thread.sleep(5);
        cache().setItemStatus("http://localhost:8765/tracks/during.wav", CacheItem.Status.ERROR);
        host.await(() -> sent("SAVED", "FILENAME").size() == 2);
        save(true);
        host.await(() -> sent("SAVED", "FILENAME").size() == 3);

        // A new process: the screen binds a new service, which reads the file; the screen's own
        // file, though there again, is not merged a second time.
        writeCache("Audio554517_cache.dat", "http://localhost:8765/tracks/older.wav", CacheItem.Status.ERROR);
        controller.pause().stop().destroy();
        cache().onDestroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        record();
        open();
        host.await(() -> sent("LOADED", "FILENAME").contains("audio_cache.dat"));
        assertEquals(CacheItem.Status.CANCELLED, item(DRIVE).status);
        assertEquals(CacheItem.Status.ERROR, item(old).status);
        assertFalse(cache().isTracked("http://localhost:8765/tracks/older.wav"));

        // LOAD_CACHE reads the file again, adding what the map lacks.
        String added = "http://localhost:8765/tracks/added.wav";
        writeCache("audio_cache.dat", added, CacheItem.Status.DOWNLOADED);
        host.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class));
        host.await(() -> cache().isTracked(added));
        assertEquals(CacheItem.Status.CANCELLED, item(DRIVE).status);
    }

    // A web page or a 404 ends in ERROR with the message broadcast; a cancel older than the
    // running download leaves it running.
    @Test
    public void downloadErrorsAndAnOlderCancel() throws Exception {
        String base = "http://localhost:" + serve(0);
        cache().download(base + "/html.mp3", false, false, null);
        host.await(() -> item(base + "/html.mp3").status == CacheItem.Status.ERROR);
        cache().download(base + "/missing.mp3", false, false, null);
        host.await(() -> item(base + "/missing.mp3").status == CacheItem.Status.ERROR);
        List<String> messages = sent("ERROR", "ERROR_MESSAGE");
        assertTrue(messages.toString(), messages.get(0).contains("text/html"));
        assertTrue(messages.toString(), messages.get(1).contains("404"));

        String uri = base + "/track.mp3";
        cache().download(uri, false, false, null);
        host.await(() -> item(uri).status == CacheItem.Status.DOWNLOADING);
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        host.app.startService(cancel.putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", 1L));
        host.pump();
        release.countDown();
        host.await(() -> item(uri).status == CacheItem.Status.DOWNLOADED);
        assertEquals(SIZE, new File(cache().getCachedPath(uri)).length());
    }

    // Merging: for a key in both maps the merged-in (newer) record wins, other records stay, and a
    // kept file the winner no longer points at is deleted and reported.
    @Test
    public void mergeKeepsTheNewerRecordAndDeletesTheOrphanedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap loaded = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + success));
        File orphan = host.app.getFileStreamPath("orphan.wav");
        assertTrue(orphan.createNewFile());
        loaded.setPath("a", orphan.getPath());
        loaded.setFlag("a", true);
        loaded.setStatus("b", CacheItem.Status.ERROR);
        AudioCacheMap current = new AudioCacheMap(null);
        current.setPath("a", current.buildPath("a"));
        current.setFlag("a", true);
        current.setProgress("a", 7);
        current.setStatus("c", CacheItem.Status.CANCELLED);
        loaded.mergeFrom(current);
        assertEquals(current.buildPath("a"), loaded.getPath("a"));
        assertEquals(7, loaded.getItem("a").progress);
        assertEquals(CacheItem.Status.ERROR, loaded.getStatus("b"));
        assertEquals(CacheItem.Status.CANCELLED, loaded.getStatus("c"));
        host.await(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(orphan.exists());
    }
}
