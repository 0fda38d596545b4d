/*
 * Keeps, for each track uri, a CacheItem holding its download status, pinned flag, progress, size
 * and cached file name, in the order the uris were first added. It reads and writes that index as
 * tab-separated text. Each map locks on its own monitor, while the cache folder is one static
 * value shared by every map. Status changes are reported through itemStatusListener after the lock
 * is released. Copies dropped for capacity are deleted through FileDeleteTask and reported through
 * deleteListener.
 */
package com.norvovex.kumpulanlaguultraman;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache index: one CacheItem per track uri, oldest first. When more than capacity
 * tracks are recorded, the oldest entry is dropped and its cached copy deleted. All methods are
 * safe to call from any thread.
 * <p>
 * Index file format, one line per entry, fields separated by tabs:
 * {@code uri  status  pinned(0/1)  progress  size  fileName}.
 */
public class AudioCacheMap {

    /**
     * Told when the cached copy of a dropped entry has been deleted (or could not be).
     */
    public interface DeleteListener {
        /**
         * from is the track's uri and to the full path of the copy that was to be deleted.
         */
        void onDeleteResult(String from, String to, boolean success);
    }

    /**
     * Stands for "no map yet"; AudioCacheService replaces it with a real map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder that holds the cached copies; set by AudioCacheService when it is created.
     */
    private static volatile String cacheDirectory = "";

    /**
     * volatile, so a listener set on one thread is seen by the thread that reports to it.
     */
    volatile DeleteListener deleteListener;
    volatile CacheController.StatusListener itemStatusListener;

    /**
     * The most entries kept; 0 or less keeps all of them.
     */
    private final int capacity;

    /**
     * LinkedHashMap keeps insertion order here, and putting an existing key again keeps its place.
     * The eldest entry is therefore the one first added, not the least used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (capacity <= 0 || size() <= capacity) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only a copy recorded as on disk, by the same test as isDownloaded, is deleted; the
            // entry itself is dropped either way.
            if (item.pinned && item.fileName.length() > 0) {
                deleteCopy(eldest.getKey(), new File(cacheDirectory, item.fileName).getAbsolutePath());
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static void setCacheDirectory(String directory) {
        cacheDirectory = directory;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    private void deleteCopy(final String from, final String to) {
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean success) {
                // The listener is read once into a local, so a change to the field between the
                // check and the call cannot turn it null.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(from, to, success);
                }
            }
        }).execute(to);
    }

    /**
     * The entry for the key, created when there is none yet. Callers hold the lock.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            // This put may drop the eldest entry when the map is full.
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.CacheStatus status) {
        CacheController.StatusListener listener = itemStatusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized boolean hasEntry(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * A copy of the entry, so later changes to the map do not show in it; CacheItem.empty() for an
     * unknown key.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // An unknown or null uri reads as NONE.
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        // Passing -1 leaves the recorded size unchanged.
        updateItem(fromUri, -1, status);
    }

    /**
     * Sets the status and, unless size is negative, the size. The status listener hears of the
     * change when the status differs from the old one.
     */
    public void updateItem(String fromUri, int size, CacheItem.CacheStatus status) {
        // An empty uri or null status is ignored, so no entry with an empty key is ever made here.
        if (fromUri == null || fromUri.length() == 0 || status == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(fromUri);
            if (size >= 0) {
                item.size = size;
            }
            changed = item.status != status;
            item.status = status;
        }
        // Setting the same status twice reports it only once. The listener runs after the
        // synchronized block, so it is never called while this map's monitor is held.
        if (changed) {
            notifyStatus(fromUri, status);
        }
    }

    public synchronized void setItemProgress(String fromUri, int progress) {
        if (fromUri != null && fromUri.length() > 0) {
            // Creates the entry when needed, so progress can be recorded before any status.
            entry(fromUri).progress = progress;
        }
    }

    public synchronized void setItemFlag(String fromUri, boolean exists) {
        if (fromUri != null && fromUri.length() > 0) {
            // This pinned flag is what isDownloaded and eviction read to decide whether a copy is
            // on disk.
            entry(fromUri).pinned = exists;
        }
    }

