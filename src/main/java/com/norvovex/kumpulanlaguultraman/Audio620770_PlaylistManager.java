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

/**
 * {@link Audio620770_PlaylistManager} loads, expands or saves a playlist on the worker thread of the
 * {@link IntentService}. Results are passed back to the requestor via local broadcast intents
 * (containing status information).
 */
public class Audio620770_PlaylistManager extends IntentService {
    // Currently loaded or expanded playlist
    private static Playlist currentPlaylist;

    // Manages playlist input/output to file on worker thread
    private volatile Playlist.PlaylistStore loader;

    // Manages playlist expansion on worker thread
    private volatile Playlist.PlaylistExpander expander;

    // True, if processing stopped by user
    private volatile boolean cancelled;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Updates only set on worker thread, and readers of the field should handle possibly stale state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_PREFIX =
        "com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.";

    private static final String LOCAL_PREFERENCE_NAME =
        "com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    // Prefix for the extras of {@link Audio620770_PlaylistManager} intents
    private static final String EXTRA_PREFIX = "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.";

    // Actions and extras for {@link Audio620770_PlaylistManager} intents
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use EXTRA_PREFIX rather than ACTION_PREFIX, so they must be read and written
     * through these constants. This one is package-visible so receivers can read the filename from
     * broadcasts.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Actions of the broadcasts sent by {@link Audio620770_PlaylistManager}
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this app process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
        + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
        + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
        + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
        + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX
        + "ERROR";

