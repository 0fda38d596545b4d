/*
 * pickNameIndex gives SCREEN_TITLE only for an Activity whose title is not empty, and getName
 * turns the index into that Activity's title or else the application's label.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

/**
 * The name the share text falls back to ("listening to <name>") when no track can be described:
 * the screen's title, or the app's name for a context without one. A screen picks the index once
 * and reads the name when it shares.
 */
public final class DefaultNameProvider {
    static final int APP_NAME = 0;
    static final int SCREEN_TITLE = 1;

    private DefaultNameProvider() {
    }

    public static int pickNameIndex(Context context) {
        if (context instanceof Activity && !TextUtils.isEmpty(((Activity) context).getTitle())) {
            return SCREEN_TITLE;
        }
        return APP_NAME;
    }

    public static String getName(Context context, int index) {
        // SCREEN_TITLE with a context that is not an Activity still falls back to the app label.
        if (index == SCREEN_TITLE && context instanceof Activity) {
            return ((Activity) context).getTitle().toString();
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
