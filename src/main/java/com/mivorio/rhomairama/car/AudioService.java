package com.mivorio.rhomairama.car;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist on a MediaPlayer. Screens bind it to read its state, and start
 * it with the PLAY, PAUSE, STOP, PREV and NEXT actions. Every change is told through local
 * broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements ServiceHolder, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.mivorio.rhomairama.car.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.rhomairama.car.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.rhomairama.car.extra.";

    /** The running instance, which the playlist manager's playlists are handed to. */
    private static AudioService instance;

    /** The track a PLAY waiting for its playlist starts with, once that playlist arrives. */
    public int startIndex;

    private boolean autoPlay;
    /** Id of the playlist a waiting PLAY asked for. */
    private String waitingPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    private String title = "";
    private State state = State.Stopped;
    private boolean streaming;
    /** A PAUSE came while the track was preparing: once prepared, it is not started. */
    private boolean pauseWhenPrepared;
    private int playerType;
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;

    /** The manager has loaded a playlist; the running service gets it on the main thread. */
    static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The manager has expanded a playlist (it keeps its source's id); the running service gets it on
     * the main thread, under the same rule as a loaded one.
     */
    static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // The manager calls from its worker thread, while the player lives on the main thread.
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistArrived(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                pauseWhenPrepared = true;
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // -1 means there is no track to move to; the current one goes on.
            if (playlist != null && playlist.moveToPrevious() != -1) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) != -1) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY of the track already held resumes it when paused and leaves it going otherwise. A PLAY
     * naming a playlist this service doesn't hold waits for it: the load intent it carries makes
     * the manager load it, and playlistLoaded brings it here.
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitingPlaylistId = playlistId;
            startIndex = index;
            autoPlay = true;
            String waitingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            if (waitingTitle != null) {
                title = waitingTitle;
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            }
            return;
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        if (state != State.Stopped && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        startTrack(index);
    }

    // A playlist from the manager is taken when a PLAY waits for it and it holds the waited track.
    private void playlistArrived(Playlist arrived) {
        if (autoPlay && arrived != null && EqualsUtil.equal(waitingPlaylistId, arrived.id)
                && arrived.isValidIndex(startIndex)) {
            autoPlay = false;
            waitingPlaylistId = null;
            setPlaylist(arrived);
            startTrack(startIndex);
        }
    }

    /**
     * Starts the track at index from its beginning. The player is prepared asynchronously, so a
     * stream does not block the main thread.
     */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        setState(State.Preparing);
        Intent trackChanged = broadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        send(trackChanged);
        send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", title));
        try {
            setSource(item);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /**
     * An asset plays from the playlist's folder. A remote file plays its downloaded copy when the
     * shared cache holds one whose file exists, else it streams; a live item streams.
     */
    private void setSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            return;
        }
        if (!item.source.isLive()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            File cached = cacheMap != null ? cacheMap.getCachedFile(item.uri) : null;
            if (cached != null) {
                player.setDataSource(cached.getPath());
                return;
            }
        }
        streaming = true;
        player.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (pauseWhenPrepared) {
            setState(State.Paused);
            return;
        }
        player.start();
        setState(State.Playing);
    }

    /** A finished track moves on by the playlist's modes; advance() says -1 after the last. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int next = playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (next != -1) {
            startTrack(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        send(broadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", mediaPlayer.getCurrentPosition()));
    }

    // The track can't be played: the player stops, and the message goes out after the state, so
    // it stays in place of the title.
    private void fail() {
        String message = getString(R.string.player_error_cannot_play, title);
        stop();
        send(broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
        pauseWhenPrepared = false;
    }

    // The playlist carries the state too, so the list rows can show it.
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        send(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    /** Neither playing, paused nor preparing a track. */
    boolean isIdle() {
        return state == State.Stopped;
    }

    /** The current track comes over the network rather than from the device. */
    boolean isStreaming() {
        return streaming;
    }

    /** A prepared track is playing or paused, so it has a position and a duration. */
    boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    String getTitle() {
        return title;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In milliseconds; -1 without a track. */
    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 without a track. */
    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Seeks the current track; POSITION_CHANGED follows when the player is there. */
    void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
