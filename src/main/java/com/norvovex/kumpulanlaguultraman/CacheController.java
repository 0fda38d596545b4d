/*
 * Declares the calls a client makes on the download cache, every one keyed by a track's uri:
 * updates to an entry's status, size, progress and on-disk flag, downloading and queueing,
 * cancelling and deleting. StatusListener is the callback side, told of each status change.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.PendingIntent;

/**
 * What a client can ask of the download cache (implemented by AudioCacheService). Every track is
 * keyed by its uri.
 */
public interface CacheController {

    /**
     * Told whenever the status of a cached track changes.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    /**
     * Sets an entry's size and status in one call.
     */
    void updateItem(String fromUri, int size, CacheItem.CacheStatus status);

    void setItemProgress(String fromUri, int progress);

    /**
     * Marks whether a downloaded copy of the track is on disk.
     */
    void setItemFlag(String fromUri, boolean exists);

    /**
     * Downloads the track into the cache folder. overwrite forces a new download even when a copy
     * is on disk; with playWhenReady, onPlay is sent once the copy is there.
     */
    boolean download(String from, boolean overwrite, boolean playWhenReady, PendingIntent onPlay);

    boolean enqueueDownload(String fromUri);

    void cancelDownload(String fromUri);

    /**
     * Deletes the downloaded copy of the track.
     */
    boolean deleteCached(String fromUri);
}
