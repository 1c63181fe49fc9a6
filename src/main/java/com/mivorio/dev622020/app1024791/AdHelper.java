package com.mivorio.dev622020.app1024791;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this program does not include: it shows no ad and makes no
 * request.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Both methods are empty, so calling them shows nothing and changes nothing.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
