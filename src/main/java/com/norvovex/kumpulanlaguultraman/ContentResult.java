/*
 * Holds the listener counts, bitrate, online status and current title of one stream, plus one
 * shared instance for the no-statistics case.
 */
package com.norvovex.kumpulanlaguultraman;

/**
 * A live stream's Shoutcast statistics, as its status line
 * {@code current,status,peak,max,unique,bitrate,title} gives them.
 */
class ContentResult {

    /**
     * Starts with every count at 0 and an empty title.
     */
    private static final ContentResult EMPTY = new ContentResult();

    /** 0 when the stream's source is offline; any other value means online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    /** The title the stream is playing now. */
    String nowPlaying = "";

    /**
     * The one "no statistics" result. Callers compare it by reference.
     */
    static ContentResult empty() {
        return EMPTY;
    }

    /**
     * The title the stream is playing now; "" when it gives none.
     */
    String getNowPlaying() {
        // Turns a null title in the package-visible field into "".
        return nowPlaying != null ? nowPlaying : "";
    }
}
