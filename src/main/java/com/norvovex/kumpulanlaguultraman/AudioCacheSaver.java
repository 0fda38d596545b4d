/*
 * Saves the in-memory index that AudioCacheService has registered under a file name, running as a
 * foreground service from API 26. It announces SAVED, CANCELLED or ERROR by local broadcast,
 * carrying the file name. Nothing is read from disk here, so without a registered map the file is
 * left untouched.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under a file name to that file in the app's files folder
 * and reports SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this with startForegroundService, which on API 26+ requires it
        // to go to the foreground (on the download channel AudioCacheService created).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // startForeground needs a non-zero id. 0xCA05 also differs from AudioCacheUpdater's
            // 0xCA06.
            startForeground(0xCA05, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String result;
        // With no map registered under the name, no file is opened or changed.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // MODE_PRIVATE replaces the file's earlier contents, so the saved index holds
                // exactly the map's entries.
                OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    map.writeTo(out);
                } finally {
                    // Closing in finally also runs when writeTo fails. An IOException from either
                    // one ends as ERROR.
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        // A successful save, for example, gives an action ending in ".broadcast.SAVED".
        Intent broadcast = new Intent("com.norvovex.kumpulanlaguultraman.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
