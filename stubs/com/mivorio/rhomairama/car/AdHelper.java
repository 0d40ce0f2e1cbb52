/*
 * STAND-IN for the ad network. The app shows no ads here: loadAd hides the ad layout so the
 * screen's content takes its room, and refresh does nothing further.
 */
package com.mivorio.rhomairama.car;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
