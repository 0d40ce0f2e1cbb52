/*
 * Drives the playlist screen and the AudioService it binds to, with Host acting as the OS and
 * ShadowMediaPlayer as the decoder. open() builds the screen and waits until the service holds a
 * playlist. Each click or menu pick becomes an intent that host.pump() or host.await() hands to
 * the service. idle() moves the main looper's clock, so playback progress, the blinking time and
 * track endings happen on demand. The create listener records every player the service makes, so
 * tests can count players and read the last one's data source. tearDown destroys any opened
 * screen.
 */
package com.mivorio.rhomairama.car;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player through the playlist screen and the real AudioService. The test plays the decoder:
 * every source lasts a minute and prepares at once, unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The duration of every source that has no media info of its own, so the seek bar's max equals
     * it and idle(LENGTH) plays a track to its end.
     */
    private static final int LENGTH = 60000;
    /**
     * The remote sources behind rows 2 and 3, used as keys to give those sources their own media
     * info or exception.
     */
    private static final String DRIVE = "http://localhost:8765/tracks/drive.wav";
    private static final String LIVE = "http://localhost:8765/live";

    /**
     * One shadow per MediaPlayer created, in creation order, so the last element is the player
     * most recently set up.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Host host;
    private AudioService service;
    /**
     * Stays null in a test that never calls open(), which tearDown checks for.
     */
    private ActivityController<Audio554517> controller;
    private Audio554517 screen;

    @Before
    public void setUp() {
        // MediaInfo(LENGTH, 0) means a one-minute duration with no preparation delay; addMediaInfo
        // for a given source overrides it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A fresh Host per test clears the broadcast manager and creates the services; service is
        // the same instance whose binder the screen receives.
        host = new Host();
        service = host.service(AudioService.class);
    }

    private void open() {
        // setup() runs create, start, resume and visible, so the screen's binds are answered by
        // Host's registered binders.
        controller = Robolectric.buildActivity(Audio554517.class).setup();
        screen = controller.get();
        // Waiting for the playlist ensures the rows exist before row() looks up their view
        // holders.
        host.await(() -> service.getPlaylist() != null);
    }

    /** The broadcast manager outlives the test, so the screen's receivers are unregistered. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private View row(int position) {
        // Pumping first delivers pending starts and broadcasts, so the adapter reflects the
        // service's latest state. findViewHolderForAdapterPosition returns null for a row that is
        // not laid out, so an off-screen row fails here.
        host.pump();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Builds the row's context menu as a long press does and picks the entry of the group. */
    private void contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem found = null;
        // If several entries share the group, the last one is picked.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                found = menu.getItem(i);
            }
        }
        assertNotNull("no entry of group " + group, found);
        // The activity's handler is called directly, as a tap on the menu entry would call it.
        screen.onContextItemSelected(found);
    }

    /** Waits until the service plays the track at index, and the screen has heard of it. */
    private void awaitPlaying(int index) {
        // Both conditions are checked after every pump, so the screen has also been given the
        // broadcasts sent up to that point.
        host.await(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == index);
    }

    private void awaitState(AudioService.State state) {
        host.await(() -> service.getState() == state);
    }

    private void idle(long millis) {
        // Unlike host.pump(), this delivers no started intents; it only runs what falls due on the
        // main looper within millis.
        shadowOf(Looper.getMainLooper()).idleFor(millis, MILLISECONDS);
    }

    @Test
    public void tappingARowPlaysTheTrack() {
        open();
        row(0).performClick();
        awaitPlaying(0);
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(LENGTH, bar.getMax());
        idle(3000);
        int moved = bar.getProgress();
        // After 3000 ms of play the bar must have moved more than 1000, which leaves slack for the
        // refresh interval.
        assertTrue(moved > 1000);
        assertEquals(TimeFormatter.format(moved), text(R.id.time_current));
        idle(2000);
        // Two more seconds must add at least one second of progress.
        assertTrue(bar.getProgress() >= moved + 1000);
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseResumeStopAndTheContextMenuDriveThePlayer() {
        open();
        row(0).performClick();
        awaitPlaying(0);
        View time = screen.findViewById(R.id.time_current);

        click(R.id.pause);
        awaitState(AudioService.State.Paused);
        assertTrue(shown(R.id.play));
        // While paused, the current time blinks: hidden after 500 ms, shown after another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Play on the paused track resumes it, on the same player.
        click(R.id.play);
        awaitState(AudioService.State.Playing);
        // Still one player, so resume reuses the prepared player instead of building a new one.
        assertEquals(1, players.size());
        assertTrue(shown(R.id.pause));
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // The checks that follow show group 16 pausing and group 15 playing the row's track.
        contextItem(0, 16);
        awaitState(AudioService.State.Paused);
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        contextItem(0, 15);
        awaitState(AudioService.State.Playing);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Five seconds of play puts the time clearly past 0:00 before group 18 takes it back to
        // the start.
        idle(5000);
        assertFalse("0:00".equals(text(R.id.time_current)));
        contextItem(0, 18);
        host.await(() -> "0:00".equals(text(R.id.time_current)));
        assertTrue(service.getPosition() < 1000);

        idle(2000);
        // Group 17 stops: the title clears, the time resets to 0:00 and the service holds no
        // track.
        contextItem(0, 17);
        awaitState(AudioService.State.Stopped);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(service.hasTrack());

        // Group 14 starts row 1 from the stopped state.
        contextItem(1, 14);
        awaitPlaying(1);
        assertEquals("Evening Tone", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        awaitState(AudioService.State.Stopped);
        assertEquals("", text(R.id.track_title));
        // A stopped service with no track reports -1 as its position.
        assertEquals(-1, service.getPosition());
    }

    // Pause pressed while a remote track prepares leaves it paused at 0:00 once prepared.
    @Test
    public void pauseWhilePreparingLeavesTheTrackPaused() {
        // DRIVE is given a 1000 ms preparation delay, so the service stays in Preparing long
        // enough for the pause to arrive.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DRIVE), new ShadowMediaPlayer.MediaInfo(LENGTH, 1000));
        open();
        row(2).performClick();
        awaitState(AudioService.State.Preparing);
        assertTrue(shown(R.id.pause));
        click(R.id.pause);
        // pump() delivers the pause during preparation, then idle(1000) lets preparation finish.
        host.pump();
        idle(1000);
        awaitState(AudioService.State.Paused);
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, service.getPosition());
        click(R.id.play);
        awaitState(AudioService.State.Playing);
    }

    // On a short screen scrolled to the top, "go to current track" brings the playing row into view.
    @Test
    @Config(qualifiers = "h350dp")
    public void goToCurrentTrackShowsThePlayingRow() {
        open();
        // Scrolling down first lays out row 3, so row(3) can find its view holder.
        screen.layoutManager.scrollToPosition(3);
        idle(1000);
        row(3).performClick();
        awaitPlaying(3);
        screen.layoutManager.scrollToPosition(0);
        idle(1000);
        // Precondition: row 3 must be off screen before the menu entry is used.
        assertTrue(screen.layoutManager.findLastCompletelyVisibleItemPosition() < 3);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        idle(1000);
        assertEquals(3, screen.layoutManager.findLastCompletelyVisibleItemPosition());
        // No toast means the entry found the playing row and did not report a failure.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        open();
        row(0).performClick();
        awaitPlaying(0);
        click(R.id.next);
        awaitPlaying(1);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.list_item_status)).getText().toString());
        click(R.id.prev);
        awaitPlaying(0);
        assertEquals("Morning Tone", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        row(0).performClick();
        awaitPlaying(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.getWidth() > 0);
        // Dragging from a quarter to three quarters of the width should land past half of LENGTH,
        // which is 30000.
        int y = bar.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 4, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4, y, 0));
        // The pump delivers the seek to the service, so its position matches the screen's time.
        host.pump();
        int target = bar.getProgress();
        assertTrue(target > LENGTH / 2);
        assertEquals(TimeFormatter.format(target), text(R.id.time_current));
        assertEquals(TimeFormatter.format(service.getPosition()), text(R.id.time_current));
    }

    @Test
    public void anEndedTrackMovesOnByTheRepeatMode() {
        open();
        row(0).performClick();
        awaitPlaying(0);
        // Playing a full minute ends track 0, and the service moves on to track 1.
        idle(LENGTH);
        awaitPlaying(1);
        assertEquals("Evening Tone", text(R.id.track_title));

        // Repeat one replays the track on a fresh player.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        int created = players.size();
        idle(LENGTH);
        awaitPlaying(1);
        // Exactly one extra player shows the replay built a new player.
        assertEquals(created + 1, players.size());
        assertTrue(service.getPosition() < 1000);

        // Repeat all wraps from the last track to the first; off stops after the last.
        click(R.id.indicator_repeat);
        row(3).performClick();
        awaitPlaying(3);
        idle(LENGTH);
        awaitPlaying(0);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        row(3).performClick();
        awaitPlaying(3);
        idle(LENGTH);
        // With repeat off, the end of the last track stops playback, and the index stays on that
        // track.
        awaitState(AudioService.State.Stopped);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // Playback of DRIVE fails one second in, with an unknown/malformed error.
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DRIVE), broken);
        open();
        row(2).performClick();
        awaitPlaying(2);
        idle(1000);
        host.await(() -> "Cannot play Drive".equals(text(R.id.track_title)));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));

        // A source the player refuses outright (IOException) is reported the same way.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("refused"));
        row(3).performClick();
        host.await(() -> "Cannot play Station Live".equals(text(R.id.track_title)));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aRemoteTrackPlaysItsDownloadedCopyAndStreamsOtherwise() throws IOException {
        open();
        // A cache map registered under the cache file's name is the one the service's lookups see,
        // and the zero-byte copy is enough for the file to exist.
        AudioCacheMap cache = new AudioCacheMap(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        File copy = new File(host.app.getCacheDir(), "drive.wav");
        new FileOutputStream(copy).close();
        cache.setPath(DRIVE, copy.getPath());
        cache.setFlag(DRIVE, true);
        // Gives the copy's path the same one-minute, instant-prepare info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        row(2).performClick();
        awaitPlaying(2);
        // The player made for row 2 was given the local copy, not the remote uri.
        assertEquals(DataSource.toDataSource(copy.getPath()), players.get(players.size() - 1).getDataSource());
        assertFalse(service.isStreaming());

        // A record whose file is gone streams the uri, as does a live item.
        copy.delete();
        shadowOf(screen).clickMenuItem(R.id.stop);
        row(2).performClick();
        awaitPlaying(2);
        assertEquals(DataSource.toDataSource(DRIVE), players.get(players.size() - 1).getDataSource());
        assertTrue(service.isStreaming());
        row(3).performClick();
        awaitPlaying(3);
        assertTrue(service.isStreaming());
    }

    @Test
    public void playOfAPlaylistTheServiceLacksLoadsItThenPlays() {
        // The saved playlist, written by the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // Key and tracks as the manager would save them; build() yields the playlist whose id goes
        // into the play intent.
        expander.key = "Audio554517/playlist_997471_781143_554517";
        expander.setTracks(new String[]{"morning_tone.wav", "evening_tone.wav"},
                new String[]{"Morning Tone", "Evening Tone"}, new String[]{"", ""}, new String[]{"ASSET", "ASSET"});
        Playlist saved = expander.build();
        Audio554517_PlaylistManager.setCurrentPlaylist(saved);
        // The save intent reaches the manager through host.await's pumping; the wait ends once the
        // json file exists.
        host.app.startService(new Intent("com.mivorio.rhomairama.car.Audio554517.PlaylistManager.action.SAVE", null,
                host.app, Audio554517_PlaylistManager.class)
                .putExtra("com.mivorio.rhomairama.car.PlaylistManager.extra.FILENAME", "Audio554517_playlist.json"));
        host.await(() -> new File(host.app.getFilesDir(), "Audio554517_playlist.json").exists());

        // The autoplay intent as a finished download sends it, to a service holding no playlist.
        Intent play = new Intent("com.mivorio.rhomairama.car.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.mivorio.rhomairama.car.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.rhomairama.car.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.mivorio.rhomairama.car.extra.TITLE", "Evening Tone")
                .putExtra("com.mivorio.rhomairama.car.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio554517_PlaylistManager.createLoadIntent(host.app, "Audio554517_playlist.json"), 0));
        host.app.startService(play);
        host.await(() -> service.isPlaying());
        // matches() confirms the service now holds the loaded playlist, not one built by the
        // screen.
        assertTrue(service.getPlaylist().matches(saved));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Tone", service.getTitle());
    }
}
