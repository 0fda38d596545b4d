/*
 * Shows one playlist of tracks in a RecyclerView and drives their playback by sending intents to a
 * bound AudioService, while a bound AudioCacheService keeps track of downloaded copies. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes all of it,
 * so bindings and receivers exist only between those two calls. The playlist is either built
 * straight from resource arrays or, when expandable, loaded or expanded by
 * Audio620770_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * for the list and the service. AudioServiceReceiver, updatePlaybackUi and progressUpdater keep
 * the seek bar, time labels, title and play/pause buttons in step with the service, and
 * CacheSyncTask reconciles cache entries with the playlist on a background thread. Row context
 * menus set a track as a ringtone, notification or alarm sound after permission checks, share it,
 * control its caching, or open a track info dialog filled by background info tasks.
 */
package com.norvovex.kumpulanlaguultraman;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity that lists the tracks of a playlist and controls
 * their playback through the AudioService.
 */
public class Audio620770 extends AndromoActivity implements View.OnClickListener,
                               PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

    /**
     * Overwritten from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Looked up again by updatePlaybackUi on each call and set to null in onStop, which is why the
     * receiver and progressUpdater check it for null before use.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Playlist playlist;
    /**
     * Created lazily by showToast and reused for every later message, so one Toast instance serves
     * the whole activity.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls until applyThemeColors replaces it with the toolbar swatch
     * accent or the toolbar theme's primary colour.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while those modes are off; applyThemeColors
     * derives it from accentColor through the toolbar theme's overlay colour.
     */
    private int inactiveColor = 0xDFFFFFFF;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
     * decide whether it still has to bind.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so a second onStart or playTrack does
     * not bind again while a connection is still on its way. onStop unbinds when either this or
     * serviceBound is set.
     */
    private boolean bindPending = false;

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * True when the playlist comes from Audio620770_PlaylistManager instead of the resource
     * arrays; it decides whether onStop saves the playlist and whether onRestart reloads it, and
     * it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    private static boolean enabled = true;

    /**
     * The refresh menu item, held only while needRefresh keeps it in the menu; while it is null
     * the refresh spin is deferred through progressActive.
     */
    private MenuItem refreshItem;

    /**
     * Set when startRefreshAnimation runs before the options menu exists, so onCreateOptionsMenu
     * can start the spin once the refresh item is there; saved across recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists and it is saved across recreation.
     */
    private boolean needRefresh;

    /**
     * These four flags gate both the context menu entries added in onCreateRowContextMenu and
     * their handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the share action in the toolbar, separate from the share entry of the row context
     * menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * All three receivers are registered with this in-process LocalBroadcastManager, so they hear
     * broadcasts sent through it within the app.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * Flipped on each blinker tick, so the current time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted here from info task
     * callbacks run on the main thread, where dialogs can be removed and shown.
     */
    private final Handler mainHandler = new Handler();

    /**
     * True while the track info dialog (id 2) is showing; restored in onCreate, where it makes the
     * playlist load use a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Index picked once through DefaultNameProvider and passed back to DefaultNameProvider.getName
     * for the fallback share text; -1 means no index has been picked yet.
     */
    int appNameIndex = -1;

    /**
     * The set-as-sound request waiting on a permission dialog or the write settings screen; both
     * fields are -1 when nothing is pending and are reset after each attempt, grant or refusal.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Receives the playback service binding requested in onStart or playTrack; the service
     * instance is taken from the binder's serviceReference and is null-checked before use.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first so they reflect whatever the service is already doing,
            // for example a track kept playing while this screen was away.
            updatePlaybackUi();

            // When our playlist sits paused in the service, the current time label resumes
            // blinking as it would after a Paused broadcast.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Hand our playlist to the AudioService if it has none
            if (playlist != null && audioService != null) {
                // The service keeps its own playlist, so this decides whether ours replaces it, is
                // replaced by it, or, for a different non-empty playlist, is left out of the
                // service until the user plays something.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setReloadPending(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's instance of the same playlist
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setReloadPending(false);
                    // Points the list at the service's instance so the list and the service share
                    // one Playlist object and index changes made by the service show in the rows.
                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the AutoPlayTrack intent extra is played once both the
                // service and the playlist exist, then cleared; for example an extra of 3 calls
                // playTrack(3) and resets autoPlayTrack to -1. Unlike refreshPlaylistView, this
                // path does not check the service's playback state first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are updated after binding because getShuffleMode and getRepeatMode may
            // fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; onStart will bind again on its next call.
            serviceBound = false;
        }
    };

    /**
     * Handles the playback service's local broadcasts and ignores them while the service holds a
     * different playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond while our playlist is the one in the AudioService.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.norvovex.kumpulanlaguultraman.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.STATE");
                intent.getIntExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: the title comes from the service, the seek
                    // bar and time reset to zero, and any blinking from a pause is stopped.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A full refresh picks up the duration, position and title, and schedules
                    // progressUpdater while the service reports playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused the play button returns and the blinker flashes the current
                    // time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar can be null after onStop set it so, hence the fresh lookup
                        // before resetting it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared after a stop, except when it already shows the
                        // no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every row is redrawn so the per-track playback state shown in the list follows
                // the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norvovex.kumpulanlaguultraman.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same unit as getDuration, which updatePlaybackUi uses as
                // the seek bar's maximum, so it can be applied to the bar directly.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norvovex.kumpulanlaguultraman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.norvovex.kumpulanlaguultraman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string; while the service is
                // stopped, any other text is blanked unless the title already reads no-track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.norvovex.kumpulanlaguultraman.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on a background thread and returns a Boolean that is true when any cache entry was
     * changed, in which case onPostExecute redraws the list. For each playlist item with a cache
     * entry it clears the flag of pinned entries whose file is missing or when not on wifi, and
     * flags DOWNLOADED entries whose file exists on wifi, resetting the others to NONE. With the
     * audio service bound it also re-queues QUEUED downloads and moves playback statuses to match
     * the service's current item.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist,
         * services and files through it.
         */
        Audio620770 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean wifi = NetworkStatus.isWifi();
                boolean online = NetworkStatus.isOnline();

                if (activity.audioService != null) {
                    // When the service plays another playlist, nowPlayingItem is the empty item,
                    // so no row matches and every PLAYING or STREAMING row below becomes STOPPED.
                    boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = playlistMatch ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // The loop stops early once the task is cancelled by a newer startCacheSync or
                    // by onStop.
                    for (int index = 0; index < numItems && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            final boolean match = item.matches(nowPlayingItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry stays pinned only when on wifi and its file
                                // exists on disk; otherwise its flag is cleared.
                                if (cacheItem.pinned) {
                                    boolean goodMedia = wifi && activity.hasCachedFile(cacheItem.fileName);
                                    if (!goodMedia) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean goodMedia = wifi && activity.hasCachedFile(cacheItem.fileName);
                                    if (goodMedia) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED entries are handed back to the download queue when the
                                // device is online, and only for cacheable items that are not live
                                // streams.
                                if (online && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                        (!playlistMatch || !match)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is set from the service even when it had
                            // no cache entry before, using STREAMING or PLAYING while playing and
                            // PAUSED while paused.
                            if (playlistMatch && match) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheStatus state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING :
                                            CacheItem.CacheStatus.PLAYING;
                                    activity.cacheService.setItemStatus(url, state);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the pinned and downloaded reconciliation
                    // runs; playback statuses are left as they are.
                    int numItems = activity.playlist.size();
                    for (int index = 0; index < numItems && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean goodMedia = wifi && activity.hasCachedFile(cacheItem.fileName);
                                    // A pinned entry with its file present on wifi needs no
                                    // change, so the loop moves on without setting changed.
                                    if (goodMedia) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    // Entries that are neither pinned nor DOWNLOADED are left
                                    // untouched and do not count as a change.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean goodMedia = wifi && activity.hasCachedFile(cacheItem.fileName);
                                    if (goodMedia) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean in every path, so this cast holds.
            Boolean changed = (Boolean) result;
            if (!isCancelled() &&
                    changed &&
                    activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    private CacheController cacheConnectionRef;

    /**
     * Set on connection and set to null in onStop; methods that use it fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Taken from bindService's return value in onStart, so it turns true once the binding is
     * accepted, before onServiceConnected runs.
     */
    private boolean cacheBound;

    /**
     * Track index requested through the AutoPlayTrack intent extra; -1 means no auto-play is
     * pending.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Compared against by isNewUrl and kept across recreation through the saved instance state.
     */
    volatile String lastBad7Html;

    /**
     * The view inflated for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle; saved and restored with the instance state, and compared
     * against the no-track string to decide whether the title may be replaced.
     */
    private String statusText;

    private boolean configRetained;

    private AudioService audioService;
    /**
     * On connection the cache service is pointed at its data file, entries under
     * Audio620770_cache.dat are handed to mergeAndDelete, and a sync starts now that cacheService
     * is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio620770_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnectionRef = null;
        }
    };

    /**
     * Returns false for a missing service and for a null or empty path; otherwise the cached name
     * is resolved through getLocalPath and checked on disk. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean hasCachedFile(String localPath) {
        return cacheService != null && localPath != null && localPath.length() > 0 &&
                new File(cacheService.getLocalPath(localPath)).exists();
    }

    /**
     * Runs the cache sync once both the cache service and the playlist are there; a sync still
     * running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // A new task is created on every call because an AsyncTask instance can be executed
            // only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Registers a fresh playlist with the manager's name, type, modes and owner, then asks
     * Audio620770_PlaylistManager to expand it from the four resource arrays; the result comes
     * back as a PLAYLIST_EXPANDED or ERROR broadcast handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio620770_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio620770/playlist_1068363_591227_620770";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The manager's current playlist is set before the expand request is started.
        Audio620770_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620770_track_files);
        expandIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620770_track_titles);
        expandIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620770_track_descriptions);
        expandIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620770_track_types);
        expandIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILENAME", "Audio620770_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch of
        // PlaylistManagerReceiver does not save again.
        expandIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spin stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
        // onStop.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load Audio620770_playlist.json if it is no older than maxAge
     * milliseconds; the result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist. For example onRestart passes DateUtils.DAY_IN_MILLIS, which is
     * 86,400,000 ms.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.action.LOAD", null,
                this, Audio620770_PlaylistManager.class);
        loadIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILENAME", "Audio620770_playlist.json");
        loadIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called whenever the playlist object changes: it restarts the cache sync, attaches the
     * playlist to the list, restores the saved scroll position and handles a pending auto-play. If
     * trackList is null it returns right after starting the sync.
     */
    private void refreshPlaylistView() {
        startCacheSync();
        if (trackList == null) {
            return;
        }
        else if (trackList.getAdapter() == null) {
            // The first call creates the adapter with this activity as both the row click and the
            // row context menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620770);
            trackList.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolling happens after the adapter holds the new playlist, so the saved row index
        // refers to the new data.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Start a pending auto-play
            if (autoPlayTrack >= 0) {
                // Auto-play starts only if the service is stopped, or is paused on a different
                // playlist. The pending request is dropped either way.
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                // For example a service paused on this same playlist leaves playlistMatch true, so
                // nothing is played, yet the request is still dropped below. During onCreate
                // audioService is usually still null, so this block is skipped and
                // onServiceConnected performs the auto-play instead.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The index is set on our playlist and the item is looked up through the adapter, so index is
     * a list position. When no item or no service is available, only the playlist's current index
     * changes and nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service takes our playlist before the PLAY intent so TRACK_INDEX refers to this
            // playlist's positions.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setReloadPending(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                // bindPending keeps onStart from starting a second bind while this one is on its
                // way.
                bindPending = true;
                // The UI is then refreshed from onServiceConnected instead of here.
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    protected void setContentView()  {
        // The activity's layout is audio_main, whose music_controls stub onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of parent activity classes are read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620770_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A defaultColor of -1 means no swatch colour, leaving the controls bar background alone; the
     * accent is applied either way, and -1 there falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int defaultAccentColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultAccentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receivers registered in onStart use this manager, so it must exist before onStart
        // runs.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620770_activity_title);

        // The controls come from a ViewStub that is replaced by the music_controls layout; if
        // inflation yields no view, the stub is hidden.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after the stub is inflated, since they live in the music_controls
        // layout.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // trackList is used without a null check here, so audio_main has to contain the recycler
        // view.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (appNameIndex == -1) {
            appNameIndex = DefaultNameProvider.pickNameIndex(this);
        }

        // Becomes true when the track info dialog was showing or a track info fetch was in
        // progress when the activity was destroyed; it forces a max age of 0 for the playlist load
        // below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means a track info fetch was under way before recreation.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed back to the title view so it survives a rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the playlist is either requested from it (expandable) or built
        // directly from resources; when it is busy, this screen waits for its broadcast.
        if (!Audio620770_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio620770_track_types,
                R.array.Audio620770_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is one day. A max age of 0 is passed instead while the track info
                // dialog is showing or being restored.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio620770/playlist_1068363_591227_620770";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                            R.array.Audio620770_track_files,
                            R.array.Audio620770_track_titles,
                            R.array.Audio620770_track_descriptions,
                            R.array.Audio620770_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                // The service is usually not bound yet here, so a requested auto-play is left for
                // onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is worked out from the resources; after
            // recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio620770_track_types,
                        R.array.Audio620770_track_files);
                needRefresh = playlistExpandable;
            }
            // With no options menu yet, startRefreshAnimation only sets progressActive and
            // onCreateOptionsMenu starts the spin later.
            if (Audio620770_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is stored in displayRotation as a Surface rotation constant.
            displayRotation = display.getRotation();
        }

        // -1 means no swatch accent yet, so colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Picks accentColor from the argument, or, when it is -1, from the toolbar theme's primary
     * colour; when no toolbar theme attribute resolves, the previous accentColor is kept.
     * inactiveColor starts as the accent and is replaced by the theme's overlay colour. Because -1
     * means no colour, opaque white passed as the argument is treated as no colour too.
     */
    private void applyThemeColors(int defaultAccentColor) {
        // Apply themeable colors to non-Toolbar widgets
        if (defaultAccentColor != -1) {
            accentColor = defaultAccentColor;
        } else {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context contextThemeWrapper = ThemeUtils.resolveTheme(this, toolbarTheme);
                accentColor = ThemeUtils.getPrimaryColor(contextThemeWrapper);
            }
        }

        // For example with argument -1 and toolbar_theme resolving to 0, both colours stay at the
        // starting value 0xDFFFFFFF.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context contextThemeWrapper = ThemeUtils.resolveTheme(this, toolbarTheme);
            inactiveColor = ThemeUtils.getOverlayColor(contextThemeWrapper, accentColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentText = findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(accentColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(accentColor);
        }
    }

    /**
     * Asks the manager to write its current playlist to Audio620770_playlist.json.
     */
    private void savePlaylistToDisk() {
        Intent saveIntent = new Intent("com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.action.SAVE", null,
                this, Audio620770_PlaylistManager.class);
        saveIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILENAME", "Audio620770_playlist.json");
        // We need to be sure this playlist has been set
        Audio620770_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat modes are stored in this shared preference file under PLAYLIST_MODE
        // and REPEAT_MODE.
        return getSharedPreferences("com.norvovex.kumpulanlaguultraman.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns null only when no preference file is available; otherwise an
     * absent key yields OFF, so the playlist and service fallbacks apply just in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved preference first, which yields SEQUENTIAL when the
     * key is absent, then the playlist, the service, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            // valueOf throws if the stored string names no RepeatMode value.
            repeatMode = Playlist.RepeatMode.valueOf(
                sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            // valueOf throws if the stored string names no ShuffleMode value.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, updates the indicator,
     * stores the mode and shows the toast message if one is given. The menu passes null so no
     * toast appears, while the shuffle button passes a text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when there is no playlist
                // here or hasSameOrder reports that it differs from ours.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before getShuffleMode
                // reads it again.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the mode to the service and our playlist, updates the indicator, stores it under
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE tints the icon with the accent colour; every other mode resets the shuffle drawable
     * and uses the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = inactiveColor;   // Default
            switch (shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, ALL_TRACKS keeps the repeat icon in the accent
     * colour, and OFF or any other mode uses the repeat icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows share as a toolbar action when enabled and removes it otherwise; the refresh item is
     * kept only while needRefresh, and a spin requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; an
     * unmatched repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave retValue false, including the two shuffle choices, are also passed to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // getCurrentIndex returns -1 when no track is current, which shows a toast instead
                // of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listLayoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                retValue = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat choices do nothing without a playlist and then fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                retValue = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it after the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                retValue = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                // The share text comes from the service's track when it has one: the listening_to
                // text with the now-playing title, plus the URI for remote items. Otherwise
                // describeItem builds it from the playlist's current item, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, DefaultNameProvider.getName(this, appNameIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                retValue = true;
                break;
            default:
                break;
        }
        if (!retValue) {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position, playback state and current track are stored whenever the screen
        // leaves the foreground.
        saveListPosition();

        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // configRetained stays true until the next onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Services and receivers are set up here and released in onStop, so they are held only
        // while the screen is visible.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                // The START action goes to AudioService through a bind only; the service is
                // started with an intent later, by playTrack or the play button.
                Intent bindIntent = new Intent("com.norvovex.kumpulanlaguultraman.audio.action.START", null, this, AudioService.class);
                bindIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Started as well as bound, so downloads still finish and get recorded after this screen stops.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound follows the return value, so a refused binding leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start, guarded by its null field, and
        // unregistered and set to null in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvovex.kumpulanlaguultraman.broadcast.STATE_CHANGED");
            filter.addAction("com.norvovex.kumpulanlaguultraman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norvovex.kumpulanlaguultraman.broadcast.POSITION_CHANGED");
            filter.addAction("com.norvovex.kumpulanlaguultraman.broadcast.TRACK_CHANGED");
            filter.addAction("com.norvovex.kumpulanlaguultraman.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.norvovex.kumpulanlaguultraman.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norvovex.kumpulanlaguultraman.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // On the first start audioService is still null here, so the controls show the stopped
        // state until onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync, releases both services and all receivers, drops cached views and stops the refresh
     * spin.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio620770_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only bindPending is set covers a bind requested but not yet connected.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            // A change such as a delete is written to the index before the screen lets the service go.
            Intent saveIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
            // The cache service writes its index only if something changed since the last save.
            saveIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.ONLY_IF_CHANGED", true);
            startService(saveIntent);
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again the next time they are needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentHelper with the "material" key whether the parent screen is
        // reachable.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the request is asked for
     * with type as the request code, after a rationale dialog when Android says one should be
     * shown, and onRequestPermissionsResult finishes the work. With it, the sound is set right
     * away and the pending request is cleared.
     */
    private void requestSetAsSound(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to a sound
                                // type.
                                ActivityCompat.requestPermissions(Audio620770.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(rationale, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Menu group 1/2/3 maps to the ringtone, notification and alarm ringtone types
            switch (type) {
                case 1: {
                    startSetAsSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetAsSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetAsSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request codes 1, 2 and 3 come from requestSetAsSound and map to the ringtone,
     * notification and alarm ringtone types, as in the granted path there. The track index comes from the stored pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // The result arrays are empty when the request is interrupted, which counts as a
                // refusal here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAsSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAsSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAsSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the result, so a later grant cannot reuse a
        // stale track index.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need for the write settings permission and, on OK, opens the system write
     * settings screen for this package with request code 50, which onActivityResult handles.
     */
    private void promptWriteSettings(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.norvovex.kumpulanlaguultraman"));
                        startActivityForResult(i, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(rationale, listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 the write settings permission is granted at install, so canWrite
        // stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write settings screen opened by promptWriteSettings; after a
        // grant the stored request is retried, which may in turn ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A null TelephonyManager counts as having telephony. PHONE_TYPE_NONE is a device without a
     * phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRowClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and its group id to select the action:
     * TRACK_MENU_GROUP_ID for track info, 1 to 4 for ringtone, notification, alarm and share. The
     * ringtone entry needs a phone radio.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_MENU_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        if (item != null) {
            // onContextItemSelected reads the item id of these cache entries as the row position
            // as well and handles their groups 11 to 19.
            CacheMenu.addItems(menu, position, item, cacheService, audioService, playlist);
        }
    }

    /**
     * The item id carries the row position, which onCreateRowContextMenu set for every entry.
     * Groups 1 to 4 match the entries added there, and TRACK_MENU_GROUP_ID opens the track info dialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no row position, so the item goes straight to super.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean retValue = true;
        boolean logEvent = false;
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // With write settings allowed, the request goes on to the storage permission
                    // check; otherwise the user is first sent to the write settings screen.
                    if (canWriteSettings()) {
                        requestSetAsSound(1, position);
                    }
                    else {
                        promptWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, position);
                    }
                    else {
                        promptWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, position);
                    }
                    else {
                        promptWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                // Shares the described row rather than the track currently playing, with a toast
                // when there is no playlist or item.
                if (shareMenuEnabled) {
                    int errorMessageId = 0;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String shareText = describeItem(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, DefaultNameProvider.getName(this, appNameIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorMessageId = R.string.error_no_playlist;
                    }
                    if (errorMessageId != 0) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case TRACK_MENU_GROUP_ID:
                // The item is remembered and the progress dialog (id 3) is shown; onPrepareDialog
                // for that id starts the info fetch, and its result opens dialog 2.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        pendingItem = currentItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: {
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // This keeps the play intent and the nested load intent from matching and
                        // replacing one another.
                        int requestCode = RequestCodes.next();
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.norvovex.kumpulanlaguultraman.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio620770_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio620770_PlaylistManager.createLoadIntent(this, "Audio620770_playlist.json");
                        playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is queued directly with
                            // playPendingIntent to fire afterwards; otherwise the service is
                            // started with the same request in extras.
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLiveStream()) {
                        // Without a bound cache service the download is requested with AUTOPLAY
                        // false through a started intent; otherwise it goes straight to the
                        // download queue.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.enqueueDownload(currentItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                // Both entries play the row through playTrack.
                playTrack(position);
                logEvent = true;
                break;

            case 16:
                // Pausing applies only when the row is the service's current track of this same
                // playlist; the service's error count and reload flag are reset first.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setReloadPending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop uses the same check as pause, so it cannot stop another screen's playback.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setReloadPending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18: {
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the service's current track the playback seeks to 0 and the stored
                    // progress is reset; on any other row only the stored cache progress is reset,
                    // and that needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setReloadPending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete the cached copy of the track
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        // Without a bound cache service the delete is requested through a started
                        // intent with the track URI.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteCached(currentItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                retValue = super.onContextItemSelected(item);
                break;
        }
        // Analytics helpers run only for the play-related entries, 11, 14 and 15.
        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return retValue;
    }

    /**
     * Builds the share text as the title followed by the non-empty album, artist and detail in
     * brackets, then the URI for remote items. For example title T, no album, artist A, detail D
     * and remote URI U give "T (A, D) U". Without a title the URI alone is used, and the text is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem currentItem) {
        String msg = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                msg = title;
                String album = currentItem.album;
                String artist = currentItem.artist;
                String detail = currentItem.detail;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDetail = (detail != null && detail.length() > 0);

                if (hasAlbum || hasArtist || hasDetail) {
                    msg += " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist) {
                            msg += ", " + artist;
                            if (hasDetail) {
                                msg += ", " + detail;
                            }
                        }
                        else {
                            if (hasDetail) {
                                msg += ", " + detail;
                            }
                        }
                    }
                    else if (hasArtist) {
                        msg += artist;
                        if (hasDetail) {
                            msg += ", " + detail;
                        }
                    }
                    else if (hasDetail) {
                        msg += detail;
                    }
                    msg += ")";
                }

                if (currentItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += currentItem.uri;
                }
            }
            else if (currentItem.uri != null && currentItem.uri.length() > 0) {
                msg = currentItem.uri;
            }
        }

        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * type is a RingtoneManager type: ringtone, notification or alarm. trackIndex must be valid in the current playlist, and
     * streams are refused. Every failure is reported with a toast.
     */
    private void startSetAsSoundService(int trackIndex, int type) {
        // The file has to be copied to external storage, so without mounted storage a toast
        // reports which sound type could not be set.
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                AudioItem currentItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (currentItem != null) {
                    if (currentItem.source.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSetAsTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.norvovex.kumpulanlaguultraman.SetRingtoneService.AUDIO_ITEM", currentItem);
                        setRingtoneIntent.putExtra("com.norvovex.kumpulanlaguultraman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.norvovex.kumpulanlaguultraman.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Compares the storage state with MEDIA_MOUNTED, so a read-only mount also counts as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts only the ringtone, notification and alarm ringtone types. Any other value throws IllegalArgumentException.
     */
    private String getSetAsTypeName(int type) {
        int result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        return getString(result);
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds a playlist that isSameAs ours, including when that
        // playlist is paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. When the service's
     * playlist differs from the playlist field, which both callers have already set to
     * newPlaylist, and is not the same playlist either, nothing is handed over. Otherwise the
     * index is reused if it still points at the service's current item, or looked up in
     * newPlaylist by item and then by URI. For example an index of -1 with the current track found
     * at 2 sets newPlaylist's index to 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(
                                servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when no index work was needed, so the new
                // playlist reports the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Applies results from Audio620770_PlaylistManager: a loaded or expanded playlist replaces
     * ours and goes to the service, a failed load falls back to expanding, and an expand error
     * stops the refresh spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since afterwards the comparison
                // would be against the new playlist.
                boolean playlistMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The current modes are read before the swap and written onto the new playlist, so
                // a reload keeps the user's shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio620770_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved back right away through the manager.
                    savePlaylistToDisk();

                    // When the service held no playlist or our old one, it takes the new one here
                    // even if syncServicePlaylist returned without handing it over.
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatch = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio620770_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Expanding means it has already been saved
                stopRefreshAnimation();
            }
            else if ("com.norvovex.kumpulanlaguultraman.Audio620770.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus value.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * MenuItemCompat.expandActionView is applied to the refresh item when it exists. If it does not
     * exist yet, progressActive makes onCreateOptionsMenu start the spin later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
        else {
            progressActive = true;	// try again when the item is there (from options menu)
        }
    }

    private void stopRefreshAnimation() {
        // progressActive is cleared as well, so a menu created later does not start a spin that
        // was already stopped.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Play hands our playlist to the service and plays its current index (0 without a playlist),
     * prev and next go to the service when it holds our playlist, and otherwise only move our
     * playlist's index and redraw the list without playing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ?
                        playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    // MANUAL tells the playlist the move came from the user rather than from a
                    // track ending.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The button toggles between SEQUENTIAL and SHUFFLE and confirms the new state
                // with a toast.
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat = getRepeatMode();
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void restoreListPosition() {
        // Reads the row index stored by saveListPosition from the activity's own preferences; 0
        // when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index; playbackState has to be non-null when a playlist
     * exists.
     */
    private void saveListPosition() {
        if (listLayoutManager == null) {
            return;
        }
        int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back; the dialog's scroll offset is read from the view only
     * while the track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Fields shown by the track info dialog; fillTrackInfo and clearTrackInfo set them and the
     * saved instance state keeps them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched; non-null from the context menu choice until the fetch
     * finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Vertical scroll of the info dialog, restored after recreation and reset to 0 for each newly
     * shown track.
     */
    int trackInfoScrollY;

    /**
     * Group 6 keeps the track info entry apart from groups 1 to 4 and the cache groups 11 to 19
     * handled in onContextItemSelected.
     */
    private static final int TRACK_MENU_GROUP_ID = 6;

    /**
     * Id 2 is the track info dialog, whose OK button and cancel both clear showingTrackInfo; id 3
     * is the indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item, so a late result cannot open the info dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2 each optional section's heading, line and text are shown when its value is
     * non-empty and hidden otherwise, and the title falls back to track_has_no_title. For id 3 the
     * info fetch for pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String safeTrackTitle = (trackTitle != null && trackTitle.length() > 0) ?
                        trackTitle : getString(R.string.track_has_no_title);
                    titleText.setText(safeTrackTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the view is laid out
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == 3) {
            // Picks the info source for pendingItem. Streams go to StreamInfoTask, assets to
            // AssetInfoTask, and all other files to UrlInfoTask. Streams report back through
            // showTrackInfo, tags through AudioTrackInfoCallback.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Only fetch stream info again when the URL changed
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(new AudioContentListener(this, item), new AudioTrackErrorRunnable(this));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        // With no new fetch, the dialog opens with the empty result, which
                        // fillTrackInfo treats as no stream data.
                        showTrackInfo(item, ContentResult.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoCallback cb = new AudioTrackInfoCallback(this, item);

                    if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(cb);
                            infoTask = assetInfoTask;

                            try {
                                String file = item.uri;
                                // Asset files live under the playlist's folder when one is set, so
                                // a folder f and URI a.mp3 open the asset f/a.mp3.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new AudioTrackInfoRunnable(this, item));
                                }
                            }
                    }
                    else {
                        // Remote files are inspected through their URL.
                        UrlInfoTask urlInfoTask = new UrlInfoTask(cb);
                        infoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the progress dialog is removed on
                // a later pass of the main thread.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the request at once, then on the main thread swaps the progress dialog for the filled
     * info dialog with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ContentResult info) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * A real stream result puts the now-playing text under the title after a blank line and builds
     * five detail lines for the stream section: status, current and unique listeners, peak,
     * maximum and bitrate. Without one the title stands alone and the stream section is empty.
     * Artist, album and year are blanked so their sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, ContentResult info) {
        String details;
        // Compared by reference with the object returned by ContentResult.empty().
        if (info != null && info != ContentResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = info.getNowPlaying().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getNowPlaying() : item.title;
            details = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackTitle = item.title;
            details = "";
        }
        trackShoutcast = details;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private boolean isNewUrl(String url) {
        // A null URL is never new; any other URL is new when it differs from lastBad7Html.
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text can still be saved
     * and shown later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached until onStop or playTrack drops it.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        // Cached after the first successful lookup.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Each tick toggles the current time label; stopBlinking leaves it visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        // The blinker is stopped only once the label view is known, and the label is left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With our playlist in the service, enables the seek bar, sets its range from the duration,
     * shows position and total time, keeps an existing title, schedules progressUpdater every 1000
     * ms while playing and seeks on user drags. Otherwise it disables the bar, resets both times
     * to 0:00, shows the no-track title and redraws the list.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when there is none yet or it
                    // reads no-track, so an error message already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String text = "0:00";
                    // A position of -1 shows 0:00 with the bar at its start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    text = "0:00";
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only changes made by the user seek the service; updates from
                        // progressUpdater and broadcasts arrive with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private int toolbarColor;

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing our own playlist; in every other case play shows and
        // pause is hidden, so exactly one of the two is visible.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the seek bar and time label once a second; it stops rescheduling once the service is
     * gone, the seek bar has been dropped in onStop, or playback is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            String text;
            if (position != -1) {
                seekBar.setProgress(position);
                text = TimeFormatter.format(position);
            }
            else {
                // ProgressBar clamps the -1 into its range, so the bar shows its start.
                seekBar.setProgress(position);
                text = "0:00";
            }
            setCurrentTimeText(text);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Picks the playlist back up from the manager's last status. EXPANDED expands again, and
        // SAVED loads with a one-day max age.
        if (playlistExpandable) {
            // EXPANDED means the last playlist came from expanding, so it is expanded again; SAVED
            // loads the saved file if it is at most one day old.
            AdManager.resume();
            PlaylistStatus status = Audio620770_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback does not reach this destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout as in onCreate.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static entry points that take the activity explicitly and reach its private track info state
     * on its behalf.
     */
    static void showTrackInfo(Audio620770 activity, AudioItem item, ContentResult result) {
        activity.showTrackInfo(item, result);
    }

    static void clearTrackInfo(Audio620770 activity) {
        // Blank strings hide every optional section the next time dialog 2 is prepared, and the
        // title falls back to track_has_no_title.
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = "";
    }

    static void resetTrackInfoScroll(Audio620770 activity) {
        // The next info dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoRequest(Audio620770 activity) {
        // Forgets the fetch and the item, as showTrackInfo does, without opening any dialog.
        activity.infoTask = null;
        activity.pendingItem = null;
    }
}
