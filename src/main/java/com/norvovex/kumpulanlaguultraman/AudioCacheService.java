/*
 * Runs an Android service that keeps a map of cached audio items for one named cache file at a
 * time and coordinates the helper services that load, save, update and download them. Requests
 * arrive as intent actions in onStartCommand or through the CacheController methods, and act on
 * currentMap, which is the map for currentFileName and is also kept in a static name-to-map table
 * that startSaver and the loader replies rely on. Work is handed to AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater and FileDownloader, whose local broadcasts return to four
 * receivers registered in onCreate and unregistered in onDestroy. Those receivers update item
 * status, clear the in-progress loading and saving names, lower the active download count and
 * re-broadcast results under AudioCache actions. saveIfModified starts a save only when
 * lastChangeTime is later than lastSaveTime.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Apart from download's early return for a pending URI, the CacheController methods act on
 * currentMap and do nothing, or return false or an empty value, once onDestroy has set it to null.
 */
public class AudioCacheService extends Service
        implements CacheController {

    /**
     * An empty name means no cache file has been selected yet, and setCurrentFile then merges the
     * entries gathered so far into the first file selected.
     */
    private String currentFileName = "";
    /**
     * When a name is held here, it is loaded by startLoader as soon as the running save reports
     * SAVED, CANCELLED or ERROR. It is cleared when that load starts or when a LOADED reply for it
     * arrives.
     */
    private String queuedFileName = "";

    /**
     * Every item operation and every downloader reply goes through this map. It is replaced by
     * selectFile and by a merge-and-delete load, and it becomes null only in onDestroy.
     */
    private AudioCacheMap currentMap;

    /**
     * The table is static, so findMap and registerMap can be called without a service instance. It
     * is a ConcurrentHashMap, which rejects null values, so registerMap removes the entry instead
     * of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * This listener is attached to every map that this service creates or selects. It turns the
     * map's delete results into a DELETED broadcast, or into an ERROR broadcast with a localized
     * message that names the target path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String from, String to, boolean success) {
            if (success) {
                // notify hosts that the cached file has been removed
                broadcastDeleted(from, to);
            } else {
                // the cached file could not be removed
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Each AudioCacheMap that this service creates receives this capacity of 1024.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Field initializers, including deleteListener and itemStatusListener, run before this body,
     * so the listener passed here is already set. The status listener is attached later, in
     * onCreate.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    }

    /**
     * A null or empty name is ignored. A non-null map replaces any earlier map under the same
     * name, and a null map removes the entry, so the table never holds null values.
     */
    public static void registerMap(String audioManagerFilename, AudioCacheMap map) {
        if (audioManagerFilename == null ||
                audioManagerFilename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (map != null)
            cacheMaps.put(audioManagerFilename, map);
        else
            cacheMaps.remove(audioManagerFilename);
    }

    /**
     * Returns null for a null or empty name, for a name that was never registered, and before the
     * first registerMap call has created the table.
     */
    public static AudioCacheMap findMap(String audioManagerFilename) {
        AudioCacheMap map = null;
        if (audioManagerFilename != null &&
                audioManagerFilename.length() > 0) {
            if (cacheMaps != null)
                map = cacheMaps.get(audioManagerFilename);
        }
        return map;
    }

    /**
     * Records in the private "AudioCacheService" preferences a flag such as "notfound_a.cache" for
     * the name "a.cache", so that later mergeAndDelete calls skip that file. The write is made
     * with apply, which saves in the background.
     */
    private static void markNotFound(Context context,
                                    String audioManagerFilename) {
        if (audioManagerFilename == null ||
                audioManagerFilename.length() <= 0)
            return;
        SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor e = prefs.edit();
        if (e != null) {
            e.putBoolean("notfound_" + audioManagerFilename,
                    true);
            e.apply();
        }
    }

    /**
     * Reads the flag written by markNotFound. The result is false for a null or empty name, and
     * also when the flag was never set.
     */
    private static boolean isMarkedNotFound(Context context,
                                           String audioManagerFilename) {
        if (audioManagerFilename == null ||
                audioManagerFilename.length() <= 0)
            return false;
        SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
        if (prefs == null)
            return false;
        return prefs.getBoolean("notfound_" + audioManagerFilename,
                false);
    }

    /**
     * Starts AudioCacheSaver as a foreground service for this name unless a save for the same name
     * is already running, as tracked by savingFileName. That field is cleared by the saver's
     * SAVED, CANCELLED and ERROR replies.
     */
    private void startSaver(String audioManagerFilename,
                            AudioCacheMap map) {
        if (audioManagerFilename == null ||
                audioManagerFilename.length() <= 0 ||
                map == null)
            return;
        if (!audioManagerFilename.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheSaver.class);
            // The intent carries only the file name, so the map is registered under that name
            // before the saver starts.
            registerMap(audioManagerFilename, map);
            intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME",
                    audioManagerFilename);
            savingFileName = audioManagerFilename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * If no map is registered under the name, a fresh empty map becomes current at once and a load
     * is started to fill it. The loader's LOADED reply calls this method again with fullSave true.
     */
    private void selectFile(String audioManagerFilename, boolean fullSave) {
        AudioCacheMap selectedMap = findMap(audioManagerFilename);
        if (selectedMap == null) {
            currentMap = new AudioCacheMap(getDefaultCapacity(),
                    deleteListener);
            currentMap.itemStatusListener = itemStatusListener;

            registerMap(audioManagerFilename, currentMap);
            startLoader(audioManagerFilename);
        }
        else {
            selectedMap.deleteListener = deleteListener;
            selectedMap.itemStatusListener = itemStatusListener;
            // Example: during a load, entries are added to the empty map that was made current. On
            // LOADED, if the loader registered a different map, those entries are merged into it
            // before it replaces currentMap, so they are kept. If the map is the same one, nothing
            // is merged.
            if (fullSave && currentMap != null) {
                if (selectedMap != currentMap)
                    selectedMap.mergeFrom(currentMap);
            }

            currentMap = selectedMap;
        }

        // The name is updated in both branches, even when only a load was started, so replies
        // carrying this name count as current from now on.
        currentFileName = audioManagerFilename;
    }

    /**
     * Service will merge the given file's cache map into the current cache map, then deletes the old file
     * @param audioManagerFileName the old file to delete
     */
    public final void mergeAndDelete(String audioManagerFileName) {
		// The call is skipped for a file that an earlier merge-and-delete already consumed or
		// found missing, and for the current file, which would otherwise be merged into itself and
		// deleted. A null name throws at the length check.
		if (audioManagerFileName.length() > 0 &&
            !isMarkedNotFound(AudioCacheService.this, audioManagerFileName) &&
			!audioManagerFileName.equals(currentFileName)) {
            // The load is started without setting loadingFileName, so it does not block or replace
            // a normal load. AudioCacheLoaderReceiver reads the MERGE_AND_DELETE flag on the
            // loader's replies and handles the merge, the deletion and the not-found marking
            // there.
            final Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME", audioManagerFileName);

            intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.MERGE_AND_DELETE",
                    true);

            startService(intent);
		}
    }

    /**
     * Both values come from System.currentTimeMillis. lastChangeTime is set by every item status
     * change and by each completed load or merge, and lastSaveTime by each SAVED reply. Both start
     * at 0, so nothing counts as pending before the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;


    /**
     * This method is used at the end of the last active download and in onDestroy. When
     * lastChangeTime is not greater than lastSaveTime, no save is started.
     */
    private void saveIfModified() {
        if (!hasPendingChanges())
            return;
        startSaver(currentFileName, currentMap);
    }
    /**
     * An empty name is ignored, and reselecting the current file does nothing. A null name throws
     * at the length check.
     */
    public final void setCurrentFile(String audioManagerFilename) {
        if (audioManagerFilename.length() <= 0)
            return;

        if (currentMap != null) {
            if (audioManagerFilename.equals(currentFileName))
                return;

            // When switching from one named file to another, the old file is saved first and the
            // new one is selected without merging, so the two files keep separate entries. With no
            // earlier name, the unsaved entries in currentMap are merged into the selected file's
            // map.
            if (currentFileName != null &&
                    currentFileName.length() > 0) {
                // keep the previous file's map and save it before switching
                saveCurrent();
                selectFile(audioManagerFilename, false);
            } else
            {
                selectFile(audioManagerFilename, true);
            }
        } else {

            // With currentMap null, after onDestroy, there is nothing to merge.
            selectFile(audioManagerFilename, false);
        }
    }

    /**
     * The builder is built once and reused. PROGRESS replies update its text and progress bar, and
     * download() builds the initial foreground notification from it. Its channel id "audio_cache"
     * matches the channel created in onCreate.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * This counts the downloads started by download(). It is lowered by each reply that counts as
     * handled and is clamped at 0. When it reaches 0, the cache is saved if it changed and the
     * foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Every download calls startForeground with the same notification id, so the single
     * notification is updated rather than stacked, while the count goes up by one each time.
     */
    private void showDownloadNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Holds the URIs whose downloads are in progress. The set is dropped to null whenever it
     * empties, which is why isPending and the receivers check for null first.
     */
    private Set<String> pendingUrls;

    /**
     * A URI that is already present is not added twice, so a DOWNLOADING reply for a download
     * started here leaves the set unchanged.
     */
    private void trackPendingDownload(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * The map is registered under the current name before saving, so that findMap returns it for
     * this name, including in startSaver.
     */
    private void saveCurrent() {
        registerMap(currentFileName, currentMap);
        saveFile(currentFileName);
    }

    /**
     * Example: with currentFileName "a", saveFile("a") saves currentMap, and saveFile("b") saves
     * the map registered for "b". If no map is registered for "b", or the name is null, startSaver
     * returns without saving.
     */
    private void saveFile(String audioManagerFilename) {
        // Each file is written from its own map. A name with no registered map is not saved.
        startSaver(audioManagerFilename,
                currentFileName.equals(audioManagerFilename) ? currentMap : findMap(audioManagerFilename));
    }

    // true when the cache changed after the last completed save
    private boolean hasPendingChanges() {
        // The check uses a strict greater-than, so a change recorded in the same millisecond as
        // the last save is not counted as pending.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The receivers below are created only while their fields are null. onDestroy unregisters them
     * and resets the fields, so each service instance registers each receiver once.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before any receiver is registered or any broadcast is sent, because
        // every broadcast helper uses it.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        // the maps keep only file names; the cached copies live in this folder
        AudioCacheMap.setCacheDirectory(new File(getCacheDir(), "audio").getAbsolutePath());

        // Calling createNotificationChannel again with the same id does not create a second
        // channel. The channel is low importance, is hidden on the lock screen, and shows no
        // badge, lights or vibration.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // the download notification uses its own channel on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String description = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    description, NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared AudioCacheMap.EMPTY instance, is replaced by a fresh map,
        // so the status listener below is never attached to the shared EMPTY map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        currentMap.itemStatusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.norvovex.kumpulanlaguultraman.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.norvovex.kumpulanlaguultraman.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.norvovex.kumpulanlaguultraman.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.norvovex.kumpulanlaguultraman.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.norvovex.kumpulanlaguultraman.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.norvovex.kumpulanlaguultraman.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.norvovex.kumpulanlaguultraman.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.norvovex.kumpulanlaguultraman.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.localBroadcast.registerReceiver(saverReceiver, intentFilter);
                // Resetting this to "" makes startSaver's equality check start from no save in
                // progress.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.norvovex.kumpulanlaguultraman.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.norvovex.kumpulanlaguultraman.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.norvovex.kumpulanlaguultraman.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.norvovex.kumpulanlaguultraman.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                // Resetting this to "" likewise makes startLoader accept the first name it is
                // given.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.norvovex.kumpulanlaguultraman.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.norvovex.kumpulanlaguultraman.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.norvovex.kumpulanlaguultraman.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                this.localBroadcast.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The START action only brings the service up. SAVE_CACHE and LOAD_CACHE fall back to the
     * current file when no name is given, DOWNLOAD and DELETE act on currentMap, and any other
     * action is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.norvovex.kumpulanlaguultraman.AudioCache.action.START")) {
            if (action.equals("com.norvovex.kumpulanlaguultraman.AudioCache.action.SAVE_CACHE")) {
                String audioManagerFilename =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME");
                if ((audioManagerFilename == null || audioManagerFilename.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0) {
                    audioManagerFilename = currentFileName;
                }
                // Example: with ONLY_IF_CHANGED true, lastChangeTime 1000 and lastSaveTime 2000,
                // no save is started. Without the flag, saveFile runs whether or not anything
                // changed. With no name and no current file, saveFile finds no map and nothing is
                // saved.
                if (!intent.getBooleanExtra("com.norvovex.kumpulanlaguultraman.extra.ONLY_IF_CHANGED", false) ||
                        hasPendingChanges()) {
                    saveFile(audioManagerFilename);
                }
            } else if (action.equals("com.norvovex.kumpulanlaguultraman.AudioCache.action.LOAD_CACHE")) {
                String audioManagerFilename =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME");
                if ((audioManagerFilename == null || audioManagerFilename.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0) {
                    audioManagerFilename = currentFileName;
                }
                startLoader(audioManagerFilename);
            } else if (!action.equals("com.norvovex.kumpulanlaguultraman.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.norvovex.kumpulanlaguultraman.AudioCache.action.DOWNLOAD")) {
                    // The AUTOPLAY_INTENT extra may be absent, in which case download receives
                    // null and no autoplay intent is attached.
                    download(intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI"),
                            intent.getBooleanExtra("com.norvovex.kumpulanlaguultraman.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.norvovex.kumpulanlaguultraman.AudioCache.action.DELETE")) {
                    deleteCached(intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI"));
                }
            }
        }
        // If the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when new clients bind after all earlier ones
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * This field is package-private and set in onCreate. It is used by every receiver and
     * broadcast helper.
     */
    LocalBroadcastManager localBroadcast;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;

    /**
     * The receivers are unregistered before saving, so no replies reach this instance after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFileName was cleared above, so this final save is not skipped as a duplicate of a
        // save that is still running.
        saveIfModified();

        // The listeners are detached because the map may stay in the static table after the
        // service is gone, and they would otherwise still call into this destroyed instance.
        if (currentMap != null) {
            currentMap.itemStatusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    /**
     * Each downloader reply is applied to currentMap when its AUDIO_CACHE_FILENAME matches the
     * current file, or when currentMap already has an entry for the URI. Only one of the action
     * blocks below matches a given reply.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioManagerFilename =
                    intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent =
                    (audioManagerFilename != null) &&
                            (audioManagerFilename.equals(currentFileName));

            if ("com.norvovex.kumpulanlaguultraman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI");
                // This block also catches downloads that were not started by download(), since
                // those are added to pendingUrls here as well.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent ||
                                currentMap.hasEntry(fromUri))) {
                    final String toPath =
                            intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.TO_PATH");

                    currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    trackPendingDownload(fromUri);


                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.TO_PATH", toPath);
                    localBroadcast.sendBroadcast(broadcast);
                }
            }

            // For a reply that belongs to currentMap, the item is marked as present and
            // DOWNLOADED, autoplay is fired if requested, and the download is released from the
            // pending set and the count.
            if ("com.norvovex.kumpulanlaguultraman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent ||
                        currentMap.hasEntry(fromUri)) {
                        final String toPath =
                                intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.TO_PATH");

                        currentMap.setItemFlag(fromUri, true);
                        currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // send() throws CanceledException when the PendingIntent's
                                    // owner has cancelled it, and that case is ignored.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    // the autoplay target is gone, nothing to do
                                }

                            }
                        }
                        // handled must be worked out before the URI is removed from pendingUrls
                        // below, or isPending would always be false at this point.
                        boolean handled = isCurrent;
                        if (!handled) {
                            if (isPending(fromUri)) {
                                handled = true;
                            }
                        }

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: with two downloads active, the first DOWNLOADED reply brings
                        // the count to 1 and the second to 0, which saves the cache if it changed
                        // and removes the notification. A URI that was neither current nor pending
                        // does not change the count.
                        if (handled) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // This branch can run together with the one above, when the URI also appears
                    // in currentMap but was requested for another file.
                    if (!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        final String toPath =
                                intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.TO_PATH");

                        if (audioManagerFilename != null && audioManagerFilename.length() > 0 &&
                                toPath != null && toPath.length() > 0) {

                            final Intent saveIntent =
                                    new Intent("com.norvovex.kumpulanlaguultraman.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);

                            if (intent != null) {
                                // All of the downloader's extras, among them AUTOPLAY and
                                // AUTOPLAY_INTENT, go along with the request.
                                // AudioCacheUpdaterReceiver reads those extras from the updater's
                                // SAVED reply.
                                saveIntent.putExtras(intent.getExtras());
                            }

                            saveIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUDIO_CACHE_FILENAME", audioManagerFilename);
                            saveIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.KEY", fromUri);
                            saveIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);

                        }
                    }
                }
            }

            // Progress only updates the notification. It does not change item status or
            // lastChangeTime.
            if ("com.norvovex.kumpulanlaguultraman.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent ||
                                currentMap.hasEntry(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.norvovex.kumpulanlaguultraman.extra.PROGRESS_BYTES", 0L);
                    long totalBytes =
                            intent.getLongExtra("com.norvovex.kumpulanlaguultraman.extra.TOTAL_BYTES", 0L);
                    String toPath =
                            intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.TO_PATH");
                    // Example: the path "/x/audio/song.mp3" gives "song.mp3", "C:\\a\\b.mp3" gives
                    // "b.mp3" when it has no forward slash, and a path with no separator is shown
                    // whole. A null path leaves the text empty.
                    String fileName = "";

                    if (toPath != null) {
                        fileName = toPath;
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            ++pos;
                            fileName = toPath.substring(pos);
                        }
                    }

                    final Notification notification =
                            getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                    // Using the same id as startForeground replaces the foreground notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancel is applied to the item's status whenever the reply belongs to currentMap.
            // The pending set and the count are released only if the URI was current or still
            // pending.
            if ("com.norvovex.kumpulanlaguultraman.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent ||
                            currentMap.hasEntry(fromUri)) {
                        currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        boolean handled = isCurrent;
                        // This is checked before the removal below, for the same reason as in the
                        // DOWNLOADED block.
                        if (isPending(fromUri)) {
                            handled = true;
                        }
                        if (handled) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }


            // An error always sets the item to ERROR and sends one AudioCache ERROR broadcast. The
            // pending set and the count are then released only when the reply was current or
            // pending, as for a cancel.
            if ("com.norvovex.kumpulanlaguultraman.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent ||
                            currentMap.hasEntry(fromUri)) {
                        currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        final String errorMessage =
                                intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.ERROR_MESSAGE");
                        // A message from the downloader goes in ERROR_MESSAGE and the URI in FILE,
                        // as in the other error broadcasts. Without one, the generic error with an
                        // empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FILE", fromUri);
                            localBroadcast.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        boolean handled = isCurrent;
                        if (isPending(fromUri)) {
                            handled = true;
                        }
                        if (handled) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }


        }
    }

    /**
     * A LOADED reply is handled in one of two ways: a merge-and-delete load is folded into the
     * current file, and a normal load is taken only if it is for the current file. The CANCELLED,
     * FILE_NOT_FOUND and ERROR replies are reported only for the load tracked in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norvovex.kumpulanlaguultraman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioManagerFileName =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME");
                if (audioManagerFileName != null &&
                        audioManagerFileName.length() > 0) {

                    // check to see if the merge-and-delete flag has been set for this action
                    if (intent.getBooleanExtra("com.norvovex.kumpulanlaguultraman.extra.MERGE_AND_DELETE", false)) {
                        // A merge reply for the current file itself is ignored.
                        if (!audioManagerFileName.equals(currentFileName)) {
                            // If no map is registered under the merged file's name, nothing
                            // happens.
                            AudioCacheMap selectedMap = findMap(audioManagerFileName);
                            if (selectedMap != null) {
                                selectedMap.deleteListener = deleteListener;
                                selectedMap.itemStatusListener = itemStatusListener;
                                if (selectedMap != currentMap && currentMap != null) {
                                    selectedMap.mergeFrom(currentMap);
                                }
                                // The merged map becomes current and is registered under
                                // currentFileName. For a moment it is held under both names, until
                                // the old name is removed below.
                                currentMap = selectedMap;
                                registerMap(currentFileName, currentMap);

                                // the merged file is no longer needed
                                File file = getFileStreamPath(audioManagerFileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean ok) {
                                            // nothing of interest here...
                                        }
                                    }
                                    ).execute(path);

                                }
                                // Marking the file as not found makes later mergeAndDelete calls
                                // for it return at once.
                                markNotFound(AudioCacheService.this, audioManagerFileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(audioManagerFileName);
                                }

                                // Setting lastChangeTime makes the next saveIfModified write the
                                // merged entries under the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(audioManagerFileName);
                            }
                        }
                    } else if (audioManagerFileName.equals(currentFileName)) {
                        // With fullSave true, the entries gathered in the empty map while loading
                        // are merged into the loaded map, as described in selectFile.
                        selectFile(audioManagerFileName, true);

                        if (audioManagerFileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(audioManagerFileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.norvovex.kumpulanlaguultraman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioManagerFileName =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME");
                if (audioManagerFileName != null) {
                    if (audioManagerFileName.equals(loadingFileName)) {
                        broadcastCancelled(audioManagerFileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.norvovex.kumpulanlaguultraman.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioManagerFileName =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME");
                if (intent.getBooleanExtra("com.norvovex.kumpulanlaguultraman.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, audioManagerFileName);
                } else {
                    if (audioManagerFileName != null) {
                        if (audioManagerFileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.norvovex.kumpulanlaguultraman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioManagerFileName =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME");
                // Errors from merge-and-delete loads are not reported.
                if (!intent.getBooleanExtra("com.norvovex.kumpulanlaguultraman.extra.MERGE_AND_DELETE", false) &&
                        audioManagerFileName != null) {
                    if (audioManagerFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A request for the name that is already loading is ignored. loadingFileName is cleared by the
     * LOADED, CANCELLED, FILE_NOT_FOUND and ERROR replies for the load in progress.
     */
    final void startLoader(String audioManagerFileName) {
        if (audioManagerFileName == null ||
                audioManagerFileName.length() <= 0)
            return;


        if (!audioManagerFileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME",
                    audioManagerFileName);
            loadingFileName = audioManagerFileName;
            startService(intent);
            if (audioManagerFileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * These two fields are null until onCreate sets them to "". The equality checks in startLoader
     * and startSaver treat null the same as no job in progress.
     */
    private String loadingFileName;

    private String savingFileName;

    /**
     * Returns false when the set has been dropped to null or when the URI is null.
     */
    final boolean isPending(String fromUri) {
        return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }
    /**
     * Replies for a name other than the one in savingFileName are ignored. Any outcome of the
     * tracked save clears savingFileName and starts the queued load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norvovex.kumpulanlaguultraman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioManagerFileName =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME");
                if (audioManagerFileName != null &&
                        audioManagerFileName.equals(savingFileName)) {
                    // This is set when the reply arrives, not when the save began, so only changes
                    // made after this moment make hasPendingChanges true.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(audioManagerFileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.norvovex.kumpulanlaguultraman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioManagerFileName =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME");
                if (audioManagerFileName != null &&
                        audioManagerFileName.equals(savingFileName)) {
                    broadcastCancelled(audioManagerFileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.norvovex.kumpulanlaguultraman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioManagerFileName =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME");
                if (audioManagerFileName != null &&
                        audioManagerFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * These replies come from the updater requests that FileDownloaderReceiver sends for downloads
     * that belong to another cache file. Keys that are still pending are released from the pending
     * set and the count here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norvovex.kumpulanlaguultraman.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.KEY");
                if (key != null &&
                        key.length() > 0) {
                    String path =
                            intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.PATH");
                    if (intent.getBooleanExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // the autoplay target is gone, nothing to do
                            }

                        }
                    }
                    // The DOWNLOADED broadcast is sent whether or not the key was pending. Only
                    // pending keys lower the count.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }


                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.norvovex.kumpulanlaguultraman.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update is not re-broadcast. It only releases a pending
                // key.
                String key =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.KEY");
                if (key != null &&
                        key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.norvovex.kumpulanlaguultraman.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key =
                        intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.KEY");
                if (key != null &&
                        key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The broadcast helpers below all send with CATEGORY_DEFAULT through the local broadcast
     * manager, so only receivers inside this app get them.
     */
    final void broadcastLoaded(String audioManagerFileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME", audioManagerFileName);
        localBroadcast.sendBroadcast(broadcast);

    }



    final void broadcastCancelled(String audioManagerFileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME", audioManagerFileName);
        localBroadcast.sendBroadcast(broadcast);
    }


    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.DOWNLOADED");

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);

    }


    private void broadcastSaved(String audioManagerFileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FILENAME", audioManagerFileName);
        localBroadcast.sendBroadcast(broadcast);
    }


    /**
     * This generic error carries an empty FILE and no ERROR_MESSAGE. It is used for loader, saver
     * and downloader failures that come without a message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcast);
    }


    /**
     * This error names the URI in FILE and the message in ERROR_MESSAGE. It is used by the delete
     * paths.
     */
    final void broadcastErrorMessage(String fromUri,
                               String messageText) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.ERROR_MESSAGE", messageText);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(broadcast);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Every item status change in the attached map marks the cache as modified, which is what lets
     * saveIfModified and ONLY_IF_CHANGED saves go ahead. The change is then broadcast with the
     * enum name and passed on to statusListener when one is set.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            android.content.Intent broadcast = new android.content.Intent();
            broadcast.setAction("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.STATUS", status.name());
            broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FILE", fromUri);
            localBroadcast.sendBroadcast(broadcast);
            if (statusListener != null)
                statusListener.onStatusChanged(fromUri, status);
        }
    };

    private StatusListener statusListener;

    /**
     * These item setters do nothing once onDestroy has set currentMap to null. Status changes made
     * through them reach itemStatusListener through the map.
     */
    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentMap != null)
            currentMap.setItemStatus(fromUri, status);
    }

    @Override
    public final void updateItem(String fromUri, int size, CacheItem.CacheStatus status) {
        if (currentMap != null)
            currentMap.updateItem(fromUri, size, status);
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (currentMap != null)
            currentMap.setItemProgress(fromUri, progress);
    }

    @Override
    public final void setItemFlag(String fromUri, boolean exists) {
        if (currentMap != null)
            currentMap.setItemFlag(fromUri, exists);
    }

    @Override
    public final boolean download(final String from, boolean overwrite, boolean playWhenReady, PendingIntent onPlay) {
        // A URI that is already being downloaded returns true without sending a second request or
        // raising the count.
        if (isPending(from)) {
            return true;
        }
        final Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();
        // The download count and the foreground notification are raised only when a download
        // request is sent below. Each completion, cancel or error broadcast that counts as handled
        // lowers the count again.
        if (currentMap == null || from == null || from.length() <= 0)
            return false;

        // overwrite carries the OVERWRITE extra. When it is false and the file recorded for this
        // URI still exists, the item is just marked READY and no download starts.
        if (!overwrite &&
                currentMap != null &&
                currentMap.isDownloaded(from)) {

            // If the recorded file is gone, the code falls through and downloads the URI again.
            String resolved = currentMap.getLocalPath(from);
            File current = new File(resolved);
            if (current.exists()) {
                // already cached, no download needed
                currentMap.setItemStatus(from, CacheItem.CacheStatus.READY);

                broadcastAlreadyInCache(from, resolved);
                return true;
            }
        }

        // When downloads are not allowed, the method returns false and the item's status stays as
        // it was.
        if (AudioPrefs.isDownloadAllowed()) {
            currentMap.setItemStatus(from, CacheItem.CacheStatus.QUEUED);

            // The result of mkdirs is not checked, and it also returns false when the folder
            // already exists.
            File cacheRoot = new File(currentMap.getCacheDirectory());
            cacheRoot.mkdirs();
            // The generated path is stored in the map before the intent is built, so TO_PATH
            // carries the stored path, and the DOWNLOADED handler later finds the same path
            // through getLocalPath.
            String local = currentMap.generatePath(from);
            currentMap.setLocalPath(from, local);
            Intent intent =
                    new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", from);
            intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TO_PATH",
                    currentMap.getLocalPath(from));

            intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY", playWhenReady);

            // FileDownloaderReceiver compares this name with currentFileName. If the user switches
            // files before the download ends, the reply goes to AudioCacheUpdater for this file
            // instead.
            intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TIMESTAMP", System.currentTimeMillis());
            if (onPlay != null) {
                intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY_INTENT", onPlay);
            }
            intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.OVERWRITE",
                    false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.norvovex.kumpulanlaguultraman.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            showDownloadNotification(notification);
            startService(intent);

            // The URI is added after the request is sent. Replies arrive later on the main thread,
            // so the set already holds the URI when they are handled.
            trackPendingDownload(from);

            return true;
        }

        return false;
    }

    /**
     * Returns "" once onDestroy has cleared currentMap.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (currentMap != null)
            result = currentMap.getCacheDirectory();
        return result;
    }

    @Override
    public final boolean enqueueDownload(final String fromUri) {
        // A queued download never overwrites a file that still exists and never autoplays.
        return download(fromUri, false, false, null);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled. The item's status changes later,
     * when the downloader's CANCELLED reply reaches FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (currentMap == null || fromUri == null || fromUri.length() <= 0)
            return;
        CacheItem.CacheStatus status = currentMap.getStatus(fromUri);
        boolean process = (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
        if (!process)
            return;

        Intent intent =
                new Intent("com.norvovex.kumpulanlaguultraman.FileDownloader.action.CANCEL",
                        null,
                        AudioCacheService.this.getApplicationContext(),
                        FileDownloader.class);

        intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", fromUri);
        intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TIMESTAMP",
                System.currentTimeMillis());
        intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }



    /**
     * Returns true when the delete was handled: when the local path is empty, when the file is
     * already missing, or when a background delete was started. Returns false when downloads are
     * not allowed or the URI is not marked as downloaded.
     */
    @Override
    public final boolean deleteCached(final String fromUri) {


        if (currentMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if (AudioPrefs.isDownloadAllowed() &&
                currentMap.isDownloaded(fromUri))
        {
            final String localPath = currentMap.getLocalPath(fromUri);
            if (localPath == null || localPath.length() <= 0)
                return true;
            File file = new File(localPath);
            final AudioCacheMap map = currentMap;
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        // The map that held the entry is updated, even if the service has been
                        // destroyed since the delete was requested.
                        if (success) {
                            map.setItemFlag(fromUri, false);
                            map.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fromUri, localPath);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
                        }

                    }
                }).execute(localPath);

            } else {
                currentMap.setItemFlag(fromUri, false);
                currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
            }
            return true;
        }


        return false;
    }

    /**
     * This broadcast is sent when download() finds an existing file and skips the network. It
     * carries the URI and the resolved path.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.norvovex.kumpulanlaguultraman.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", from);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(broadcast);

    }


    /**
     * These read-only accessors fall back to CacheItem.empty(), false or "" once onDestroy has
     * cleared currentMap.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentMap != null)
            return currentMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }


    public final boolean hasEntry(String fromUri) {
        if (currentMap != null)
            return currentMap.hasEntry(fromUri);
        else
            return false;
    }


    public final boolean isDownloaded(String fromUri) {
        if (currentMap != null)
            return currentMap.isDownloaded(fromUri);
        else
            return false;
    }


    public final String getLocalPath(String fromUri) {
        if (currentMap != null)
            return currentMap.getLocalPath(fromUri);
        else
            return "";
    }


    public final String getDisplayName(String fromUri) {
        if (currentMap != null)
            return currentMap.getDisplayName(fromUri);
        else
            return "";
    }

}
