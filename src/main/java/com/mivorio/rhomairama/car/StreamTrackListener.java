package com.mivorio.rhomairama.car;

//
// Receives the track information fetched for an audio item
//
final class StreamTrackListener implements MetadataFetchTask.TrackListener {
    final Audio554517 audio;
    final AudioItem item;

    StreamTrackListener(Audio554517 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ListenerStats stats) {
        // Track info is shown for the item captured at construction, not the one currently
        // playing.
        audio.showTrackInfo(item, stats);
    }

    @Override
    public final void onStatusUpdate(String uri, int code) {
        // Only codes -3 and -1 keep the uri, in lastBadHtml; every other code is ignored.
        switch (code) {
            default:
                break;

            case -3:
            case -1:
                audio.lastBadHtml = uri;
                break;
        }
    }
}
