package com.mivorio.rhomairama.car;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in activity_000_classes.
 */
final class AppTitles {

    private AppTitles() {
    }

    /**
     * The title string named after the screen's class ("<class>_activity_title"), or the app's
     * name when the index names no screen or the screen has no title.
     */
    static String getTitle(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            int id = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
