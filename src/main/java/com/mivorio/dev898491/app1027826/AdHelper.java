package com.mivorio.dev898491.app1027826;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: it shows nothing and calls no network. The screens keep
 * their calls (on create, on the delayed ad load, on restart) and their ad layout stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a banner into the layout: shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would reload the banner when a screen restarts: does nothing. */
    public static void resume() {
    }
}
