/*
 * Fixed flags that the playback and cache code query in place of user settings; each method always
 * returns true, so every branch guarded by them is taken.
 */
package com.norvovex.kumpulanlaguultraman;

/**
 * The app's fixed audio cache settings: caching is on, downloads are allowed, and downloads
 * left queued are queued again.
 */
public final class AudioPrefs {
    private AudioPrefs() {
    }

    /** Whether cached copies count at all; when false no cached file is treated as present. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether downloads left QUEUED are queued again when a screen syncs its cache state. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** Whether the cache service may download and delete cached copies. */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
