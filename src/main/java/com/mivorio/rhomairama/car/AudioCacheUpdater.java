package com.mivorio.rhomairama.car;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures only; bodies to be written.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("TODO"); }
}
