/*
 * Applies one SET_DOWNLOADED request to the index in the named file. It uses the map
 * AudioCacheService has registered under that name when there is one, otherwise reads the file,
 * otherwise starts empty. It then marks KEY's copy as on disk at PATH and writes the whole index
 * back. The result goes out by local broadcast as SAVED, CANCELLED or ERROR, together with all the
 * request's extras. A registered map is changed in place, so the index in memory and the file
 * agree afterwards.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache index that is not the current one (SET_DOWNLOADED:
 * the KEY's copy is at PATH), and saves that index. The SAVED result carries the request's
 * extras back, autoplay ones included.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, like AudioCacheSaver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Its own non-zero notification id, distinct from AudioCacheSaver's 0xCA05.
            startForeground(0xCA06, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!"com.norvovex.kumpulanlaguultraman.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.KEY");
        String path = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.PATH");
        String result;
        if (fileName == null || fileName.length() == 0 || key == null || path == null) {
            // A missing file name, key or path gives CANCELLED without touching any index.
            result = "CANCELLED";
        } else {
            try {
                // The index in memory when it is registered, else the one on disk (or a new one).
                AudioCacheMap map = AudioCacheService.findMap(fileName);
                if (map == null) {
                    // A map made here has no listeners, so the changes below, and any entry
                    // dropped for capacity, are not reported.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    try {
                        InputStream in = openFileInput(fileName);
                        try {
                            map.readFrom(in);
                        } finally {
                            in.close();
                        }
                    } catch (FileNotFoundException e) {
                        // no index yet: it starts with this entry
                    }
                }
                // Path and pinned flag are set before setItemStatus reports DOWNLOADED, so a
                // status listener that checks isDownloaded already sees true. Only PATH's file
                // name is kept.
                map.setLocalPath(key, path);
                map.setItemFlag(key, true);
                // When the entry already had DOWNLOADED, no status change is reported.
                map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                // The whole index is rewritten, replacing the file's earlier contents.
                OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    map.writeTo(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                // RuntimeException covers bad lines in an existing file as well as errors raised
                // while changing the map.
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.norvovex.kumpulanlaguultraman.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get the file name, KEY and
        // PATH back with the result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
