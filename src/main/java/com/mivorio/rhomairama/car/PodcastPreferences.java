package com.mivorio.rhomairama.car;

import android.content.Context;

/**
 * The player settings the user has chosen.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The stream type stored under "stream_type" in the default preferences, STREAM when none is. */
    static StreamType getStreamType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("stream_type", StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
