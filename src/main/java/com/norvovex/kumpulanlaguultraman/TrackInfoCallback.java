package com.norvovex.kumpulanlaguultraman;

/**
 * Receives the result of AssetInfoTask or UrlInfoTask on the main thread.
 */
interface TrackInfoCallback {

    /**
     * @param info the track's tags, or null when they could not be read
     */
    void onTrackInfo(TrackInfo info);
}
