/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a stored
 * playlist, EXPAND builds a larger playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Results go out as local broadcasts. Each status change is also
 * written to SharedPreferences, so the static helpers can report progress from any component. The
 * static currentPlaylist holds the playlist between jobs. CANCEL is caught in onStartCommand on
 * the main thread and sets flags that the worker checks after loading or expanding.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio620745_PlaylistManager extends IntentService {

    /**
     * Sent with EXTRA_STATUS set to the current status name, plus EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID when they are known.
     */
    public static final String BROADCAST_ERROR =
            "com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Key in the shared preferences file under which setStatus stores the PlaylistStatus name and
     * getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.STATUS";

    /**
     * getActionPrefix returns this, and every ACTION_ and BROADCAST_ constant begins with it, so
     * receivers can match the whole family.
     */
    private static final String ACTION_PREFIX =
            "com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.";
    public static final String ACTION_CANCEL =
            "com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
            "com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.action.SAVE";

    /**
     * The maximum age LOAD uses when the intent carries none.
     */
    private static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;

    // The current playlist. This data will be remembered between Activities
    // even after Activities are destroyed and re-created.
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, which runs only for positive values.
     * Such a load accepts a playlist of any age, while a LOAD intent without this extra falls back
     * to ONE_DAY.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio620745_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile. Nothing in this class sets it back to false, so once set it stays
     * set for the life of this service instance.
     */
    private volatile boolean cancelRequested;

    /**
     * These hold the job now in progress, so that onStartCommand and onDestroy can cancel it from
     * another thread. Each new load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Mirrors the last value passed to setStatus. The broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works when no service
     * instance exists and shows the last status any instance wrote. It returns UNKNOWN when the
     * key is absent. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus constant name. PREFS_FILE must match the name used in saveStatus.
     */
    static final PlaylistStatus getStatus(ContextWrapper context) {
        final String PREFS_FILE =
                "com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager";
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            newStatus = PlaylistStatus
                    .valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    static final boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * True while a LOAD or an EXPAND job is still between its start status and its result.
     */
    static final boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static final boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Static, so the playlist outlives this service and any Activity. It is written on the worker
     * thread after a successful LOAD or EXPAND.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates a fresh store and keeps it in playlistStore so a cancel can reach it during load.
     * Returns null when the store is cancelled or failed, when the playlist is stale, or when an
     * exception occurs. For a cancelled or failed store no status is set here, so the status stays
     * LOADING. Example: maxAgeMillis 86400000 with a timestamp two days old gives diff 172800000,
     * which exceeds the maximum, so the status becomes STALE and null is returned. A negative
     * diff, meaning a timestamp in the future, is rejected the same way.
     */
    private Playlist loadPlaylist(final String pathname, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before load starts, so the age is measured from when the request began,
                // not from when reading finished.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, pathname);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long diff = currentTimeMillis - playlistStore.timestamp;
                    // A positive maximum age rejects playlists that are too old.
                    if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is read only after the age check passes, and AudioService is
                    // told of it before the status is broadcast.
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // We'll get here if the cached playlist file is not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // We'll get here if deserialization of the playlist has some kind of error.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the store entirely and goes straight to
     * ERROR_SAVING with an error broadcast. SAVING is set before the store is created, and
     * onDestroy checks it to leave an in-progress save alone.
     */
    private void savePlaylist(final Playlist newPlaylist, final String filename) {
        boolean error = false;
        if ((newPlaylist == null) || (filename == null) || ("".equals(filename))) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(newPlaylist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    // We'll only get here if serialization has some kind of error.
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Either argument may be null. A missing value just leaves that extra off the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes the preference synchronously before returning, so a getStatus call made
     * afterwards sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus val) {
        final String PREFS_FILE =
                "com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                editor.commit();
            }
        }
    }

    /**
     * Updates the in-memory field used by broadcasts and the persisted copy used by getStatus, in
     * that order.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    public Audio620745_PlaylistManager() {
        super("Audio620745_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load or expansion that is running or pending is cancelled. A store created for saving is
     * left alone while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        // If we're saving the playlist, don't cancel the store.
        if ((PlaylistStatus.SAVING != status) && (playlistStore != null)
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets a one-day limit. createLoadIntent passes 0,
                // which disables the limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so even a successfully read playlist is
                    // discarded and reported as CANCELLED_LOADING.
                    if (cancelRequested || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        final String playlistId = playlist.id;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    // Each id defaults to 0 when absent. Resources.getStringArray throws
                    // NotFoundException for an id that does not exist, so callers must supply all
                    // four arrays.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still gives
                    // mustSave true. savePlaylist then reports ERROR_SAVING after the expansion
                    // broadcast.
                    final boolean mustSave = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] podcastUrls = res.getStringArray(filesResId);
                                final String[] podcastTitles = res.getStringArray(titlesResId);
                                final String[] podcastDescriptions = res.getStringArray(descriptionsResId);
                                final String[] podcastTrackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist inherits these settings from the current
                                // playlist. Only its tracks come from the resource arrays.
                                playlistExpander.maxDuration =
                                        playlist.maxDuration;
                                playlistExpander.padToDuration =
                                        playlist.padToDuration;
                                playlistExpander.persistent =
                                        playlist.persistent;
                                playlistExpander.options =
                                        playlist.options;
                                newPlaylist = playlistExpander.expand(podcastUrls, podcastTitles, podcastDescriptions, podcastTrackTypes).build();
                            }
                        }
                    }
                    // Expanding is done...or was requested to cancel during expanding.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced and
                        // EXPANDED is broadcast. An optional save follows, so listeners get the
                        // expansion before the status moves on to SAVING or SAVED.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (mustSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist checks its arguments, so with no current playlist the
                // status reads SAVING briefly and then becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for the worker, so a cancel handled only in onHandleIntent
        // would wait behind the job it is meant to stop. This runs on the main thread and flags
        // the running store and expander at once. The intent is still passed to super, so it is
        // queued and later reaches onHandleIntent, where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