    // Prefix for the action names of {@link Audio620770_PlaylistManager}
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates the service and names its worker thread.
     */
    public Audio620770_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audio620770_PlaylistManager");
    }

    /**
     * This replaces the playlist that later EXPAND and SAVE requests work on. The field is static,
     * so it is shared by every instance of the service in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Status is read from preferences rather than from the service instance. It therefore still
     * answers after the service has stopped, and it reports the last status written until a newer
     * one replaces it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(LOCAL_PREFERENCE_NAME,
            Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
            // The stored string must be the name of a PlaylistStatus constant, because valueOf
            // rejects any other name.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Create an intent to load a playlist from file.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
            Audio620770_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the staleness check off in loadPlaylist, so a playlist loaded
        // through this intent is never reported as STALE. Without this extra the default is one
        // day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Both statuses in this query persist only until the job sets its next status.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Sets up the worker thread and the local broadcast manager.
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        // super.onCreate() starts the worker thread, so it has to run before any intent can be
        // handled.
        super.onCreate();

        // Get the local broadcast manager to report status
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Cancels file access and expansion that are still running before the service is destroyed.
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // If accessing files when we are destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isRunning() || loader.isPending())) {
            // Mark as cancelled
            loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        // The expander is cancelled whether or not a save is running. Unlike the loader, it is not
        // exempted during SAVING.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Cancel expansion task
            expander.cancel();
        }
        // super.onDestroy() stops the worker thread's looper, so the cancel flags are set before
        // that happens.
        super.onDestroy();
    }

    /*
     * Handles:
     *
     * - Intents with action ACTION_EXPAND. The current playlist is expanded with the track data
     *   from resource string arrays, and optionally saved to the specified file.
     * - Intents with action ACTION_SAVE. The current playlist is saved to the specified file.
     * - Intents with action ACTION_LOAD.
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to handle.
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // Get the playlist filename and maximum age from the request
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent
                .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // If no filename, or is set to empty string
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // Load the playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // If cancelled
            boolean loaderCancelled = loader != null && loader.isCancelled();
            // Cancellation is checked after loading. A playlist that loaded during a cancel is
            // dropped and is not made current. A cancelled expander left from an earlier request
            // also counts as a cancel here.
            if (cancelled || loaderCancelled
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // If successful
            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast successful load
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Update current playlist
                    currentPlaylist = playlist;

                    // Return the filename and playlist ID in the broadcast extras
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Broadcast the intent
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // If not loaded (stale, not found or error)
            else {
                // Broadcast that the playlist was not loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // This carries the status set by loadPlaylist, for example STALE, NOT_FOUND or
                // ERROR_LOADING, so the receiver can tell why nothing was loaded.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                // Broadcast the intent
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the current playlist from resource arrays, and optionally save
            setStatus(PlaylistStatus.EXPANDING);

            // The static field can be replaced by setCurrentPlaylist from another thread, so the
            // whole expansion works from this one snapshot.
            Playlist templatePlaylist = currentPlaylist;

            if (templatePlaylist != null) {
                // The template ID is kept so the error broadcasts below can name the playlist even
                // if no new playlist is built.
                String templatePlaylistId = templatePlaylist.id;
                Playlist newPlaylist = null;

                // Get the resource IDs
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get the playlist filename and save playlist flag (may only be necessary if expansion
                // not cancelled)
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING after the EXPANDED broadcast.
                boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // If expansion was cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, templatePlaylist.id);
                    return;
                } else if (templatePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Create an expander for this playlist
                        expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);

                        // If we created an expander
                        if (expander != null) {
                            // Expand the playlist
                            String[] filenames = resources.getStringArray(filesResourceId);

                            String[] titles = resources.getStringArray(titlesResourceId);

                            String[] descriptions = resources.getStringArray(descriptionsResourceId);

                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // Copy the settings of the template playlist to the expander
                            expander.maxDuration = templatePlaylist.maxDuration;
                            expander.padToDuration = templatePlaylist.padToDuration;
                            expander.persistent = templatePlaylist.persistent;
                            expander.options = templatePlaylist.options;

                            // Expand the playlist
                            newPlaylist = expander.expand(filenames,
                                titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If cancelled
                boolean expanderCancelled = expander != null && expander.isCancelled();
                if (expanderCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, templatePlaylistId);
                    return;
                }

                // If successful
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the audio service of the expanded playlist
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        // Broadcast successful expansion
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Update current playlist
                        currentPlaylist = newPlaylist;

                        // Return the playlist ID in the broadcast extras
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        // Broadcast the intent
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // If player requested saving the playlist, do it
                    if (saveAfterExpanding) {
                        // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                        // ERROR_SAVING, and sends its own broadcast after the EXPANDED one.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, templatePlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save the current playlist
            setStatus(PlaylistStatus.SAVING);

            // Get the playlist filename and save the playlist synchronously
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // currentPlaylist may be null here. savePlaylist then reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /*
     * Cancels loading, saving or expanding a playlist as requested.
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is done here because onStartCommand runs on the main thread. In
                // onHandleIntent, the cancel intent would wait in the IntentService queue until
                // the current job had finished. The flag is never reset, so every later intent
                // handled by this instance is treated as cancelled.
                cancelled = true;

                // If accessing files
                if (loader != null) {
                    // Mark as cancelled
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }

                // If expanding, cancel expansion task
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // The cancel intent is still queued to the worker thread, and onHandleIntent ignores it
        // there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from file and sets the resulting status.
     *
     * @param filename          File name
     * @param maxAgeMillisecs   Maximum age of file in milliseconds
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Load the specified playlist synchronously (as we are not a UI thread)
        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // The time is taken before load() runs, so the time spent reading the file is not
                // added to the playlist's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Do nothing; the caller reports the cancellation
                } else {
                    // See if the playlist file is too old...
                    long loadedPlaylistAge = timeNow - loader.timestamp;
                    // Only a positive maximum age is enforced. A negative age means the file
                    // timestamp is later than timeNow, and it also counts as stale. For example,
                    // with a maximum of 60,000 ms, a file saved 90,000 ms ago is STALE and no
                    // playlist is built.
                    if (maxAgeMillisecs > 0 && (loadedPlaylistAge < 0 || loadedPlaylistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    // Playlist contents are loaded successfully.
                    else {
                        // Build the playlist object from the loaded data.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Listeners are notified only for a fresh load. Stale, missing or failed
                        // files produce no notification.
                        AudioService.onPlaylistLoaded(playlist);
                        }
                    }
            } catch (FileNotFoundException e) {
                // File not found. Set "not found" status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // I/O exception. Set error status.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves a playlist to file, and broadcasts the status.
     *
     * @param playlist Playlist to be saved.
     * @param filename File name to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // This stays true unless save() returns normally.
        boolean error = true;

        // If we do not have a current playlist or a valid playlist filename, bail out now.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Update the helper and save the playlist synchronously (as we are not a UI
        // thread)
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            error = false;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If error
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }

        // Otherwise...
        else {
            setStatus(PlaylistStatus.SAVED);

            sendSavedBroadcast(filename);
        }
    }

    /**
     * Sets the current processing status and persists it to the preferences.
     *
     * @param status    New status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is for the worker thread and the broadcasts. The preference copy is what the
        // static status queries read.
        saveStatus(STATUS_PREFERENCE, status);
    }

    /**
     * Save a playlist status to the preferences.
     *
     * @param preferenceName Name of the preference.
     * @param status         Status.
     */
    private void saveStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(LOCAL_PREFERENCE_NAME,
            Context.MODE_PRIVATE);

        // If we can access the preferences and the current editable preferences
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                // Save the preference synchronously to ensure consistency
                editor.putString(preferenceName, status.name());
                // commit() writes synchronously, so a readStatus call made right after setStatus
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts playlist saved status to requestor.
     *
     * @param filename File name of the saved playlist
     */
    private void sendSavedBroadcast(String filename) {
        // Broadcast that the playlist was saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast the intent
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts save/expand/load error status to requestor.
     *
     * @param filename      Requested filename, or null
     * @param playlistId    Playlist identifier (the ID of the playlist being expanded), or null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // Broadcast on an error
        Intent broadcastIntent = new Intent();
        // Load, save and expand failures all share this one action. Receivers tell them apart by
        // EXTRA_STATUS and by which of the filename and playlist ID extras are present.
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this method, because the status name is read from the
        // field here.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast the intent
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
}
