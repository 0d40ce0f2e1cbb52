package com.mivorio.rhomairama.car;

final class Audio554517$18 implements Runnable {
	
    final Audio554517 audio;
    final com.mivorio.rhomairama.car.AudioItem item;

    Audio554517$18(Audio554517 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
    	
        audio.removeDialog(3);
        audio.stopBlink();
        // Same result as a null TrackInfo in Audio554517$17, except that prepareTrackInfoDialog
        // runs before the fields are filled rather than after.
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
