/*
 * A plain holder whose tag fields readTags fills directly, with no accessors or checks.
 */
package com.norvovex.kumpulanlaguultraman;

/**
 * The result of a track-info lookup: a track's tags (null where a tag is missing) as AssetInfoTask
 * and UrlInfoTask read them, or, from StreamInfoTask, a live stream's statistics with no tags.
 */
class TrackInfo extends ContentResult {

    String title;
    String artist;
    String album;
    String year;
}
