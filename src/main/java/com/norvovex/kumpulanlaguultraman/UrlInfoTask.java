/*
 * Runs one tag lookup for a url on a background thread and gives the result, or null on failure,
 * to the callback on the main thread.
 */
package com.norvovex.kumpulanlaguultraman;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its url. The callback gets null when the tags can't
 * be read.
 */
final class UrlInfoTask extends TrackInfoTask<String> {

    private final TrackInfoCallback callback;

    UrlInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first url is read, and each run makes its own retriever. The finally block
        // releases it whether the tags were read or setDataSource threw.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads http addresses.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
