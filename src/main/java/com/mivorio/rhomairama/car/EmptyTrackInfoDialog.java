package com.mivorio.rhomairama.car;

final class EmptyTrackInfoDialog implements Runnable {
	
    final Audio554517 audio;
    final AudioItem item;

    EmptyTrackInfoDialog(Audio554517 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
    	
        audio.removeDialog(3);
        audio.stopBlink();
        // Same result as a null TrackInfo in TrackInfoDialogCallback, except that
        // prepareTrackInfoDialog runs before the fields are filled rather than after.
        audio.prepareTrackInfoDialog();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
                
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        
    }
}
