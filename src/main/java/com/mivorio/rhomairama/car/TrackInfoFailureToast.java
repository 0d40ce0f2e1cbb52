/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.rhomairama.car;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	
    final Audio554517 audio;

    TrackInfoFailureToast(Audio554517 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
    	
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        
    }
}
