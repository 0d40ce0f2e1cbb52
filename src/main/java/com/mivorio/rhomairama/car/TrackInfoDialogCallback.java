/*
 * Closes dialog 3, stops the blink, fills Audio554517's track-info fields for one item from a
 * loaded TrackInfo, then opens dialog 2.
 */
package com.mivorio.rhomairama.car;

final class TrackInfoDialogCallback implements TrackLoadCallback {
	
    final Audio554517 audio;
    final AudioItem item;

    TrackInfoDialogCallback(Audio554517 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
    	
        audio.removeDialog(3);
        audio.stopBlink();
        
        audio.trackInfoTitle = item.title;

        // With a null TrackInfo, artist, album and year become empty strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        
        audio.showingTrackInfo = true;
        // Called only after all fields and the flag are set, just before dialog 2 opens.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
