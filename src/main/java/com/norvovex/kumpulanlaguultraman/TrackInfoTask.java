/*
 * Holds the tag reading and retriever cleanup that the track-info AsyncTasks use in
 * doInBackground; each subclass picks the parameter type P.
 */
package com.norvovex.kumpulanlaguultraman;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups that run while a screen's progress dialog 3 shows. The screen
 * keeps the running task in a field so that cancelling that dialog cancels it; a cancelled task
 * reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    /**
     * Reads title, artist, album and year from the retriever's data source.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a key the source lacks, so each field can be null on its
        // own.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Swallows the checked IOException that release() can throw, so a finally block can call it
     * without its own try.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
