package com.mivorio.rhomairama.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The list of the screen and the play order rules of Playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Host host = new Host();

    private Audio554517 start(ActivityController<Audio554517> controller) {
        host.await(() -> controller.get().recyclerView.getChildCount() > 0);
        return controller.get();
    }

    /** Lets the screen lay out its next frame, then the title of the row shown for a position. */
    private static TextView title(Audio554517 screen, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (TextView) screen.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.list_item_title);
    }

    private static Playlist shown(Audio554517 screen) {
        return ((PlaylistAdapter) screen.recyclerView.getAdapter()).playlist;
    }

    // With the player on another playlist, next and prev move the list's current row.
    @Test
    public void nextAndPrevMoveTheCurrentRowWithoutAPlayerOnThePlaylist() {
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(host.app);
        other.key = "Other/playlist";
        other.setTracks(new String[] {"other.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"ASSET"});
        Playlist playing = other.build();
        host.service(AudioService.class).setPlaylist(playing);
        Audio554517 screen = start(Robolectric.buildActivity(Audio554517.class).setup());
        assertNotSame(Typeface.DEFAULT_BOLD, title(screen, 0).getTypeface());

        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        assertEquals(1, shown(screen).getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        assertEquals(0, shown(screen).getCurrentIndex());
        assertSame(Typeface.DEFAULT_BOLD, title(screen, 0).getTypeface());
        assertNotSame(Typeface.DEFAULT_BOLD, title(screen, 1).getTypeface());
        assertSame(playing, host.service(AudioService.class).getPlaylist());
    }

    // A row's long press builds the screen's menu for its track; sharing a web track carries its link.
    @Test
    public void rowContextMenuSharesTheTrack() {
        Audio554517 screen = start(Robolectric.buildActivity(Audio554517.class).setup());
        for (int row : new int[] {0, 2}) {
            title(screen, row);
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            screen.recyclerView.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
            MenuItem share = null;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == 4) {
                    share = menu.getItem(i);
                }
            }
            assertEquals(row, share.getItemId());
            screen.onContextItemSelected(share);
            assertEquals(row == 0 ? "Listening to Morning Tone" : "Listening to Drive http://localhost:8765/tracks/drive.wav",
                    shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    private static Playlist list(int size) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) {
            AudioItem item = new AudioItem();
            item.uri = "t" + i;
            playlist.items.add(item);
        }
        return playlist;
    }

    // Advance and moveToPrevious by list or shuffle order, for each repeat mode.
    @Test
    public void advanceFollowsShuffleAndRepeatModes() {
        Playlist p = list(3);
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist.AdvanceReason completed = Playlist.AdvanceReason.COMPLETED;
        // OFF: from no track to the first, on to the last, then nothing further
        assertEquals(Arrays.asList(0, 1, 2, -1, -1), Arrays.asList(p.advance(manual), p.advance(completed), p.advance(manual), p.advance(completed), p.advance(manual)));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertEquals(Arrays.asList(-1, 0), Arrays.asList(p.moveToPrevious(), p.getCurrentIndex()));

        // ONE_TRACK: a completed track plays again, a skip moves on and wraps
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        assertEquals(Arrays.asList(2, 2, 0, 2), Arrays.asList(p.advance(completed), p.advance(completed), p.advance(manual), p.moveToPrevious()));

        // ALL_TRACKS by shuffle order: 2, 0, 1 and round again, both ways
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(-1);
        assertEquals(Arrays.asList(2, 0, 1, 2, 1, 0), Arrays.asList(p.advance(completed), p.advance(completed), p.advance(manual), p.advance(completed), p.moveToPrevious(), p.moveToPrevious()));

        // A shuffle order that no longer fits the tracks is made anew over all of them
        p.items.add(new AudioItem());
        p.setCurrentIndex(-1);
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            seen.add(p.advance(manual));
        }
        assertEquals(p.shuffleOrder, seen);
        Collections.sort(seen);
        assertEquals(Arrays.asList(0, 1, 2, 3), seen);
    }

    // The current row, the list position and the saved state outlive the screen.
    @Test
    @Config(qualifiers = "h350dp")
    public void currentRowListPositionAndSavedStateSurviveRecreation() {
        ActivityController<Audio554517> controller = Robolectric.buildActivity(Audio554517.class).setup();
        Audio554517 screen = start(controller);
        shown(screen).setCurrentIndex(3);
        screen.layoutManager.scrollToPosition(3);
        title(screen, 3);
        int top = screen.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(top > 0);
        AudioItem pending = screen.pendingTrackInfoItem = shown(screen).getItem(2);

        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        // Through a parcel, as the system keeps it
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        restored.setClassLoader(AudioItem.class.getClassLoader());

        Audio554517 again = start(Robolectric.buildActivity(Audio554517.class).setup(restored));
        // The playlist saved on leaving, which the player now holds too.
        assertSame(host.service(AudioService.class).getPlaylist(), shown(again));
        assertSame(Typeface.DEFAULT_BOLD, title(again, 3).getTypeface());
        assertEquals(top, again.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertEquals(pending, again.pendingTrackInfoItem);
        assertNotSame(pending, again.pendingTrackInfoItem);
    }
}
