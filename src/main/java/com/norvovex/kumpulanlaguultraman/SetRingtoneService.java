/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, its folder and the sound type from the extras. saveSound picks the target folder, builds
 * the MediaStore values and finds or creates the entry. openTrack supplies the bytes and copy
 * writes them, either to a file or through the entry's uri. Each request ends in exactly one local
 * broadcast.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (an asset of
 * its playlist's folder, the cached copy or the remote file) into the public Ringtones,
 * Notifications or Alarms folder, lists it in the MediaStore as that kind of sound and sets it as
 * the default. Broadcasts RINGTONE_SET when done, ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.norvovex.kumpulanlaguultraman.SetRingtoneService.";

    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    // The cache index the screens select in AudioCacheService
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, so that sound lands in the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only after both the save and
        // setActualDefaultRingtoneUri succeed.
        String result = BROADCAST_ERROR;
        // Items that are live streams or have no uri skip the save entirely and are reported as
        // ERROR.
        if (item != null && item.uri != null && !item.source.isLiveStream()) {
            try {
                Uri soundUri = saveSound(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                result = BROADCAST_RINGTONE_SET;
            }
            catch (IOException | RuntimeException e) {
                // Reported as ERROR below (a RuntimeException is e.g. the SecurityException
                // without the write-settings permission)
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the public folder for sounds of type and returns its MediaStore uri.
     * Up to Android 9 the file is written there and listed by its path; from Android 10 the
     * MediaStore creates the file and the track is written through its uri. An entry the file
     * already has is reused.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // TYPE_RINGTONE and any type not listed here go to the Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The file name is the uri's last segment, e.g. song.mp3 for a uri ending in
        // /music/song.mp3; the title is used when the uri has no such segment.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(name)).toString()));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // For the three known types exactly one of these flags is true, marking the entry as the
        // kind of sound being set, and IS_MUSIC is cleared.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri soundUri;
        // Before Android 10 the app writes the public folder itself, so the file exists before its
        // MediaStore entry is looked up by path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // isDirectory is checked first because mkdirs returns false for a folder that already
            // exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            // A track already stored under this name in the folder is overwritten.
            copy(openTrack(item, folder), new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // SIZE is read after the copy, so it is the length actually written.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            soundUri = findEntry(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
        }
        else {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // RELATIVE_PATH ends in a slash and the lookup uses the same form, e.g. Ringtones/, so
            // saving the same name again finds the earlier entry.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            soundUri = findEntry(table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{name, directory + "/"});
        }
        // Records whether this call creates the entry, so that only such an entry is deleted when
        // the later copy fails.
        boolean inserted = soundUri == null;
        if (soundUri != null) {
            // An existing entry gets the new values instead of a duplicate row.
            resolver.update(soundUri, values, null, null);
        }
        else {
            soundUri = resolver.insert(table, values);
        }
        if (soundUri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Mode wt truncates, so a reused entry that held a longer file keeps none of its
                // old bytes.
                copy(openTrack(item, folder), resolver.openOutputStream(soundUri, "wt"));
            }
            catch (IOException e) {
                // a copy that fails leaves no new, empty sound behind
                if (inserted) {
                    resolver.delete(soundUri, null, null);
                }
                throw e;
            }
        }
        return soundUri;
    }

    /**
     * The uri of the first MediaStore entry of table that matches, or null.
     */
    private Uri findEntry(Uri table, String selection, String[] args) {
        // Only the _id column is fetched; withAppendedId turns it into the entry's uri, e.g. id 42
        // gives the table uri ending in /42.
        Cursor cursor = getContentResolver().query(table,
                new String[]{MediaStore.MediaColumns._ID}, selection, args, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * The asset from its playlist's folder, the cached copy of a remote file, or the remote file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the folder from the intent, e.g. folder songs and uri
            // a.mp3 open songs/a.mp3.
            return getAssets().open(folder + "/" + item.uri);
        }
        AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
        // The exists check covers a cache index that still lists a file no longer on disk; the
        // track is then fetched from the network instead.
        if (map != null && map.isDownloaded(item.uri)) {
            File cached = new File(map.getLocalPath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Any status other than 200 is an IOException here and ends in an ERROR broadcast.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Copies in to out and closes both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // The loop ends when read returns -1, and each pass writes only the count bytes
            // actually read.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            // Closing both here means callers hand over both streams and must not use them
            // afterwards.
            in.close();
            out.close();
        }
    }
}
