/*
 * Holds the static ad calls the screens make: loading a content ad collapses the given container
 * rather than filling it, and resume does nothing.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's glue to an ad service, which cannot be had here: it shows no ad. The
 * screens' ad container (contentAdLayout) is hidden so it takes no space.
 */
public final class AdManager {
    /**
     * The class has only static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private AdManager() {
    }

    /**
     * Would load a content ad into the container; the stand-in hides the container instead.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        // A layout without an ad container may pass null, and then nothing changes.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Would resume ad refreshing when a screen restarts; with no ad service there is nothing to
     * resume.
     */
    public static void resume() {
    }
}
