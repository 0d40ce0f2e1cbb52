/*
 * Robolectric tests of the track info dialog, opened from a track's context menu. setUp builds the
 * screen and waits for its four rows; each test then registers tags for
 * ShadowMediaMetadataRetriever, or puts StandInStation or its own HttpServer on port 8765, and
 * asks for a row's info through select and askInfo. text reads one section of the dialog and gives
 * null when the section is not visible, so assertNull means the section is hidden. Port 8765 is
 * where the live and remote rows point, so the station and serve retry binding for up to a minute
 * while another run still holds it.
 */
package com.mivorio.rhomairama.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info through the screen's context menu (group 6): tags of files, a live station's figures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The live row's address; after a page without figures, or no answer, the tests expect
     * activity.lastBadHtml to hold this string.
     */
    private static final String LIVE = "http://localhost:8765/live";
    private Host host;
    /**
     * Kept after setUp so the last test can recreate the activity; activity is then reassigned to
     * the new instance.
     */
    private ActivityController<Audio554517> controller;
    private Audio554517 activity;

    @Before
    public void setUp() {
        host = new Host();
        controller = Robolectric.buildActivity(Audio554517.class).setup();
        activity = controller.get();
        // The rows come from the playlist manager.
        host.await(() -> activity.recyclerView.getChildCount() == 4);
    }

    /** An asset and a remote track show their tags; a track without tags its own title. */
    @Test
    public void showsTagsOfAssetAndRemoteTracks() throws IOException {
        // Assets are slices of one package file: key the tag reader's sources by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform turns an asset's descriptor into "asset@" plus its start offset, so tags
        // registered under that same string are found for the asset row.
        long offset;
        try (AssetFileDescriptor asset = activity.getAssets().openFd("Audio554517/morning_tone.wav")) {
            offset = asset.getStartOffset();
        }
        // Row 0 (Morning Tone) gets all four tags; row 2 (Drive, a remote track) is keyed by its
        // URL.
        tag("asset@" + offset, "Dawn", "Tone Band", "First Light", "2019");
        // The empty album is expected to hide the album section just as the null year does.
        tag("http://localhost:8765/tracks/drive.wav", "Night Drive", "Road Crew", "", null);

        Dialog dialog = askInfo(0);
        assertEquals("Dawn", text(dialog, R.id.title_text));
        assertEquals("Tone Band", text(dialog, R.id.artist_text));
        assertEquals("First Light", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // The station figures section only shows for the live row.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A bundled tone in A.", text(dialog, R.id.description_text));
        dialog.cancel();

        dialog = askInfo(2);
        assertEquals("Night Drive", text(dialog, R.id.title_text));
        assertEquals("Road Crew", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        dialog.cancel();

        // The other asset has no tags.
        dialog = askInfo(1);
        // No tags are registered for Evening Tone, so its title falls back to the row's own title
        // and the other sections stay hidden.
        assertEquals("Evening Tone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
    }

    /** The live stream's info shows the station's current song, its status and figures. */
    @Test
    public void showsFiguresOfTheLiveStation() throws Exception {
        StandInStation station = null;
        // The update clause sleeps 200 ms after every pass, even the successful one; a
        // BindException only fails the test once 60 s have passed.
        for (long end = System.currentTimeMillis() + 60000; station == null; Thread.sleep(200)) {
            try {
                station = StandInStation.start(8765);
            } catch (BindException e) {
                assertTrue("port 8765 stays taken", System.currentTimeMillis() < end);
            }
        }
        Socket first = null;
        Socket second = null;
        try {
            // Two listeners from one address: the station counts current 2 and unique 1 before the
            // dialog asks for figures.
            first = listen();
            second = listen();
            Dialog dialog = askInfo(3);
            String title = text(dialog, R.id.title_text);
            String separator = System.getProperty("line.separator");
            // The song part depends on how long the station has been up (it changes every 30 s),
            // so any of SONGS is accepted.
            String prefix = "Station Live" + separator + separator;
            assertTrue(title, title.startsWith(prefix)
                    && Arrays.asList(StandInStation.SONGS).contains(title.substring(prefix.length())));
            // Expected figures in order: online status, current 2 with unique 1, peak 2, max 16,
            // and bitrate 8000 * 16 / 1000 = 128.
            assertEquals(String.join(separator, activity.getString(R.string.metadata_status_online),
                    activity.getString(R.string.metadata_current_listeners, 2, 1),
                    activity.getString(R.string.metadata_peak_listeners, 2),
                    activity.getString(R.string.metadata_max_listeners, StandInStation.MAX_LISTENERS),
                    activity.getString(R.string.metadata_bitrate, StandInStation.BITRATE)),
                    text(dialog, R.id.shoutcast_text));
            assertNull(text(dialog, R.id.artist_text));
            assertEquals("The station's live stream.", text(dialog, R.id.description_text));
        } finally {
            // Closing the sockets ends the station's streams so it counts the listeners off;
            // station is non-null here, since the loop only leaves with a started station.
            if (first != null) {
                first.close();
            }
            if (second != null) {
                second.close();
            }
            station.stop();
        }
    }

    /**
     * A page that is not a status page gives a dialog without figures, and the station is
     * not asked again; a station that does not answer also gives the dialog.
     */
    @Test
    public void badStationPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = serve(exchange -> {
            asked.incrementAndGet();
            // A well-formed HTML page that carries no comma-separated figures.
            byte[] page = "<html><body><h1>It works, 7 times over!</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        try {
            Dialog dialog = askInfo(3);
            assertNoFigures(dialog);
            assertEquals(1, asked.get());
            assertEquals(LIVE, activity.lastBadHtml);
            dialog.cancel();

            dialog = askInfo(3);
            assertNoFigures(dialog);
            // Still one request: the second dialog is built without asking the station again.
            assertEquals(1, asked.get());
            dialog.cancel();
        } finally {
            server.stop(0);
        }
        // Nothing answers on the port now.
        activity.lastBadHtml = null;
        assertNoFigures(askInfo(3));
        assertEquals(LIVE, activity.lastBadHtml);
    }

    /** Cancelling dialog 3 drops a late result; dialog 2 survives the activity's recreation. */
    @Test
    public void cancelDropsLateResultAndInfoSurvivesRecreation() throws Exception {
        // arrived tells the test the request is in flight; answer holds the response back until
        // the progress dialog has been cancelled.
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = serve(exchange -> {
            arrived.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                return;
            }
            // Figures in the station's order: current, status, peak, max, unique, bitrate, song.
            byte[] page = "<body>1,1,1,8,1,64,Late Song</body>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        try {
            // select rather than askInfo: the latest dialog is the progress dialog while the task
            // runs.
            select(3);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Taken before cancelling, so the test can still wait for this task to finish.
            AsyncTask<?, ?, ?> task = activity.trackInfoTask;
            arrived.await();
            progress.cancel();
            // Runs the cancel's main-thread work before the late answer is released.
            host.pump();
            answer.countDown();
            host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            // Runs whatever the finished task posted to the main thread, so the check below sees
            // whether the late result was shown.
            host.pump();
            assertFalse(activity.showingTrackInfo);
        } finally {
            // Counting down again releases the handler thread if an assertion failed before the
            // first countDown, so server.stop can return.
            answer.countDown();
            server.stop(0);
        }

        tag("http://localhost:8765/tracks/drive.wav", "Night Drive", "Road Crew", null, "2021");
        askInfo(2);
        // Recreation destroys the activity and builds a new one; the info dialog is expected to be
        // shown again, owned by the new instance.
        controller.recreate();
        activity = controller.get();
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(activity, dialog.getOwnerActivity());
        assertEquals("Night Drive", text(dialog, R.id.title_text));
        assertEquals("Road Crew", text(dialog, R.id.artist_text));
        assertEquals("2021", text(dialog, R.id.year_text));
    }

    /**
     * Registers the four tags for one source; null values are passed through as they are.
     */
    private static void tag(String source, String title, String artist, String album, String year) {
        DataSource data = DataSource.toDataSource(source);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    // Picks the track's "track info" entry (group 6) from its context menu.
    private void select(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu as the row's long press would, for the given row index, without going
        // through a row view.
        activity.onTrackContextMenu(menu, index);
        // Only the first group 6 entry is selected; a menu without one fails the test.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no track info entry");
    }

    // Asks for a track's info and waits for the info dialog.
    private Dialog askInfo(int index) {
        select(index);
        // The progress dialog also becomes the latest dialog, so the wait also needs the
        // title_text view and only ends once a dialog holding it is showing.
        host.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    // The text of a section of the dialog, or null when the section is hidden.
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // GONE and INVISIBLE both give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertNoFigures(Dialog dialog) {
        // Without figures the title is the plain row title, with no song after it, and the
        // description still shows.
        assertEquals("Station Live", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("The station's live stream.", text(dialog, R.id.description_text));
    }

    // A listener of the live stream, counted by the station once its answer arrives.
    private static Socket listen() throws IOException {
        // Reading at least one byte proves the station has sent its response headers, and it
        // counts the listener before sending them.
        Socket socket = new Socket("localhost", 8765);
        socket.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(socket.getInputStream().read(new byte[64]) > 0);
        return socket;
    }

    // A server in place of the station on the live item's port (which a parallel run may hold briefly).
    private static HttpServer serve(com.sun.net.httpserver.HttpHandler handler) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try {
                // A backlog of 0 leaves the queue length to the system default.
                HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
                // The context "/" sends every path on the port to the handler, whatever page the
                // activity asks for.
                server.createContext("/", handler);
                server.start();
                return server;
            } catch (BindException e) {
                assertTrue("port 8765 stays taken", System.currentTimeMillis() < end);
            }
        }
    }
}
