package com.norvovex.kumpulanlaguultraman;

/**
 * The codes and listener of a live stream's status lookup (StreamInfoTask). The screens remember
 * a stream that failed with ERROR_NO_PAGE or ERROR_NOT_STATUS_LINE (lastBad7Html) and do
 * not fetch its status page again; ERROR_NO_CONNECTION may pass, so it is tried again.
 */
final class ContentLoader {

    /**
     * The stream's server has no status page to read: the url can't address one, or the server
     * answers with an HTTP error.
     */
    static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached, or the page broke off while it was read. */
    static final int ERROR_NO_CONNECTION = -2;
    /** The page was read, but it is not a Shoutcast status line. */
    static final int ERROR_NOT_STATUS_LINE = -3;

    /**
     * Receives the outcome of a stream's status lookup on the main thread.
     */
    interface ContentListener {

        /** The stream's statistics. */
        void onContentLoaded(ContentResult result);

        /**
         * @param value the stream url whose status lookup failed
         * @param code one of the ERROR_ codes
         */
        void onError(String value, int code);
    }
}