    /**
     * True when the track's downloaded copy is recorded as on disk.
     */
    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    /**
     * Records the cached copy's path; only its file name is kept, the folder being the cache folder.
     */
    public synchronized void setLocalPath(String fromUri, String path) {
        if (fromUri != null && fromUri.length() > 0 && path != null) {
            // Example: a path ending in "/cache/1a2b3c4d_song.mp3" is stored as
            // "1a2b3c4d_song.mp3".
            entry(fromUri).fileName = new File(path).getName();
        }
    }

    /**
     * The full path of a cached copy, given either the track's uri or the copy's file name (as in
     * CacheItem.fileName); empty when the track has no copy assigned.
     */
    public synchronized String getLocalPath(String fromUriOrFileName) {
        if (fromUriOrFileName == null) {
            return "";
        }
        // The argument is tried as a uri key first, and is taken as a file name only when no entry
        // matches.
        CacheItem item = items.get(fromUriOrFileName);
        String name = item != null ? item.fileName : fromUriOrFileName;
        // A known uri with no file name gives "". An unknown name containing '/' is refused, so
        // only names directly inside the cache folder are resolved. For example, "abc.mp3" becomes
        // the cache folder plus "/abc.mp3".
        if (name.length() == 0 || (item == null && name.contains("/"))) {
            return "";
        }
        return new File(cacheDirectory, name).getAbsolutePath();
    }

    /**
     * A new path in the cache folder for the track's copy: a hash of the uri keeps names apart,
     * the uri's last segment keeps the name readable and the extension intact.
     */
    public String generatePath(String fromUri) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // a last segment of "track 1.mp3" becomes "track_1.mp3".
        String name = getDisplayName(fromUri).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x prints the uri's hash as eight hex digits, with a negative hash shown in its
        // unsigned form. fromUri must not be null, since hashCode is called on it.
        return new File(cacheDirectory, String.format("%08x_%s", fromUri.hashCode(), name)).getAbsolutePath();
    }

    /**
     * The last segment of the uri, as a name to show for the track's copy.
     */
    public String getDisplayName(String fromUri) {
        if (fromUri == null) {
            return "";
        }
        // A uri with no path has no last segment, and then the whole string is used.
        String name = Uri.parse(fromUri).getLastPathSegment();
        return name != null ? name : fromUri;
    }

    /**
     * Copies every entry of other into this map; for a key in both, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The copies are taken under other's lock and put under this map's lock in a second step.
        // The two locks are never held together, so merges in opposite directions cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            // putAll goes through put, so merged entries count toward capacity and may push out
            // this map's eldest entries. A key already present keeps its place.
            items.putAll(copies);
        }
    }

    /**
     * Replaces the entries with those read from an index file.
     */
    public synchronized void readFrom(InputStream in) throws IOException {
        // The map is cleared first, so it ends up holding only the file's entries. A read that
        // throws partway leaves only the lines before the failure.
        items.clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so a line whose file name is empty still
            // splits into six fields.
            String[] f = line.split("\t", -1);
            // Lines with fewer than six fields or an empty uri are skipped, and fields past the
            // sixth are ignored.
            if (f.length < 6 || f[0].length() == 0) {
                continue;
            }
            CacheItem item = new CacheItem();
            // valueOf and parseInt throw on a bad field, which ends the whole read.
            item.status = CacheItem.CacheStatus.valueOf(f[1]);
            item.pinned = "1".equals(f[2]);
            item.progress = Integer.parseInt(f[3]);
            item.size = Integer.parseInt(f[4]);
            item.fileName = f[5];
            // A uri that appears again later in the file replaces the earlier entry but keeps its
            // position. A file with more lines than capacity keeps only the last capacity entries.
            items.put(f[0], item);
        }
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        // The stream stays open; closing it is left to the caller.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            writer.write(e.getKey() + "\t" + item.status.name() + "\t" + (item.pinned ? "1" : "0")
                    + "\t" + item.progress + "\t" + item.size + "\t" + item.fileName + "\n");
        }
        // flush pushes the writer's buffered characters into the stream. Without it, the end of
        // the index could be lost when the caller closes only the stream.
        writer.flush();
    }
}
