package com.mivorio.rhomairama.car;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures only; bodies to be written.
public class AudioService extends Service implements ServiceHolder {

    enum State { Preparing, Playing, Paused, Stopped }

    public int startIndex;

    static void playlistLoaded(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
    static void playlistExpanded(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    State getState() { throw new UnsupportedOperationException("TODO"); }
    boolean isPlaying() { throw new UnsupportedOperationException("TODO"); }
    boolean isPaused() { throw new UnsupportedOperationException("TODO"); }
    boolean isIdle() { throw new UnsupportedOperationException("TODO"); }
    boolean isStreaming() { throw new UnsupportedOperationException("TODO"); }
    boolean hasTrack() { throw new UnsupportedOperationException("TODO"); }
    String getTitle() { throw new UnsupportedOperationException("TODO"); }
    AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
    int getPosition() { throw new UnsupportedOperationException("TODO"); }
    int getDuration() { throw new UnsupportedOperationException("TODO"); }
    void seekTo(int millis) { throw new UnsupportedOperationException("TODO"); }
    Playlist getPlaylist() { throw new UnsupportedOperationException("TODO"); }
    void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
    void setAutoPlay(boolean autoPlay) { throw new UnsupportedOperationException("TODO"); }
    Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException("TODO"); }
    Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException("TODO"); }
    void setRepeatMode(Playlist.RepeatMode repeatMode) { throw new UnsupportedOperationException("TODO"); }
    String getPlayAction() { throw new UnsupportedOperationException("TODO"); }
    String getPauseAction() { throw new UnsupportedOperationException("TODO"); }
    String getStopAction() { throw new UnsupportedOperationException("TODO"); }
    String getPrevAction() { throw new UnsupportedOperationException("TODO"); }
    String getNextAction() { throw new UnsupportedOperationException("TODO"); }
}
