package com.mivorio.rhomairama.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    // The toolbar theme's primary (active) and secondary (inactive) text colours, from styles.xml.
    private static final ColorFilter ACTIVE = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
    private static final ColorFilter INACTIVE = new PorterDuffColorFilter(0xFF9FA8DA, PorterDuff.Mode.SRC_IN);

    private final Host host = new Host();
    private ActivityController<Audio554517> controller;
    private Audio554517 screen;

    // Opens (or reopens) the screen and waits until the player is bound and the rows are laid out.
    private Menu open() {
        screen = (controller == null ? controller = Robolectric.buildActivity(Audio554517.class).setup() : controller.recreate()).get();
        host.await(() -> host.service(AudioService.class).getPlaylist() != null && screen.recyclerView.getChildCount() == 4);
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ImageView image(int id) {
        return (ImageView) screen.findViewById(id);
    }

    // A fresh install shows the title, the four tracks and idle controls in the theme's colours.
    @Test
    public void freshInstallShowsTheTracksAndIdleControls() {
        open();
        assertEquals("Car Music Playlist", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        String rows = "";
        for (int i = 0; i < 4; i++) {
            rows += text(screen.recyclerView.getChildAt(i), R.id.list_item_title) + ";";
        }
        assertEquals("Morning Tone;Evening Tone;Drive;Station Live;", rows);
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals("No track 0:00 0:00", text(controls, R.id.track_title) + " " + text(controls, R.id.time_current)
                + " " + text(controls, R.id.time_total));
        assertEquals(View.VISIBLE, image(R.id.play).getVisibility());
        assertEquals(View.GONE, image(R.id.pause).getVisibility());
        assertEquals(screen.getResources().getColor(R.color.primary), ((ColorDrawable) controls.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) controls.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(ACTIVE, image(R.id.play).getColorFilter());
        assertEquals(INACTIVE, image(R.id.indicator_shuffle).getColorFilter());
        assertEquals(INACTIVE, image(R.id.indicator_repeat).getColorFilter());
    }

    // Clicks a mode button and returns its toast, the indicator's icon and whether it is lit.
    private String click(int id) {
        image(id).performClick();
        return ShadowToast.getTextOfLatestToast() + ", " + indicator(id);
    }

    private String indicator(int id) {
        ImageView view = image(id);
        return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId())
                + (ACTIVE.equals(view.getColorFilter()) ? " lit" : INACTIVE.equals(view.getColorFilter()) ? " dim" : " ?");
    }

    // The buttons and the menu switch shuffle and repeat; the modes outlive recreation.
    @Test
    public void shuffleAndRepeatSwitchAndSurviveRecreation() {
        Menu menu = open();
        AudioService player = host.service(AudioService.class);
        assertEquals("Shuffle is on, ic_shuffle_black_24dp lit", click(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals("Shuffle is off, ic_shuffle_black_24dp dim", click(R.id.indicator_shuffle));
        assertEquals("Repeating current song, ic_repeat_one_black_24dp lit", click(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("Repeating all songs, ic_repeat_black_24dp lit", click(R.id.indicator_repeat));
        assertEquals("Repeat is off, ic_repeat_black_24dp dim", click(R.id.indicator_repeat));
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        assertEquals("ic_shuffle_black_24dp lit", indicator(R.id.indicator_shuffle));
        assertEquals("ic_repeat_one_black_24dp lit", indicator(R.id.indicator_repeat));

        menu = open();
        assertEquals("ic_shuffle_black_24dp lit", indicator(R.id.indicator_shuffle));
        assertEquals("ic_repeat_one_black_24dp lit", indicator(R.id.indicator_repeat));
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    // Share sends the app title while no track is current, a track's text from its own menu;
    // "go to current track" answers with its toast.
    @Test
    public void shareSendsTheTrackOrTheAppTitle() {
        Menu menu = open();
        menu.performIdentifierAction(R.id.share, 0);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " Listening to Car Music Playlist", sent.getAction() + " " + sent.getStringExtra(Intent.EXTRA_TEXT));
        ContextMenuBuilder trackMenu = new ContextMenuBuilder(screen);
        screen.recyclerView.getChildAt(2).createContextMenu(trackMenu);
        for (int i = 0; i < trackMenu.size(); i++) {
            if (trackMenu.getItem(i).getGroupId() == 4) {
                screen.onContextItemSelected(trackMenu.getItem(i));
            }
        }
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Drive http://localhost:8765/tracks/drive.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    // Glide finds GlideConfiguration through the manifest meta-data and applies it.
    @Test
    public void glideTakesTheConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(host.app);
        // The decode format has no public getter; Glide's default is PREFER_RGB_565.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    // An AspectRatioImageView inflated with the given res-auto attrs, showing a w x h drawable.
    private AspectRatioImageView image(int w, int h, String mode, String widthRatio) throws Exception {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.relativeTo, "@id/music_controls");
        }
        AspectRatioImageView view = (AspectRatioImageView) LayoutInflater.from(host.app)
                .createView(AspectRatioImageView.class.getName(), null, attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(w, h);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    // Each ratio mode measures as AspectRatioImageView's comments say.
    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() throws Exception {
        // Mode 3 fits both bounds: 200x100 in 300x300 scales by 1.5.
        assertEquals("300x150", measure(image(200, 100, "3", null), 300, 300));
        // Mode 1 keeps the width: 400x300 at width 200 is 150 high.
        assertEquals("200x150", measure(image(400, 300, "1", null), 200, 999));
        // Mode 2 keeps the height: 300x400 at height 200 is 150 wide.
        assertEquals("150x200", measure(image(300, 400, "2", null), 999, 200));
        // Mode 0 leaves measuring to ImageView.
        assertEquals("999x999", measure(image(300, 400, "0", null), 999, 999));
    }

    // The nearest ancestor with the relativeTo id bounds the size: its layout width 400
    // times 0.5 less the view's padding 20 gives 180. In a window with no such ancestor the walk
    // ends at the root and the spec bounds it.
    @Test
    public void aspectRatioImageViewFollowsItsReferenceView() throws Exception {
        FrameLayout reference = new FrameLayout(host.app);
        reference.setId(R.id.music_controls);
        FrameLayout parent = new FrameLayout(host.app);
        reference.addView(parent, new ViewGroup.LayoutParams(-1, -1));
        new FrameLayout(host.app).addView(reference, new ViewGroup.LayoutParams(400, 300));
        AspectRatioImageView view = image(200, 100, "3", "0.5");
        view.setPadding(10, 0, 10, 0);
        parent.addView(view);
        assertEquals("200x90", measure(view, 1000, 1000));

        AspectRatioImageView unbound = image(200, 100, "3", "0.5");
        Robolectric.setupActivity(Activity.class).setContentView(unbound);
        assertEquals("300x150", measure(unbound, 300, 300));
    }

    // The screen's list drops its adapter and its rows when it leaves the window.
    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        open();
        ((ViewGroup) screen.recyclerView.getParent()).removeView(screen.recyclerView);
        assertNull(screen.recyclerView.getAdapter());
        assertEquals(0, screen.recyclerView.getChildCount());
    }
}
