/*
 * Drives Audio554517_PlaylistManager, a started service, with SAVE, LOAD, EXPAND and CANCEL
 * intents and checks the broadcasts it sends back. It covers both intents sent by the tests and
 * those the Audio554517 screen sends on launch, stop, restart and refresh. Before each test the
 * manager's static current playlist is cleared and Host subscribes to the five broadcast actions.
 * told() turns those broadcasts into short strings that awaitTold waits for and the assertions
 * compare. save() is the common setup step: it makes a playlist current, writes it to app storage
 * and empties the heard list, so later checks see only what follows.
 */
package com.mivorio.rhomairama.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Audio554517_PlaylistManager's intents, by themselves and as the screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." and a name; extras
     * use the shorter EXTRA prefix, which lacks the Audio554517 segment.
     */
    private static final String PREFIX = "com.mivorio.rhomairama.car.Audio554517.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.rhomairama.car.PlaylistManager.extra.";
    /**
     * The file the screen loads and saves, so tests that seed or rewrite it decide what the screen
     * finds at launch.
     */
    private static final String FILE = "Audio554517_playlist.json";
    /**
     * Key given to every playlist these tests build, both from the arrays and the bare one
     * expanded in savesLoadsAndExpands.
     */
    private static final String KEY = "Audio554517/playlist_997471_781143_554517";

    private final Host host = new Host();
    /** The manager's broadcasts in order. */
    private List<Intent> heard;

    @Before
    public void listen() {
        // The current playlist is static and outlives a test, so it is reset first; the SAVE and
        // EXPAND error cases below rely on it being null.
        Audio554517_PlaylistManager.setCurrentPlaylist(null);
        heard = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    /** The manager's broadcasts so far: the name after "broadcast.", then the status if any. */
    private List<String> told() {
        List<String> told = new ArrayList<>();
        for (Intent intent : heard) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Cuts the prefix and the 10 characters of "broadcast.", then appends the status; for
            // example PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            told.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
        }
        return told;
    }

    /** The screen's playlist as onCreate builds it from the track arrays. */
    static Playlist fromResources(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = KEY;
        Resources res = context.getResources();
        expander.setTracks(res.getStringArray(R.array.Audio554517_track_files), res.getStringArray(R.array.Audio554517_track_titles),
                res.getStringArray(R.array.Audio554517_track_descriptions), res.getStringArray(R.array.Audio554517_track_types));
        return expander.build();
    }

    private void start(String action, String filename) {
        // Explicit intent: the component is the manager service, and the action string selects
        // what it does.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio554517_PlaylistManager.class);
        // Put even when null; the SAVE error case and CANCEL pass null.
        intent.putExtra(EXTRA + "FILENAME", filename);
        // EXPAND reads the four track arrays by resource id and, with the flag set, saves after
        // expanding, which is why tests await PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        if (action.equals("EXPAND")) {
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio554517_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio554517_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio554517_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio554517_track_types);
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        host.app.startService(intent);
    }

    private void save(Playlist playlist, String filename) {
        Audio554517_PlaylistManager.setCurrentPlaylist(playlist);
        start("SAVE", filename);
        awaitTold("PLAYLIST_SAVED");
        // Clearing keeps this SAVE's broadcast out of the exact-list assertions that follow.
        heard.clear();
    }

    private void awaitTold(String line) {
        // Passes once the line appears anywhere in what was heard so far, not only as the latest
        // broadcast.
        host.await(() -> told().contains(line));
    }

    // SAVE writes the file, LOAD reads it back equal, EXPAND builds from the arrays, hands
    // them to the player and saves.
    @Test
    public void savesLoadsAndExpands() {
        Playlist saved = fromResources(host.app);
        // Shuffle mode, a fresh shuffle order, index 2 and extras give the load check values other
        // than the defaults.
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.reshuffle();
        saved.setCurrentIndex(2);
        saved.extras = "extras";
        save(saved, FILE);

        host.app.startService(Audio554517_PlaylistManager.createLoadIntent(host.app, FILE));
        awaitTold("PLAYLIST_LOADED");
        Playlist loaded = Audio554517_PlaylistManager.getCurrentPlaylist();
        // Loading builds a new object that must still match the saved one field by field, with
        // "Audio554517" as its folder.
        assertNotSame(saved, loaded);
        assertTrue(loaded.matches(saved));
        assertEquals(Arrays.asList(saved.key, "Audio554517", saved.items, saved.shuffleOrder, 2, Playlist.ShuffleMode.SHUFFLE, "extras"),
                Arrays.asList(loaded.key, loaded.folder, loaded.items, loaded.shuffleOrder, loaded.getCurrentIndex(), loaded.shuffleMode, loaded.extras));

        // An expander given only a key, with no tracks set, builds the playlist that EXPAND then
        // fills.
        Playlist.PlaylistExpander bare = new Playlist.PlaylistExpander(host.app);
        bare.key = KEY;
        Playlist source = bare.build();
        Audio554517_PlaylistManager.setCurrentPlaylist(source);
        heard.clear();
        // A PLAY of the third track waits for this playlist's id; the expanded tracks answer it.
        ShadowMediaPlayer.setMediaInfoProvider(any -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = host.service(AudioService.class);
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.mivorio.rhomairama.car.extra.PLAYLIST_ID", source.id)
                .putExtra("com.mivorio.rhomairama.car.extra.TRACK_INDEX", 2), 0, 1);
        start("EXPAND", "expanded.json");
        awaitTold("PLAYLIST_SAVED");
        // Exactly these two broadcasts, in this order, since heard was cleared before the EXPAND.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), told());
        Playlist expanded = Audio554517_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.matches(source));
        // Equal to the items saved earlier, since both come from the same four arrays.
        assertEquals(saved.items, expanded.items);
        // The same object, not a copy: the player that was waiting on the playlist's id now holds
        // the expanded playlist and shows the third track.
        assertSame(expanded, player.getPlaylist());
        assertEquals("Drive", player.getTitle());
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());
    }

    // The manager's other answers: no file, a broken file, nothing to save or expand, a cancel.
    @Test
    public void answersMissingOrBrokenFilesErrorsAndCancel() throws Exception {
        // No file of that name exists in app storage, so the answer is NOT_LOADED with NOT_FOUND.
        host.app.startService(Audio554517_PlaylistManager.createLoadIntent(host.app, "none.json"));
        awaitTold("PLAYLIST_NOT_LOADED NOT_FOUND");

        FileOutputStream out = host.app.openFileOutput("bad.json", 0);
        // Truncated JSON: the file exists but cannot be parsed, which gives ERROR_LOADING instead
        // of NOT_FOUND.
        out.write("{\"items\": [".getBytes());
        out.close();
        host.app.startService(Audio554517_PlaylistManager.createLoadIntent(host.app, "bad.json"));
        awaitTold("PLAYLIST_NOT_LOADED ERROR_LOADING");

        // No current playlist, cleared before the test, and no filename: the manager answers
        // ERROR_SAVING.
        start("SAVE", null);
        awaitTold("ERROR ERROR_SAVING");
        // Cleared again so EXPAND has no playlist to fill and answers ERROR_EXPANDING.
        Audio554517_PlaylistManager.setCurrentPlaylist(null);
        start("EXPAND", FILE);
        awaitTold("ERROR ERROR_EXPANDING");

        save(fromResources(host.app), FILE);
        // After this one CANCEL, both the next LOAD and the next EXPAND are answered as cancelled,
        // even though the file exists and a playlist is current.
        start("CANCEL", null);
        host.app.startService(Audio554517_PlaylistManager.createLoadIntent(host.app, FILE));
        awaitTold("ERROR CANCELLED_LOADING");
        Audio554517_PlaylistManager.setCurrentPlaylist(fromResources(host.app));
        start("EXPAND", FILE);
        awaitTold("ERROR CANCELLED_EXPANDING");
    }

    // On empty storage the first launch expands through the manager and saves the file; the
    // track tapped before leaving is current on the next launch.
    @Test
    public void firstLaunchExpandsAndSavesTheNextLoads() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setup() runs create, start and resume; with no playlist file yet the screen's load gets
        // NOT_FOUND and it falls back to EXPAND.
        ActivityController<Audio554517> controller = Robolectric.buildActivity(Audio554517.class).setup();
        Audio554517 screen = controller.get();
        awaitTold("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), told());
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        // Four rows, one for each track in the arrays.
        host.await(() -> screen.recyclerView.getChildCount() == 4);
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));

        // Tapping row 1 plays it; the save made when the screen is torn down must keep that index.
        screen.recyclerView.getChildAt(1).performClick();
        host.await(() -> host.service(AudioService.class).isPlaying());
        heard.clear();
        controller.pause().stop().destroy();
        awaitTold("PLAYLIST_SAVED");
        heard.clear();
        Audio554517 next = Robolectric.buildActivity(Audio554517.class).setup().get();
        awaitTold("PLAYLIST_LOADED");
        host.await(() -> next.recyclerView.getChildCount() == 4);
        // The new screen loads the file saved on leaving, so its current index is 1, the tapped
        // row.
        assertEquals(1, ((PlaylistAdapter) next.recyclerView.getAdapter()).playlist.getCurrentIndex());
    }

    // A saved playlist is loaded with the stored modes; refresh expands with progress shown.
    @Test
    public void screenLoadsTheSavedPlaylistAndRefreshes() {
        Playlist two = fromResources(host.app);
        // Keeps the first two of the four tracks, so a count of 2 shows the screen used the file
        // rather than the arrays.
        two.items.subList(2, 4).clear();
        save(two, FILE);
        // The modes come from the screen's own preferences rather than from the file, as the
        // assertions below check.
        host.app.getSharedPreferences("com.mivorio.rhomairama.car.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();

        Audio554517 screen = Robolectric.buildActivity(Audio554517.class).setup().get();
        awaitTold("PLAYLIST_LOADED");
        Playlist shown = ((PlaylistAdapter) screen.recyclerView.getAdapter()).playlist;
        assertSame(Audio554517_PlaylistManager.getCurrentPlaylist(), shown);
        assertEquals(2, screen.recyclerView.getAdapter().getItemCount());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
        // The screen saves again after loading.
        awaitTold("PLAYLIST_SAVED");

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While expansion runs, the refresh item shows its expanded action view as progress; it
        // collapses once PLAYLIST_EXPANDED arrives, and the list is back to four tracks.
        assertTrue(refresh.isActionViewExpanded());
        awaitTold("PLAYLIST_EXPANDED");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
    }

    // A stale file is expanded from the arrays; onStop saves; onRestart goes by the status.
    @Test
    public void screenExpandsAStaleFileSavesOnStopAndRefreshesOnRestart() throws Exception {
        save(fromResources(host.app), FILE);
        InputStream in = host.app.openFileInput(FILE);
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole file
        // as one token.
        JSONObject json = new JSONObject(new Scanner(in).useDelimiter("\\A").next());
        in.close();
        FileOutputStream out = host.app.openFileOutput(FILE, 0);
        // Rewrites only the timestamp, to 1000 ms after the epoch, which the manager reports as
        // STALE.
        out.write(json.put("timestamp", 1000L).toString().getBytes());
        out.close();

        ActivityController<Audio554517> controller = Robolectric.buildActivity(Audio554517.class).setup();
        awaitTold("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), told());
        assertEquals(4, controller.get().recyclerView.getAdapter().getItemCount());

        heard.clear();
        // Stopping saves; restarting by default loads that file and saves again.
        controller.pause().stop();
        awaitTold("PLAYLIST_SAVED");
        heard.clear();
        controller.restart();
        awaitTold("PLAYLIST_LOADED");
        awaitTold("PLAYLIST_SAVED");

        heard.clear();
        controller.pause().stop();
        awaitTold("PLAYLIST_SAVED");
        // A stored STATUS of EXPANDED in the manager's preferences makes the restart expand from
        // the arrays instead of loading.
        host.app.getSharedPreferences("com.mivorio.rhomairama.car.Audio554517.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDED").commit();
        heard.clear();
        controller.restart();
        awaitTold("PLAYLIST_EXPANDED");
    }
}
