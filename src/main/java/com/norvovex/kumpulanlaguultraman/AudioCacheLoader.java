/*
 * Loads a named cache index in the background and announces the outcome by local broadcast, with
 * an action ending in LOADED, FILE_NOT_FOUND or ERROR that carries the file name back. Only a map
 * read to the end is passed to AudioCacheService.registerMap. A failed read therefore never hands
 * it a half-filled map.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file from the app's files folder into a new AudioCacheMap, registers it
 * with AudioCacheService under the file's name and reports LOADED, FILE_NOT_FOUND or ERROR. The
 * MERGE_AND_DELETE flag of the request is handed back with the result.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME");
        // A missing or empty name ends the request with no broadcast at all.
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        String result;
        try {
            // The new map has no delete listener, so entries dropped for capacity while reading
            // are not reported.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            // openFileInput throws FileNotFoundException when the file is absent. That exception
            // is caught ahead of the IOException clause, of which it is a subclass.
            InputStream in = openFileInput(fileName);
            try {
                map.readFrom(in);
            } finally {
                // Closing in finally releases the file even when readFrom throws.
                in.close();
            }
            AudioCacheService.registerMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers bad lines in the index, such as an unknown status name or a
            // non-numeric size.
            result = "ERROR";
        }

        // A loaded file, for example, gives an action ending in ".broadcast.LOADED".
        Intent broadcast = new Intent("com.norvovex.kumpulanlaguultraman.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME", fileName);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.norvovex.kumpulanlaguultraman.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
