/*
 * Keeps the cache-index record for one remote track: whether a copy sits on disk, its file name
 * and size, the last play position, and one status covering both download and playback stages. All
 * fields are public and set directly, a single shared instance answers for tracks without a
 * record, and copy() hands out a separate record with the same values.
 */
package com.norvovex.kumpulanlaguultraman;

/**
 * One entry of the download cache index: what is known about the cached copy of one remote
 * track, keyed by the track's uri in AudioCacheMap.
 */
public class CacheItem {

    /**
     * Where a track stands in the cache and in playback.
     */
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Made with the defaults (not pinned, empty name, NONE, 0, 0); a write to its public fields
     * would be seen by every caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while a downloaded copy of the track is on disk.
     */
    public boolean pinned;

    /**
     * Name of the cached copy inside the cache folder; empty when none was assigned.
     */
    public String fileName = "";

    public CacheStatus status = CacheStatus.NONE;

    /**
     * The stored play position of the track (reset to 0 by "rewind").
     */
    public int progress;

    /**
     * Size of the cached copy in bytes, 0 when unknown.
     */
    public int size;

    /**
     * The shared entry returned for unknown tracks; it is never stored in a map.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * A field-by-field copy, so changing the copy never touches this record; only the immutable
     * fileName string is shared.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        item.size = size;
        return item;
    }
}
