/*
 * Runs a playlist screen for audio tracks: a RecyclerView of tracks above a bar with play, pause,
 * previous, next, shuffle, repeat, seek and time controls. The screen binds to AudioService for
 * playback and to AudioCacheService for downloads. Its playlist is either built at once from the
 * track resource arrays or obtained from Audio554517_PlaylistManager, which loads, expands and
 * saves it and answers through local broadcasts. The services and the manager report back through
 * receivers registered in onStart and removed in onStop, and most handlers first check
 * isPlayingCurrentPlaylist, so only playback of this playlist changes the bar. A long-press menu
 * per track sets it as a system sound, shares it, controls its playback, manages its download or
 * opens a track info dialog, while shuffle and repeat modes persist in shared preferences.
 */
package com.mivorio.rhomairama.car;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control bar and as both adapter callbacks, so row taps reach
 * onTrackSelected and row long-presses reach onTrackContextMenu on this activity.
 */
public class Audio554517 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * A single helper shared by every instance of this activity. In the shown code only
     * isParentReachable consults it.
     */
    private static MivorioActivity.NavigationHelper sharedHelper = new MivorioActivity.NavigationHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo* fields hold the text of the info dialog (id 2). The metadata or stream
     * callbacks fill them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry
     * them across recreation under matching bundle keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched behind the progress dialog (id 3). Non-null means
     * a fetch is owed. It is saved as a parcelable, so a recreated activity restarts the fetch
     * when the platform re-prepares dialog 3.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy, and set to null once a result is shown.
     */
    MetadataTask trackInfoTask;
    /**
     * isNewHtml compares a live item's uri against this value. On a match the stream query is
     * skipped and the dialog opens with empty metadata. The value survives recreation through the
     * LastBad7Html bundle key.
     */
    volatile String lastBadHtml;
    /**
     * True when a saved playlist exists. The playlist then goes through the manager's load, expand
     * and save cycle, and onStop and onRestart act on it. When false, onCreate builds the playlist
     * straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service are available. Either
     * onServiceConnected or refreshList clears it after trying.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should be shown while the menu item does not exist yet.
     * onCreateOptionsMenu then expands the item. The value is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu item is kept or removed when the options menu is built.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. onPrepareDialog fills dialog 2 only when this is set,
     * and onCreate uses it to choose a max playlist age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheClient cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The position of this class's short name in the activity_000_classes array, found once in
     * onCreate, or -1 if absent. AppTitles uses it for the share fallback title.
     */
    int activityIndex = -1;
    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog, a
     * system permission request or the write-settings screen is open. -1 means nothing is pending.
     * It is paired with pendingPermissionIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The track index that goes with pendingPermissionRequest. -1 means nothing is pending. Both
     * are reset together on every finish path.
     */
    private int pendingPermissionIndex = -1;
    private StreamType playerType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyTheme, which onCreate calls with -1, before the indicator updaters read it.
     * onToolbarSwatchReady may replace it again with the swatch accent.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop. playTrack tests it to
     * decide whether to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService has been asked for and not yet torn down. It keeps onStart
     * from binding twice, and onStop resets it with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * The four *Enabled flags gate the matching context menu entries and their handlers. In the
     * shown code they keep their initial true values.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;
    private boolean timeVisible = false;
    /**
     * Posts to the main thread. It is used for work that must run after the current dialog
     * callback returns, such as removeDialog(3).
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * played once the playlist and the service are both present, whichever arrives last, and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the service playlist is reconciled first and any pending auto-play runs after.
     * This order matters: playTrack hands this.playlist to the service, so the local and service
     * playlists must already agree.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's reference. The steps below test audioService for
            // null before using it.
            Audio554517.this.audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            Audio554517.this.serviceBound = true;
            Audio554517.this.updateControls();
            // When reconnecting to a paused session of this playlist, the current time starts
            // blinking as it does on a Paused broadcast.
            if (Audio554517.this.audioService != null && Audio554517.this.isPlayingCurrentPlaylist()
                    && Audio554517.this.audioService.getState() == AudioService.State.Paused) {
                Audio554517.this.startBlink();
            }
            if (Audio554517.this.playlist != null && Audio554517.this.audioService != null) {
                // If the service already holds a non-empty playlist that matches ours, the
                // service's own object replaces the local one, so both share one current index and
                // play state. Otherwise (no list or an empty one) the local playlist is handed to
                // the service.
                Playlist servicePlaylist = Audio554517.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio554517.this.playlist.matches(servicePlaylist)) {
                        Audio554517.this.playlist = servicePlaylist;
                        Audio554517.this.audioService.startIndex = 0;
                        Audio554517.this.audioService.setAutoPlay(false);
                        // The adapter follows the swap; otherwise rows would still show the
                        // discarded local object.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio554517.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio554517.this.audioService.setPlaylist(Audio554517.this.playlist);
                    Audio554517.this.audioService.startIndex = 0;
                    Audio554517.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over a plain auto-play request. Both
                // flags are cleared after the call, so the play happens once.
                if (Audio554517.this.autoPlayTrack >= 0) {
                    Audio554517.this.playTrack(Audio554517.this.autoPlayTrack);
                    Audio554517.this.autoPlayTrack = -1;
                    Audio554517.this.autoPlayPending = false;
                } else if (Audio554517.this.autoPlayPending) {
                    Audio554517.this.playTrack(0);
                    Audio554517.this.autoPlayPending = false;
                }
            }
            // Refreshes the shuffle and repeat icons. With the service now present, the getters
            // have one more fallback when no preference file is available.
            Audio554517.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy nulls
            // it, and playTrack binds again when it sees the flag down.
            Audio554517.this.serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared cache file, a loader is asked to
     * merge this screen's own cache file into it, and the playlist's cache records are then
     * checked.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio554517.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            Audio554517.this.cacheServiceBound = true;
            AudioCacheService service = Audio554517.this.audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // With a map already open: if no name is set yet, setCurrentFile gets true. If the
                // map is under another name, that file is saved and unregistered first and false
                // is passed. With no map, false is passed.
                if (service.cacheMap != null) {
                    if (!"audio_cache.dat".equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.setCurrentFile("audio_cache.dat", true);
                        } else {
                            service.saveCache(service.currentFilename);
                            AudioCacheService.registerCacheMap(service.currentFilename, null);
                            service.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    service.setCurrentFile("audio_cache.dat", false);
                }
            }
            // Merge this activity's own cache file into the shared cache
            if ("Audio554517_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(service, "Audio554517_cache.dat")
                    && !"Audio554517_cache.dat".equals(service.currentFilename)) {
                // Skipped when the service reports the file not found or it is already the current
                // file. The intent asks AudioCacheLoader to merge the file and then delete it.
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.rhomairama.car.extra.FILENAME", "Audio554517_cache.dat");
                intent.putExtra("com.mivorio.rhomairama.car.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            // The cache map may only now be available, so the playlist's records are checked
            // against storage and the player.
            Audio554517.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheClient is dropped along with the binding.
            Audio554517.this.cacheServiceBound = false;
            Audio554517.this.cacheClient = null;
        }
    };

    /**
     * Each tick switches the current-time text between VISIBLE and INVISIBLE. timeVisible
     * holds the state the next tick applies.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio554517.this.currentTimeView != null) {
                Audio554517.this.currentTimeView.setVisibility(Audio554517.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Audio554517.this.timeVisible = !Audio554517.this.timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time. It
     * reposts itself only while isPlaying() is true, so a pause or stop ends the loop. getPosition
     * returning -1 means no position, and the text then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio554517.this.audioService != null) {
                if (Audio554517.this.seekBar != null) {
                    int position = Audio554517.this.audioService.getPosition();
                    if (position != -1) {
                        Audio554517.this.seekBar.setProgress(position);
                        Audio554517.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio554517.this.seekBar.setProgress(position);
                        Audio554517.this.setCurrentTimeText("0:00");
                    }
                    if (Audio554517.this.audioService.isPlaying()) {
                        // Posted through the seek bar, so it runs on the main thread like the
                        // other view updates.
                        Audio554517.this.seekBar.postDelayed(Audio554517.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Evaluates to "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. swatchAccentColor goes to
     * applyTheme, where -1 means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchAccentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // This is the root inflated from the ViewStub in onCreate, which keeps the
            // music_controls id.
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(swatchAccentColor);
    }

    /**
     * Sets accentColor from the given colour, or from the toolbar theme overlay's default colour
     * when color is -1. tintColor is then derived as the overlay's alternate colour for that
     * accent, or equals the accent when the theme attribute is missing. Transport buttons, the
     * title and the time texts take the accent. The shuffle and repeat indicators take the tint,
     * which the indicator updaters reuse for the off state.
     */
    private void applyTheme(int color) {
        // If color is -1 and the toolbar theme attribute resolves to 0, accentColor keeps its
        // earlier value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getDefaultColor(ThemeUtils.getThemeOverlay(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        // The attribute is resolved again because the first lookup happens only in the -1 branch.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAlternateColor(ThemeUtils.getThemeOverlay(this, toolbarTheme), accentColor);
        }
        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared helper decides, with the "material" key, whether the parent screen can be
        // navigated to.
        return sharedHelper.isParentReachable(this, "material");
    }

    /**
     * maxAgeMillis is passed as MAX_AGE_MILLISECS. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Callers pass 0 from onCreate when a track info dialog is being restored, and a day
        // otherwise, both here and in onRestart.
        Intent intent = new Intent("com.mivorio.rhomairama.car.Audio554517.PlaylistManager.action.LOAD", null, this, Audio554517_PlaylistManager.class);
        intent.putExtra("com.mivorio.rhomairama.car.PlaylistManager.extra.FILENAME", "Audio554517_playlist.json");
        intent.putExtra("com.mivorio.rhomairama.car.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Builds a fresh playlist description with the same key, automatic expansion and the current
     * shuffle and repeat preferences, and places it in the manager's static slot before starting
     * EXPAND. The intent names the four track arrays and asks for a save after expanding. The
     * refresh progress then shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.rhomairama.car.Audio554517.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio554517_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio554517/playlist_997471_781143_554517";
        playlistExpander.expansion = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleSetting = this.getShuffleMode();
        playlistExpander.repeatSetting = this.getRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        // setCurrentPlaylist is a static handoff to the manager class. The receiver reads the
        // result back with getCurrentPlaylist.
        Audio554517_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.rhomairama.car.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554517_track_files);
        intent.putExtra("com.mivorio.rhomairama.car.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554517_track_titles);
        intent.putExtra("com.mivorio.rhomairama.car.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554517_track_descriptions);
        intent.putExtra("com.mivorio.rhomairama.car.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554517_track_types);
        intent.putExtra("com.mivorio.rhomairama.car.PlaylistManager.extra.FILENAME", "Audio554517_playlist.json");
        intent.putExtra("com.mivorio.rhomairama.car.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Shuffle and repeat modes live in this named file. List position uses getPreferences(MODE_PRIVATE)
     * instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.rhomairama.car.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf never yields null, so the fallbacks
     * below (the local playlist's mode, then the service's, then SEQUENTIAL) run only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE the same way as getShuffleMode, defaulting to OFF, with the same fallback
     * chain when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The first fully visible row is stored. NO_POSITION, meaning no row is fully visible, is
     * stored as 0.
     * commit writes synchronously before the activity may be stopped.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Example: with rows 4 to 9 on screen and row 4 partly cut off, 5 is stored.
            // refreshList scrolls back to it.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The player state and current track are written only when a playlist exists.
                    // The list index is written either way.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call and swapping its
     * playlist afterwards. It then restores the saved scroll position and, with the service bound,
     * runs any pending auto-play. onCreate calls it for a resource playlist, and the manager
     * receiver calls it after a load or an expand.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed as the context, the select listener and the context menu
            // listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // A playlist from the manager may arrive after the cache service has checked its records.
        if (this.audioCacheService != null) {
            // Skipped until the cache service is connected, whose connection callback runs the
            // same check.
            this.syncCache();
        }
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // 0 when nothing has been saved yet, which scrolls to the top.
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        // Auto-play starts only when the service is idle, or paused on a different playlist. A
        // paused session of this same playlist, or any session that is playing, is left alone.
        // Example: autoPlayTrack 3 while the service plays another list starts nothing, yet
        // autoPlayTrack is still reset to -1.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean onServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || this.audioService.isPaused() && !onServicePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here, so the final flag reset is
                // skipped.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean onServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || this.audioService.isPaused() && !onServicePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Hands the live playlist to the manager through the static slot and asks it to write the
     * playlist file. The PLAYLIST_SAVED reply needs no action from the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.rhomairama.car.Audio554517.PlaylistManager.action.SAVE", null, this, Audio554517_PlaylistManager.class);
        intent.putExtra("com.mivorio.rhomairama.car.PlaylistManager.extra.FILENAME", "Audio554517_playlist.json");
        Audio554517_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /** Checks the playlist's cache records against storage and the player; see CacheSyncTask. */
    private void syncCache() {
        // Each call creates a new task and replaces the field. onStop cancels the task held in the
        // field.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.owner = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Maps sound type values 1, 2 and 4 to the ringtone, notification and alarm display names, and
     * throws IllegalArgumentException for any other value. Callers turn request codes 1 to 3 into
     * these types first.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
            }
        }
        return this.getString(resId);
    }

    /**
     * statusText keeps the latest text even when the view is missing. onSaveInstanceState,
     * updateControls and the no_track comparisons in the receiver depend on it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The view is cached after the first lookup. blinkTimer and stopBlink also use the cached
     * field, so the blink does nothing before this or another lookup has run.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Looked up lazily like the other time text, and cached until the activity is destroyed.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing another
     * toast. Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * With no TelephonyManager the device counts as phone-capable.
     */
    private boolean isPhoneCapable() {
        // "phone" is the telephony service name.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when the cache service is bound and maps this name to a path that exists on disk.
     * CacheSyncTask calls it from its background thread with a cache item's file name.
     */
    private boolean isLoadedAudioFile(String fileUri) {
        return this.audioCacheService != null && fileUri != null && fileUri.length() > 0
                && new File(this.audioCacheService.getCachedPath(fileUri)).exists();
    }

    /**
     * A null url is never treated as new, so a live item without a uri shows empty metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install time.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The main guard for updates to the bar. It is true only when the service is present and holds
     * a playlist that matches the local one, whatever the play state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Builds share text for an item: the title with whichever of artist, album and year are
     * present in parentheses, plus the uri when the item shows it. With no title, the uri alone is
     * used. Examples: title T with artist A and year Y gives "T (A, Y)", and title T with only
     * album B gives "T (B)". The result is wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // Title is non-empty here, so showsUri adds a space and then the uri, as in "T (A)
                // uri".
                result = audioItem.showsUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, result);
    }

    // Fills the track info fields from a SHOUTcast stream's status data
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String info;
        // Metadata equal by reference to StreamMetadata.empty() counts as absent, and then only
        // the title and description are shown.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // When the stream reports a current song, it goes below the item title after a blank
            // line. Otherwise the item title stands alone.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Five lines joined by the platform line separator: online or offline from
            // serverStatus (any non-zero value is online), current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            info = new StringBuilder()
                    .append(this.getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            info = "";
        }
        this.trackInfoShoutcast = info;
        // Artist, album and year are emptied so onPrepareDialog hides those sections for a stream.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog (id 3) for
     * the info dialog (id 2). Posting lets it be called from a task callback, or from
     * onPrepareDialog while dialog 3 is still being shown.
     */
    private void showStreamTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio554517.this.removeDialog(3);
                    Audio554517.this.setStreamTrackInfo(item, metadata);
                    // A new result always opens at the top, unlike a restored dialog, which
                    // scrolls back to the saved trackInfoScrollY.
                    Audio554517.this.trackInfoScrollY = 0;
                    Audio554517.this.showingTrackInfo = true;
                    Audio554517.this.showDialog(2);
                    Audio554517.this.isNewHtml(item.uri);
                }
            });
        }
    }

    // Shows a live stream's figures, as reported to StreamTrackListener
    void showTrackInfo(AudioItem item, ListenerStats stats) {
        // ListenerStats is passed straight on as the stream metadata.
        this.showStreamTrackInfo(item, stats);
    }

    // The info dialog opens at the top of its text
    void updateTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    // Clears the fetch state, so a cancel of dialog 3 no longer finds a running task
    void prepareTrackInfoDialog() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service keeps its playlist when it has none or newPlaylist is null. In the first
        // case it simply receives newPlaylist below.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                Playlist current = this.playlist;
                boolean same = true;
                // same stays true when the local playlist is the service's own object or equal to
                // it field by field. Only then is the new playlist taken without fixing its
                // current index.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualsUtil.equal(servicePlaylist.key, current.key)
                                || !EqualsUtil.equal(servicePlaylist.id, current.id)
                                || !EqualsUtil.equal(servicePlaylist.title, current.title)
                                || !EqualsUtil.equal(servicePlaylist.folder, current.folder)
                                || !EqualsUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsUtil.equal(servicePlaylist.sortOrder, current.sortOrder)
                                || !EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtil.equal(servicePlaylist.expansionMode, current.expansionMode)
                                || !EqualsUtil.equal(servicePlaylist.items, current.items)
                                || !EqualsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A differing service playlist that does not match the new one is left
                    // untouched, and the method returns before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the track the service
                    // is actually holding. Otherwise the held item is looked up in the new list,
                    // first by equals and then by uri ignoring case. Example: the service holds an
                    // item with uri a.mp3 and the new list is [b.mp3, A.MP3]. If equals finds
                    // neither, the uri pass picks index 1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still -1, or out of range, leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied whenever the service has a playlist, so rows and saved
                // state show the real player state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, so it always ends up holding
            // newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Looks up the seek bar if onStop cleared it, then zeroes the bar and the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Reads both modes through the preference getters and redraws the two indicators.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Sets up the bar and the list, recovers the saved track info and refresh state, then gets a
     * playlist. It either asks the manager to load a saved one, or builds one from the track
     * resource arrays and shows it at once. If the manager is already busy, nothing new is
     * started. The theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio554517_activity_title);
        // The control bar comes from a ViewStub. If inflation gives nothing, the stub is hidden
        // and every later lookup of the controls finds null.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps its own id. onToolbarSwatchReady looks up
            // R.id.music_controls as a LinearLayout afterwards.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are found once and wired to onClick. A missing button is skipped.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recycler comes from audio_main and is used without a null check here and in later
        // redraws.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The index is looked up by comparing this class name with each array entry prefixed by
        // the package name, so an entry X matches the class <package>.X.
        if (this.activityIndex == -1) {
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int count = classNames.length;
            int index = -1;
            for (int i = 0; i < count; ++i) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was open or a metadata fetch was pending.
        // The playlist is then loaded with a max age of 0 instead of a day.
        if (bundle != null) {
            // Restored track info and refresh flags replace the defaults only on recreation. A
            // fresh start keeps the field defaults.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title is shown at once, before the service reconnects and updateControls
            // runs.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // Read on every creation, including recreation, so a recreated activity may try the
            // same auto-play again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an existing saved playlist is loaded and its arrival waits for
        // a broadcast. Otherwise one is built from resources and shown immediately. When the
        // manager is busy, only the refresh flags are set.
        if (!Audio554517_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylistIfStale(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A resource-built playlist skips the manager and is shown right away with the
                // stored modes.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio554517/playlist_997471_781143_554517";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources resources = this.getResources();
                playlistExpander.setTracks(resources.getStringArray(R.array.Audio554517_track_files), resources.getStringArray(R.array.Audio554517_track_titles), resources.getStringArray(R.array.Audio554517_track_descriptions), resources.getStringArray(R.array.Audio554517_track_types));
                playlistExpander.expansion = Playlist.ExpansionMode.AUTOMATIC;
                playlistExpander.shuffleSetting = this.getShuffleMode();
                playlistExpander.repeatSetting = this.getRepeatMode();
                playlistExpander.activityClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the flags come from whether a saved playlist exists. On recreation
            // the restored values are kept.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.hasSavedPlaylist(this);
            }
            // An expansion already in progress shows the refresh progress again.
            if (Audio554517_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
        // "window" is the window manager service name. The rotation is recorded at creation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyTheme take the accent from the toolbar theme. A later swatch replaces it.
        this.applyTheme(-1);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object. Turning shuffle on makes the service copy the local shuffle order when its
     * length fits the service's items, or the service has no items, so both follow one order.
     * Otherwise the service reshuffles on its own. Example: a local order of 10 with 10 service
     * items is copied, but with 9 service items the service reshuffles. The indicator, the
     * PLAYLIST_MODE preference and an optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.reshuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedOrder = false;
                if (this.playlist != null) {
                    Playlist current = this.playlist;
                    if (current != null && current.shuffleOrder != null && (servicePlaylist.items == null
                            || servicePlaylist.items.size() == 0
                            || current.shuffleOrder.size() == servicePlaylist.items.size())) {
                        // A fresh list, so a later reshuffle of one playlist leaves the other's
                        // order alone.
                        servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                        copiedOrder = true;
                    }
                }
                if (!copiedOrder) {
                    servicePlaylist.reshuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the plain icon and applies the tint colour. SHUFFLE keeps the current icon
     * and applies the accent colour. Any other mode gets the plain icon in tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) return;
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.tintColor;
                break;
            }
            case SHUFFLE: {
                color = this.accentColor;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode instead of an edit of
     * its playlist object. The local playlist, the indicator and the REPEAT_MODE preference are
     * updated afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon and
     * differ only by the tint versus accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView == null) return;
        int color;
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.tintColor;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.accentColor;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The accent filter applied after the switch replaces this filter.
                imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = this.accentColor;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise progressWhenReady is
     * set so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        boolean waitForMenu = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            waitForMenu = false;
        }
        this.progressWhenReady = waitForMenu;
    }

    /**
     * Collapses the progress and clears the deferred request, so a menu rebuilt later stays
     * collapsed.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * The refresh item exists only while needRefreshAction is set. Otherwise refreshMenuItem is
     * null and the show and hide calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareInToolbar keeps share as an always-visible toolbar icon. Otherwise the item is
        // removed from this menu.
        if (this.shareInToolbar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // This completes a showRefreshAction call made before the menu existed.
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked. Any
     * shuffle mode other than SEQUENTIAL checks the on entry, and any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int shuffleId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(shuffleId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(repeatId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the bar buttons. Play hands the local playlist to the service and starts its play
     * action at the playlist's current index. Previous and next go to the service only while it
     * holds this playlist. Otherwise they move the local current index, so a track can be picked
     * before playback, and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Without a connected service the tap does nothing.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Without a playlist, index 0 is sent.
                intent.putExtra("com.mivorio.rhomairama.car.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.rhomairama.car.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            // With no playlist at all, an error toast is shown instead.
            if (this.playlist != null) {
                this.playlist.moveToPrevious();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast that names the new state.
        if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Dialog 2 holds the track info view, built once and refilled by onPrepareDialog on every
     * show. Dialog 3 is the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Closing by button or by back clears the flag, so the dialog is saved as
                        // closed and onPrepareDialog stops refilling it.
                        Audio554517.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio554517.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress cancels the running task and clears
                        // pendingTrackInfoItem, which the metadata callback checks before showing
                        // anything. With no task running, the cancel leaves the state as is.
                        if (Audio554517.this.trackInfoTask != null) {
                            Audio554517.this.trackInfoTask.cancel(true);
                            Audio554517.this.trackInfoTask = null;
                            Audio554517.this.pendingTrackInfoItem = null;
                            Audio554517.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    // Shows a heading, its divider and its text only when the text is present
    private void showInfoSection(View heading, View line, TextView textView, String text) {
        // Empty text counts as absent.
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo* fields, with empty sections hidden and the saved
     * scroll restored. Dialog 3 starts the fetch for pendingTrackInfoItem: a stream query for live
     * items, a file descriptor task for bundled assets and a uri task otherwise. Each path ends by
     * showing dialog 2 or by removing dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // A restored dialog that is not marked as showing keeps its old content.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or missing title shows the track_has_no_title text.
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                        : this.getString(R.string.track_has_no_title));
            }
            this.showInfoSection(this.trackInfoView.findViewById(R.id.artist_heading),
                    this.trackInfoView.findViewById(R.id.artist_line),
                    this.trackInfoView.findViewById(R.id.artist_text), this.trackInfoArtist);
            this.showInfoSection(this.trackInfoView.findViewById(R.id.album_heading),
                    this.trackInfoView.findViewById(R.id.album_line),
                    this.trackInfoView.findViewById(R.id.album_text), this.trackInfoAlbum);
            this.showInfoSection(this.trackInfoView.findViewById(R.id.year_heading),
                    this.trackInfoView.findViewById(R.id.year_line),
                    this.trackInfoView.findViewById(R.id.year_text), this.trackInfoYear);
            this.showInfoSection(this.trackInfoView.findViewById(R.id.shoutcast_heading),
                    this.trackInfoView.findViewById(R.id.shoutcast_line),
                    this.trackInfoView.findViewById(R.id.shoutcast_text), this.trackInfoShoutcast);
            TextView descriptionView = this.trackInfoView.findViewById(R.id.description_text);
            this.showInfoSection(this.trackInfoView.findViewById(R.id.description_heading),
                    this.trackInfoView.findViewById(R.id.description_line),
                    descriptionView, this.trackInfoDescription);
            // The scroll is restored only when a description exists. It is posted so it runs after
            // the new text has been laid out.
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 && descriptionView != null) {
                final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, Audio554517.this.trackInfoScrollY);
                        }
                    });
                }
            }
            return;
        }
        if (id != 3) return;
        final AudioItem item = this.pendingTrackInfoItem;
        // A progress dialog restored with nothing to fetch removes itself. The removal is posted
        // because the dialog is still being shown.
        if (item == null) {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio554517.this.removeDialog(3);
                    }
                });
            }
            return;
        }
        // For a live stream, a uri equal to lastBadHtml skips the query and the dialog opens with
        // empty metadata.
        if (item.source.isLive()) {
            if (this.isNewHtml(item.uri)) {
                this.pendingTrackInfoItem = item;
                StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback() {
                    @Override
                    public void onFinished(StreamMetadata metadata) {
                        Audio554517.this.showStreamTrackInfo(item, metadata);
                    }
                };
                // The task reports through the callback, which shows the result with
                // showStreamTrackInfo.
                StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback, new StreamTrackListener(this, item));
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            this.showStreamTrackInfo(item, StreamMetadata.empty());
            return;
        }
        this.pendingTrackInfoItem = item;
        MetadataTask.FinishCallback finishCallback = new MetadataTask.FinishCallback() {
            @Override
            public void onFinished(MetadataTask.MetadataResult metadataResult) {
                // Removed first, so the progress closes even when the item was dropped by a cancel
                // in the meantime.
                Audio554517.this.removeDialog(3);
                if (Audio554517.this.pendingTrackInfoItem == null) {
                    return;
                }
                if (metadataResult != null && metadataResult.success) {
                    // A missing title falls back to the item's title. Missing artist, album or
                    // year become empty, which hides those sections.
                    Audio554517.this.trackInfoTitle = metadataResult.title != null && metadataResult.title.length() > 0 ? metadataResult.title : item.title;
                    Audio554517.this.trackInfoArtist = metadataResult.artist != null && metadataResult.artist.length() > 0 ? metadataResult.artist : "";
                    Audio554517.this.trackInfoAlbum = metadataResult.album != null && metadataResult.album.length() > 0 ? metadataResult.album : "";
                    Audio554517.this.trackInfoYear = metadataResult.year != null && metadataResult.year.length() > 0 ? metadataResult.year : "";
                } else {
                    Audio554517.this.trackInfoTitle = item.title;
                    Audio554517.this.trackInfoArtist = "";
                    Audio554517.this.trackInfoAlbum = "";
                    Audio554517.this.trackInfoYear = "";
                }
                // Only live streams fill the stream status section, so it is emptied for files.
                Audio554517.this.trackInfoShoutcast = "";
                Audio554517.this.trackInfoDescription = item.description;
                Audio554517.this.trackInfoScrollY = 0;
                Audio554517.this.showingTrackInfo = true;
                Audio554517.this.showDialog(2);
                Audio554517.this.trackInfoTask = null;
                Audio554517.this.pendingTrackInfoItem = null;
            }
        };
        // Bundled assets are opened as file descriptors under the playlist's folder when one is
        // set: folder f and uri t.mp3 open f/t.mp3.
        if (item.isAsset()) {
            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(finishCallback);
            this.trackInfoTask = assetTrackInfoTask;
            try {
                String uri = item.uri;
                String folder = this.playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                return;
            } catch (IOException e) {
                e.printStackTrace();
                this.trackInfoTask = null;
                this.pendingTrackInfoItem = null;
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio554517.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
        }
        // Any other item is read by uri in the background.
        AudioTrackInfoTask audioTrackInfoTask = new AudioTrackInfoTask(finishCallback);
        this.trackInfoTask = audioTrackInfoTask;
        audioTrackInfoTask.execute(new String[]{item.uri});
    }

    /**
     * Writes every track info field, the refresh flags and the title text. The scroll position is
     * read from the live dialog only while it is showing. Otherwise the key is not written and
     * restoration falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Binds only once: bindRequested blocks a second bind while the first is pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stream type preference is read on each start.
        this.playerType = PodcastPreferences.getStreamType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.rhomairama.car.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is also what play and download-and-play send.
            intent.putExtra("com.mivorio.rhomairama.car.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The connection callback then selects the cache file and checks the playlist's records.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.mivorio.rhomairama.car.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager only while the screen is
        // started, and each is created once per start. onStop unregisters them and nulls the
        // fields.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.rhomairama.car.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.rhomairama.car.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.rhomairama.car.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.rhomairama.car.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.rhomairama.car.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.rhomairama.car.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.rhomairama.car.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.rhomairama.car.Audio554517.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.rhomairama.car.Audio554517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.rhomairama.car.Audio554517.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.rhomairama.car.Audio554517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.rhomairama.car.Audio554517.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.rhomairama.car.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.rhomairama.car.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.rhomairama.car.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.rhomairama.car.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.rhomairama.car.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }
        // Brings the bar up to date at once. The service connection updates it again when it
        // arrives.
        this.updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache check, unbinds both services, unregisters the four receivers and collapses
     * the refresh progress. trackTitleView and seekBar are cleared and looked up again on next
     * use.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio554517_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            // bindRequested is reset only here, which lets the next onStart bind again.
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Cancels any info fetch so its callback cannot show a dialog on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Rebuilds the bar from the service. When the service holds this playlist, the seek bar gets
     * the track length as max, the position and total time are shown, a title is set if none is
     * shown or it reads no_track, and a seek listener is attached. Otherwise every control is
     * reset to the no-track state. A value of -1 from getPosition or getDuration shows 0:00.
     */
    private void updateControls() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar == null) return;
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // An already shown title is kept unless it is the no_track text, so NOW_PLAYING
                // text set by a broadcast is not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getTitle());
                }
                int millis = this.audioService.getPosition();
                String time = "0:00";
                if (millis != -1) {
                    this.seekBar.setProgress(millis);
                    time = TimeFormatter.format(millis);
                } else {
                    this.seekBar.setProgress(0);
                }
                this.setCurrentTimeText(time);
                millis = this.audioService.getDuration();
                time = "0:00";
                if (millis != -1) {
                    time = TimeFormatter.format(millis);
                }
                this.setTotalTimeText(time);
                // Starts the once-a-second progress loop while the service is playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener on each call. A user drag seeks only if the service still holds this
            // playlist at that moment, but the time text follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio554517.this.audioService != null) {
                        if (Audio554517.this.isPlayingCurrentPlaylist()) {
                            Audio554517.this.audioService.seekTo(progress);
                        }
                        Audio554517.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        // Service missing or holding another playlist: the bar is disabled and zeroed, the blink
        // stops and the rows are redrawn.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows pause only while the service plays this playlist, and play otherwise. Exactly one of
     * the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean servicePlaying) {
        boolean playing = servicePlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 14 to 18 playback, 11
     * to 13 and 19 downloads. Each item id is the track index, which onContextItemSelected reads
     * back. An invalid index adds nothing.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) return;
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone entry is offered only on devices with a phone.
        if (this.ringtoneEnabled && this.isPhoneCapable()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Playback entries follow the player on this track: pause while playing, resume while
        // paused, else play; stop and rewind while it holds the track.
        boolean current = this.isPlayingCurrentPlaylist() && this.playlist.getCurrentIndex() == position && this.audioService.hasTrack();
        // Pause, resume or play: exactly one of these three entries is added.
        if (current && this.audioService.isPlaying()) {
            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (current && this.audioService.isPaused()) {
            contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current) {
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // Download entries by the track's state in the cache: cancel while queued or downloading,
        // delete once cached, else download (and play).
        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
            // Without the cache service the status counts as NONE, and the download entries are
            // offered since hasCachedFile cannot be asked.
            CacheItem.Status status = this.audioCacheService != null ? this.audioCacheService.getCacheItem(audioItem.uri).status : CacheItem.Status.NONE;
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (this.audioCacheService != null && this.audioCacheService.hasCachedFile(audioItem.uri)) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) return;
        this.playTrack(position);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio554517_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the return from the system write-settings screen. If writing is now
     * allowed, the pending sound request continues through setAsSound. Otherwise it is dropped.
     * Every code, 50 included, is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionIndex != -1) {
                    this.setAsSound(this.pendingPermissionRequest, this.pendingPermissionIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4. Both pending values are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty results array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * requestCode is 1, 2 or 3 and index is the track index. Both are kept pending until the
     * storage permission is settled.
     */
    private void setAsSound(int requestCode, int index) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionIndex = index;
        // Setting a sound needs storage permission. Without it, either a rationale dialog or a
        // direct request is shown, and the work resumes in onRequestPermissionsResult under the
        // same request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any other button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request code carries the sound type to
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio554517.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio554517.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Audio554517.this.pendingPermissionRequest = -1;
                                Audio554517.this.pendingPermissionIndex = -1;
                                return;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio554517.this.pendingPermissionRequest = -1;
                        Audio554517.this.pendingPermissionIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: request codes 1, 2 and 3 map to types 1, 2 and 4. Example: an
        // alarm request (3) calls setRingtone(index, 4).
        switch (requestCode) {
            case 1: {
                this.setRingtone(index, 1);
                break;
            }
            case 2: {
                this.setRingtone(index, 2);
                break;
            }
            case 3: {
                this.setRingtone(index, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Asks the user to allow system settings writes. OK opens the manage screen for this package,
     * and the answer comes back through onActivityResult with code 50. Any other button, or a
     * cancel, drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int index) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.rhomairama.car"));
                        Audio554517.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio554517.this.pendingPermissionRequest = -1;
                        Audio554517.this.pendingPermissionIndex = -1;
                        return;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio554517.this.pendingPermissionRequest = -1;
                Audio554517.this.pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream and, for ringtones, that the device has a phone. Each
     * failure shows a toast naming the sound type or the error. Only after all pass is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.rhomairama.car.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.rhomairama.car.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.rhomairama.car.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After a restart, a playlist that can be expanded is refreshed. An EXPANDED status expands
     * again, and SAVED reloads with a max age of a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio554517_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handled items return true. Unhandled ones, including both shuffle items, go to the
     * superclass after any action they run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the playlist's current row, or shows a toast when there is no current
                // track.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // The position is saved first, so refreshList can scroll back to it when the expanded
            // playlist arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items need a playlist. Without one they go to the superclass unchanged.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Prefers what the service holds: its title, unless empty or the no_track text,
                // and the current item's uri when it shows one. Without a service track, the local
                // current item's text is used. When both are empty, the text names this activity's
                // title instead.
                String playingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        playingText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (playingText.length() > 0) {
                            playingText = playingText + " ";
                        }
                        playingText = playingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    playingText = this.nowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = playingText.length() == 0
                        ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.activityIndex)) : playingText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Asks the service to stop through its stop action. The tap does nothing without a
            // service.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so refreshList can restore the scroll after recreation or a
        // playlist reload.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * The item id carries the track index and the group id the action, as set by
     * onTrackContextMenu. Group 6 opens the info flow through dialog 3, groups 1 to 3 set sounds
     * behind permission checks, and 4 shares. Groups 11 to 13 and 19 drive downloads, and 14 to 18
     * control playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An id of -1 goes straight to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        if (group == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    // Setting pendingTrackInfoItem before showDialog(3) is what makes
                    // onPrepareDialog start the fetch.
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (group) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // Write-settings permission is checked first, then setAsSound checks storage.
                    // Without write-settings the system screen is opened, and onActivityResult
                    // resumes from there.
                    if (this.canWriteSettings()) {
                        this.setAsSound(1, index);
                        return true;
                    }
                    this.requestWriteSettings(1, index);
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(2, index);
                        return true;
                    }
                    this.requestWriteSettings(2, index);
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(3, index);
                        return true;
                    }
                    this.requestWriteSettings(3, index);
                }
                return true;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String text = this.nowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.activityIndex)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Download and play: the service is told through a PendingIntent to play
                        // this index once the download ends. The intent carries the playlist id,
                        // the manager prefix, the title and a second PendingIntent that reloads
                        // the playlist file. Each PendingIntent gets its own request code from
                        // IdGenerator, so the system keeps them apart.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.rhomairama.car.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.rhomairama.car.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.rhomairama.car.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.rhomairama.car.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.rhomairama.car.extra.PLAYLIST_MANAGER_PREFIX", Audio554517_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.rhomairama.car.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio554517_PlaylistManager.createLoadIntent(this, "Audio554517_playlist.json");
                        playIntent.putExtra("com.mivorio.rhomairama.car.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent the download is not started and an error toast
                        // is shown.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound it is called directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY true starts it.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.rhomairama.car.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.rhomairama.car.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.rhomairama.car.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.rhomairama.car.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(downloadIntent);
                        }
                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // A plain download: queued directly when the cache service is bound, or
                        // otherwise started through a DOWNLOAD intent with AUTOPLAY false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.rhomairama.car.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.rhomairama.car.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.rhomairama.car.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService service = this.audioCacheService;
                        String uri = audioItem.uri;
                        // A cancel goes to the downloader only when the cache map shows the item
                        // queued or downloading. The timestamp and the cache file name go with it.
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mivorio.rhomairama.car.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.rhomairama.car.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mivorio.rhomairama.car.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.rhomairama.car.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                // Play and resume both call playTrack with the row's index.
                this.playTrack(index);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only when the service holds this playlist and the index is
                // selectable. The index itself is not sent with the action.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // Rewind seeks the service to 0 only for a matching playlist and a selectable
                // index. In either case, the stored progress for that uri is reset to 0 when the
                // cache service is bound, and the rows are then redrawn.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // The delete goes to the bound service directly, or otherwise through a
                        // DELETE intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.rhomairama.car.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.rhomairama.car.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * One click listener serves both OK and Cancel. Callers tell them apart by which, and treat
     * anything but BUTTON_POSITIVE as a refusal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The local current index moves first. Playback starts only if the adapter's playlist has an
     * item at index and the service is bound.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is read from the adapter's playlist, which refreshList and onServiceConnected
        // keep equal to this.playlist. An index with no item there starts nothing.
        AudioItem selected = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (selected != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.rhomairama.car.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Cleared so the next updateControls sets the title from the service again.
            this.trackTitleView = null;
            // When not bound yet, the play intent also serves to bind. onServiceConnected then
            // updates the bar.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateControls();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Starts the timer only when it is not running, so repeated Paused states do not post twice.
     * The first tick is posted after intervalMillis.
     */
    private void startBlink() {
        if (this.blinkTimer != null) {
            BlinkTimer timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Stops the ticks and leaves the time visible. It does nothing until currentTimeView has been
     * looked up.
     */
    void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            BlinkTimer timer = this.blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change. onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.rhomairama.car.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.rhomairama.car.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * the stored modes, sync the service and redraw. NOT_LOADED falls back to a fresh expansion,
     * and an ERROR with ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.rhomairama.car.Audio554517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before this.playlist changes. The service gets the new
                // playlist only if it had none, or its playlist matched the old local one, so a
                // service playing another list keeps it.
                boolean updateService = true;
                if (Audio554517.this.audioService == null
                        || Audio554517.this.audioService.getPlaylist() != null
                        && !Audio554517.this.audioService.getPlaylist().matches(Audio554517.this.playlist)) {
                    updateService = false;
                }
                // The modes are read from preferences before the swap, so the preference values
                // replace those carried by the loaded file.
                Playlist.RepeatMode repeatMode = Audio554517.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio554517.this.getShuffleMode();
                Playlist loaded = Audio554517_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio554517.this.playlist = loaded;
                    Audio554517.this.playlist.repeatMode = repeatMode;
                    Audio554517.this.playlist.shuffleMode = shuffleMode;
                    Audio554517.this.syncServicePlaylist(Audio554517.this.playlist);
                    Audio554517.this.refreshList();
                    Audio554517.this.updateModeIndicators();
                    // Saved back right away, so the file keeps the modes just applied.
                    Audio554517.this.savePlaylist();
                    if (updateService) {
                        Audio554517.this.audioService.setPlaylist(Audio554517.this.playlist);
                        Audio554517.this.audioService.startIndex = 0;
                    }
                    Audio554517.this.updateControls();
                    // Resumes the paused blink, as onServiceConnected does.
                    if (Audio554517.this.audioService != null && Audio554517.this.isPlayingCurrentPlaylist()
                            && Audio554517.this.audioService.getState() == AudioService.State.Paused) {
                        Audio554517.this.startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.rhomairama.car.Audio554517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: a fresh one is built from resources through the
                // manager.
                Audio554517.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.rhomairama.car.Audio554517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio554517.this.audioService == null
                        || Audio554517.this.audioService.getPlaylist() != null
                        && !Audio554517.this.audioService.getPlaylist().matches(Audio554517.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio554517.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio554517.this.getShuffleMode();
                Playlist expanded = Audio554517_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio554517.this.playlist = expanded;
                    Audio554517.this.playlist.repeatMode = repeatMode;
                    Audio554517.this.playlist.shuffleMode = shuffleMode;
                    Audio554517.this.syncServicePlaylist(Audio554517.this.playlist);
                    Audio554517.this.refreshList();
                    Audio554517.this.updateModeIndicators();
                    if (updateService) {
                        Audio554517.this.audioService.setPlaylist(Audio554517.this.playlist);
                        Audio554517.this.audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager returned no playlist.
                Audio554517.this.hideRefreshAction();
                return;
            }
            if (!"com.mivorio.rhomairama.car.Audio554517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.rhomairama.car.Audio554517.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string names a PlaylistStatus. Saving and loading errors need no
                // action here.
                String stringExtra = intent.getStringExtra("com.mivorio.rhomairama.car.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio554517.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The rows follow the cache: a loaded cache file is checked against storage again, any other
     * change redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.rhomairama.car.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio554517.this.syncCache();
                return;
            }
            RecyclerView.Adapter adapter = Audio554517.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback started from
     * another screen leaves this bar alone. STATE_CHANGED drives the buttons, the blink and the
     * seek bar, and POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title,
     * and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio554517.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.rhomairama.car.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.rhomairama.car.extra.STATE");
                intent.getIntExtra("com.mivorio.rhomairama.car.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stringExtra)) {
                    // Preparing already shows pause and zeroes the position, before playback
                    // actually begins.
                    case Preparing:
                        if (Audio554517.this.audioService != null) {
                            Audio554517.this.setTrackTitle(Audio554517.this.audioService.getTitle());
                        }
                        Audio554517.this.updatePlayPauseButtons(true);
                        Audio554517.this.stopBlink();
                        if (Audio554517.this.seekBar != null) {
                            Audio554517.this.seekBar.setProgress(0);
                        }
                        Audio554517.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio554517.this.resetProgress();
                        Audio554517.this.updatePlayPauseButtons(false);
                        Audio554517.this.stopBlink();
                        // After a stop a real title is blanked, while the no_track text is kept.
                        if (Audio554517.this.statusText != null
                                && !Audio554517.this.statusText.equals(Audio554517.this.getString(R.string.no_track))) {
                            Audio554517.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls restarts the progress loop and refreshes the title and
                        // times.
                        Audio554517.this.updateControls();
                        Audio554517.this.updatePlayPauseButtons(true);
                        Audio554517.this.stopBlink();
                        break;
                    case Paused:
                        // Paused shows play and blinks the current time until playback resumes or
                        // stops.
                        Audio554517.this.updatePlayPauseButtons(false);
                        Audio554517.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play status follows.
                RecyclerView.Adapter adapter = Audio554517.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.rhomairama.car.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio554517.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("com.mivorio.rhomairama.car.extra.SEEK_POSITION", 0);
                    Audio554517.this.seekBar.setProgress(intExtra);
                    Audio554517.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.mivorio.rhomairama.car.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.rhomairama.car.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and the shown title is
                // not no_track, the new text is replaced by an empty title.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Audio554517.this.audioService != null
                            && Audio554517.this.audioService.getState() == AudioService.State.Stopped
                            && Audio554517.this.statusText != null
                            && !Audio554517.this.statusText.equals(Audio554517.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Audio554517.this.getString(R.string.no_track);
                }
                Audio554517.this.setTrackTitle(stringExtra);
                return;
            }
            if (!"com.mivorio.rhomairama.car.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.rhomairama.car.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.rhomairama.car.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio554517.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles each tracked item's cache record. A
     * flagged record whose file is gone, or whose storage is unavailable, loses its flag. A
     * DOWNLOADED record gains the flag if its file exists and falls back to NONE otherwise. With
     * the service bound, the task also re-queues queued items, turns stale PLAYING or STREAMING
     * records into STOPPED and marks the current item PLAYING, STREAMING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by syncCache before execute. The background thread reads the owner's playlist and
         * services through it.
         */
        Audio554517 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since cached files only need to be read.
                boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean playingThisPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another playlist, no item is treated as current.
                    if (playingThisPlaylist) {
                        currentItem = this.owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = this.owner.playlist.size();
                    // isCancelled is checked on each step, so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent;
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                // Both uris go through AudioItem.normalize and are compared
                                // ignoring case.
                                isCurrent = AudioItem.normalize(audioItem.uri).equalsIgnoreCase(AudioItem.normalize(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (this.owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && this.owner.isLoadedAudioFile(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && this.owner.isLoadedAudioFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are queued again only when auto-download is on and
                                // the item is cacheable and not live.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        this.owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, and PAUSED when paused. Any other state leaves the
                            // record unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                this.owner.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and play states are left
                    // unchanged.
                    int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && this.owner.isLoadedAudioFile(cacheItem.fileName)) {
                                        // continue skips setting changed while the flag is still
                                        // correct.
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.owner.isLoadedAudioFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or a false result leaves the rows as they are.
            if (!this.isCancelled() && result && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
